// Stand-in for the RadaeePDF SDK class com.radaee.view.OFDFinder, not the real renderer.
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.ofd.Document;

public class OFDFinder
{
    private String m_str;
    private int m_page = -1;
    private float[] m_pos;

    public void find_start(Document doc, int pageno, String str, boolean case_sensitive, boolean whole_word)
    {
        m_str = str;
        m_page = pageno;
        m_pos = null;
    }

    public void find_end()
    {
        m_str = null;
        m_page = -1;
        m_pos = null;
    }

    // 1: hit known, 0: nothing to search, -1: the search runs on OFDGLThread through find().
    public int find_prepare(int pageno)
    {
        if( m_str == null || m_str.isEmpty() ) return 0;
        return m_pos != null ? 1 : -1;
    }

    // The stand-in document carries no text layer, so the search ends without a hit.
    int find()
    {
        m_page = -1;
        m_pos = null;
        return 0;
    }

    public int find_get_page()
    {
        return m_pos == null ? -1 : m_page;
    }

    public float[] find_get_pos()
    {
        return m_pos;
    }

    public void find_draw(Canvas canvas, OFDGLPage page, int x, int y)
    {
        if( m_pos == null ) return;
        Paint paint = new Paint();
        paint.setColor(0x400000FF);
        canvas.drawRect(page.GetVX(m_pos[0]) - x, page.GetVY(m_pos[1]) - y, page.GetVX(m_pos[2]) - x, page.GetVY(m_pos[3]) - y, paint);
    }
}
