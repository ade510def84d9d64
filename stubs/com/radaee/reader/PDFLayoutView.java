// Stand-in for the RadaeePDF SDK class com.radaee.reader.PDFLayoutView, not the real renderer: pages are drawn blank.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.radaee.comm.Global;
import com.radaee.pdf.Document;
import com.radaee.view.IPDFLayoutView;

public class PDFLayoutView extends View implements IPDFLayoutView
{
    private Document m_doc;
    private PDFLayoutListener m_listener;
    private float m_zoom = 1;
    private int m_x, m_y, m_pageno;
    private final Paint m_paint = new Paint();
    private final GestureDetector m_gesture;
    private final ScaleGestureDetector m_scale;

    public PDFLayoutView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e) { return true; }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { return vScrollBy((int)dx, (int)dy); }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) { if( m_listener != null ) m_listener.OnPDFBlankTapped(m_pageno); return true; }
            @Override
            public boolean onDoubleTap(MotionEvent e) { return m_listener.OnPDFDoubleTapped(e.getX(), e.getY()); }
            @Override
            public void onLongPress(MotionEvent e) { if( m_listener != null ) m_listener.OnPDFLongPressed(e.getX(), e.getY()); }
        });
        m_scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) { m_listener.OnPDFZoomStart(); return true; }
            @Override
            public boolean onScale(ScaleGestureDetector d)
            {
                PDFSetZoom(m_zoom * d.getScaleFactor(), (int)d.getFocusX(), (int)d.getFocusY());
                return true;
            }
            @Override
            public void onScaleEnd(ScaleGestureDetector d) { m_listener.OnPDFZoomEnd(); }
        });
    }

    public void PDFOpen(Document doc, PDFLayoutListener listener)
    {
        m_doc = doc;
        m_listener = listener;
        m_zoom = 1;
        m_x = m_y = m_pageno = 0;
        invalidate();
    }

    public void PDFClose()
    {
        m_doc = null;
        m_listener = null;
        invalidate();
    }

    public Document PDFGetDoc() { return m_doc; }
    public float PDFGetZoom() { return m_zoom; }
    public float PDFGetX() { return m_x; }
    public float PDFGetY() { return m_y; }
    public int PDFGetCurrPage() { return m_pageno; }

    // A page fills the view at zoom 1; pages lie one below the other.
    private int page_height() { return (int)(getHeight() * m_zoom); }

    private int page_count() { return m_doc == null ? 0 : m_doc.GetPageCount(); }

    private boolean scroll_to(int x, int y)
    {
        x = Math.max(0, Math.min(x, (int)(getWidth() * m_zoom) - getWidth()));
        y = Math.max(0, Math.min(y, page_height() * page_count() - getHeight()));
        boolean moved = x != m_x || y != m_y;
        m_x = x;
        m_y = y;
        int pageno = page_height() > 0 ? Math.min(m_y / page_height(), Math.max(page_count() - 1, 0)) : 0;
        if( pageno != m_pageno )
        {
            m_pageno = pageno;
            if( m_listener != null ) m_listener.OnPDFPageChanged(pageno);
        }
        if( moved ) invalidate();
        return moved;
    }

    public boolean vScrollBy(int dx, int dy)
    {
        return scroll_to(m_x + dx, m_y + dy);
    }

    public void PDFGotoPage(int pageno)
    {
        pageno = Math.max(0, Math.min(pageno, page_count() - 1));
        scroll_to(m_x, pageno * page_height());
    }

    // Keeps the document point under view point (vx, vy) in place.
    public void PDFSetZoom(float zoom, int vx, int vy)
    {
        zoom = Math.max(1, Math.min(zoom, Global.g_layout_zoom_level));
        float ratio = zoom / m_zoom;
        m_zoom = zoom;
        scroll_to((int)((m_x + vx) * ratio) - vx, (int)((m_y + vy) * ratio) - vy);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only scroll, pinch zoom, tap, double tap and long press are handled here; the SDK view
        // also reports annotation taps, text selection and link actions through the listener.
        if( m_doc == null || m_listener == null ) return super.onTouchEvent(event);
        m_scale.onTouchEvent(event);
        if( !m_scale.isInProgress() ) m_gesture.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Unlike the SDK view, which sizes each page from the document's page dimensions and
        // renders its content, this stub gives every page the view height times zoom and paints
        // only a plain rectangle.
        int ph = page_height();
        if( ph <= 0 ) return;
        m_paint.setColor(Global.g_dark_mode ? Color.DKGRAY : Color.WHITE);
        for( int i = m_y / ph; i < page_count() && i * ph < m_y + getHeight(); i++ )
            canvas.drawRect(2 - m_x, i * ph - m_y + 2, getWidth() * m_zoom - m_x - 2, (i + 1) * ph - m_y - 2, m_paint);
    }
}
