// Stand-in for the RadaeePDF SDK class com.radaee.view.OFDGLPage, not the real renderer: a page is drawn blank.
package com.radaee.view;

import com.radaee.ofd.Document;

import javax.microedition.khronos.opengles.GL10;

public class OFDGLPage
{
    protected Document m_doc;
    protected int m_pageno;
    // Placed by the layout: position and size in layout pixels, scale from page units.
    protected int m_left, m_top, m_width, m_height;
    protected float m_scale = 1;
    private boolean m_rendered, m_zooming;

    public OFDGLPage(Document doc, int pageno)
    {
        m_doc = doc;
        m_pageno = pageno;
    }

    public int GetLeft() { return m_left; }
    public int GetTop() { return m_top; }
    public int GetVX(float ofdx) { return m_left + (int)(ofdx * m_scale); }
    public int GetVY(float ofdy) { return m_top + (int)(ofdy * m_scale); }
    public float GetOFDX(int vx) { return (vx - m_left) / m_scale; }
    public float GetOFDY(int vy) { return (vy - m_top) / m_scale; }

    public void gl_zoom_start(GL10 gl, OFDGLThread thread) { m_zooming = true; }
    public void gl_end_zoom(GL10 gl, OFDGLThread thread) { m_zooming = false; }
    public void gl_end(GL10 gl, OFDGLThread thread) { m_rendered = false; }
    public void gl_alloc() { m_rendered = false; }
    public void gl_set_dirty() { m_rendered = false; }
    public boolean vFinished() { return m_rendered; }

    public void gl_draw(GL10 gl, OFDGLThread thread, int def_text, int x, int y, int vw, int vh)
    {
        int x1 = m_left - x, y1 = m_top - y, x2 = x1 + m_width, y2 = y1 + m_height;
        if( x2 <= 0 || y2 <= 0 || x1 >= vw || y1 >= vh ) return;
        // The page is shown as one plain white quad, not as rendered page content.
        PDFGLBlock.drawQuadColor(gl, def_text, x1 << 16, y1 << 16, x2 << 16, y1 << 16, x1 << 16, y2 << 16, x2 << 16, y2 << 16, 1, 1, 1);
        if( m_rendered || m_zooming ) return;
        m_rendered = true;
        thread.render(new OFDGLBlock(m_pageno));
    }
}
