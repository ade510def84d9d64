/*
 * Abstract scrolling and zooming layout for an OpenGL document view. A subclass supplies gl_layout
 * and vGetPage to place the pages; this class keeps the scroll position in an Android Scroller,
 * clamps it to the layout size, and draws only the pages in [m_pageno1, m_pageno2). vOpen must run
 * before drawing: it creates one OFDGLPage per page and starts the render thread, whose results
 * reach the GLListener on the main looper through m_hand_gl. gl_surface_create builds the default
 * texture that drawing and fills reuse, and gl_close ends the pages and then the thread. Text
 * search runs through OFDFinder, and vFindGoto scrolls a hit into view.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Scroller;

import com.radaee.comm.Global;
import com.radaee.ofd.Document;

import javax.microedition.khronos.opengles.GL10;

public abstract class OFDGLLayout
{
    public interface GLListener
    {
        void OnRedraw();
        void OnBlockRendered(int page_no);
        void OnFound(boolean result);
    }
    protected Context m_ctx;
    protected Document m_doc;
    /**
     * Holds one entry per document page. vOpen fills it and gl_close sets it to null, and several
     * methods index it without a null check, so they need an open document.
     */
    protected OFDGLPage m_pages[];
    protected int m_page_cnt;
    /**
     * Holds the current layout scale, where -1 means no layout has been computed yet.
     */
    protected float m_scale;
    protected float m_scale_min;
    /**
     * Holds the layout size in pixels; scroll offsets are clamped to [0, m_layw - m_vw] and [0,
     * m_layh - m_vh].
     */
    protected int m_layw;
    protected int m_layh;
    protected Scroller m_scroller;
    protected int m_page_gap;
    protected int m_vw;
    protected int m_vh;
    /**
     * Holds the visible page range as a half-open interval, which gl_flush_range updates and which
     * drawing, find drawing and vRenderFinished read.
     */
    protected int m_pageno1;
    protected int m_pageno2;
    /**
     * Set when the position or the layout changes without a scroll, so gl_flush_range recomputes
     * the range.
     */
    protected boolean m_range_dirty;
    /**
     * Holds the name of the default white texture, where 0 means none exists.
     */
    protected int m_def_text;
    protected OFDFinder m_finder;
    protected OFDGLThread m_thread;
    protected GLListener m_listener;
    protected static float m_max_zoom = Global.g_layout_zoom_level;

    public static class OFDPos
    {
        public float x = 0;
        public float y = 0;
        public int pageno = 0;
    }

    /**
     * Runs on the main thread, where message 0 means a block was rendered and message 2 means a
     * find finished, with arg1 set to 1 on a hit. Messages that arrive after gl_close has cleared
     * m_thread are dropped.
     */
    private Handler m_hand_gl = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            if( m_thread == null ) return;
            switch (msg.what)
            {
                case 0://render finished
                    m_listener.OnBlockRendered(((OFDGLBlock)msg.obj).GetPageNo());
                    // Clearing obj drops the message's reference to the block.
                    msg.obj = null;
                    break;
                case 2://find finished
                    if( msg.arg1 == 1 )
                    {
                        // The view scrolls to the hit before the listener is told, so the listener
                        // sees the new target position.
                        vFindGoto();
                        if( m_listener != null ) m_listener.OnFound(true);
                    }
                    else
                    {
                        if( m_listener != null ) m_listener.OnFound(false);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    protected OFDGLLayout(Context ctx)
    {
        m_ctx = ctx;
        m_scroller = new Scroller(ctx);
        m_scale = -1;
        m_layw = m_layh = 0;
        m_vw = m_vh = 0;
        m_def_text = 0;
        if( OFDGLBlock.m_cell_size <= 0 )
        {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int scr_w = dm.widthPixels;
            int scr_h = dm.heightPixels;
            if( scr_h < scr_w ) scr_w = scr_h;
            // A cell is the largest power of two that fits the screen's shorter side.
            OFDGLBlock.m_cell_size = Integer.highestOneBit(scr_w);
        }
    }

    /**
     * Returns the page under view point (x, y), or a negative value when there is none;
     * gl_flush_range and vGetPos treat a negative result as unknown.
     */
    public abstract int vGetPage(int x, int y);
    /**
     * Recomputes the layout for the given scale; gl_resize passes false and gl_zoom_set passes
     * true.
     */
    public abstract void gl_layout(float scale, boolean finished);
    public void gl_move(int dx, int dy)
    {

    }

    public void gl_down(int x, int y)
    {

    }

    public void gl_move_end()
    {

    }

    public boolean vSupportZoom()
    {
        return true;
    }

    public void vOpen(Document doc, GLListener listener,int page_gap)
    {
        m_doc = doc;
        m_page_gap = page_gap;
        m_listener = listener;
        m_finder = new OFDFinder();
        // The handler is set before start, so completions from the first job can reach the main
        // thread.
        m_thread = new OFDGLThread();
        m_thread.set_handler(m_hand_gl);
        m_thread.start();
        m_page_cnt = m_doc.GetPageCount();
        m_pages = new OFDGLPage[m_page_cnt];
        for(int i = 0; i < m_page_cnt; i++)
        {
            m_pages[i] = new OFDGLPage(m_doc, i);
        }
    }

    /**
     * Called on a new GL context. Any earlier texture is deleted first, so repeated calls keep
     * only one. The 8x8 opaque white bitmap is recycled once texImage2D has copied its pixels into
     * GL.
     */
    public void gl_surface_create(GL10 gl)
    {
        if( m_def_text != 0 )
        {
            gl.glDeleteTextures(1, new int[]{m_def_text}, 0);
            m_def_text = 0;
        }
        int textures[] = new int[1];
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFFFFFFF);
        gl.glGenTextures(1, textures, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        bmp.recycle();
        m_def_text = textures[0];
    }

    /**
     * Ends both the zoom state and the normal state of every page but keeps the thread and the
     * document, so a new surface can resume.
     */
    public void gl_surface_destroy(GL10 gl)
    {
        if( m_def_text != 0 )
        {
            gl.glDeleteTextures(1, new int[]{m_def_text}, 0);
            m_def_text = 0;
        }
        if( m_thread != null )
        {
            int i;
            for(i = 0; i < m_page_cnt; i++)
            {
                m_pages[i].gl_end_zoom(gl, m_thread);
                m_pages[i].gl_end(gl, m_thread);
            }
        }
    }

    public void gl_close(GL10 gl)
    {
        if( m_def_text != 0 )
        {
            gl.glDeleteTextures(1, new int[]{m_def_text}, 0);
            m_def_text = 0;
        }
        if( m_thread != null )
        {
            int i;
            for(i = 0; i < m_page_cnt; i++)
            {
                m_pages[i].gl_end_zoom(gl, m_thread);
                m_pages[i].gl_end(gl, m_thread);
            }
            // m_thread is cleared before destroy, so a handler message that arrives meanwhile sees
            // null and returns.
            OFDGLThread thread = m_thread;
            m_thread = null;
            thread.destroy();
        }
        // Afterwards, methods that check m_pages return early, and gl_draw returns because m_doc
        // is null.
        m_doc = null;
        m_pages = null;
        m_scale = -1;
        m_layw = m_layh = 0;
        m_vw = m_vh = 0;
    }

    public final OFDGLPage vGetPage(int pageno)
    {
        return m_pages[pageno];
    }

    public void gl_reset(GL10 gl)
    {
        if( m_thread == null || m_pages == null ) return;
        for(int i = 0; i < m_page_cnt; i++)
        {
            // Unlike gl_surface_destroy, this calls only gl_end and leaves the zoom state alone.
            m_pages[i].gl_end(gl, m_thread);
        }
    }
    /**
     * Keeps the document point under the view centre fixed across a resize. It reads the point
     * with the old size, lays out with the new size, and restores the point at the new centre; for
     * example, going from 1000x600 to 600x1000 reads (500,300) and restores it at (300,500).
     */
    public void gl_resize(int vw, int vh)
    {
        if( vw <= 0 || vh <= 0 ) return;
        if( vw == m_vw && vh == m_vh ) return;
        gl_abort_scroll();
        OFDPos pos = vGetPos(m_vw >> 1, m_vh >> 1);
        m_vw = vw;
        m_vh = vh;
        gl_layout(m_scale, false);
        m_range_dirty = true;
        vSetPos(m_vw >> 1, m_vh >> 1, pos);
        gl_move_end();
    }

    /**
     * Stops a running scroll at its current point by swapping in a Scroller that holds a
     * zero-length, zero-duration scroll there, so getCurrX and getCurrY keep the stopped position.
     */
    public final void gl_abort_scroll()
    {
        if( m_doc == null )
            return;
        if( m_scroller.isFinished() )
            return;
        m_scroller.computeScrollOffset();
        Scroller scroller = new Scroller(m_ctx);
        scroller.startScroll(m_scroller.getCurrX(), m_scroller.getCurrY(), 0, 0, 0);
        m_scroller = scroller;
        m_scroller.computeScrollOffset();
    }

    public boolean gl_fling(int width, int height, float down_x, float down_y, float x, float y)
    {
        m_scroller.computeScrollOffset();
        m_scroller.forceFinished(true);
        // The velocities are negated because finger motion and scroll offset run in opposite
        // directions. The bounds reach one view size below zero, and vGetX and vGetY clamp the
        // result when read.
        m_scroller.fling(vGetX(), vGetY(), (int)-x, (int)-y, -m_vw, m_layw,  -m_vh, m_layh);
        return true;
    }

    public final boolean gl_is_scroll_finished()
    {
        return m_scroller.isFinished();
    }

    /**
     * Advances the scroller and then clamps it. When the layout is narrower than the view, the
     * upper bound goes negative and the lower clamp wins, so a layout of 800 in a view of 1000
     * gives -200 and then 0.
     */
    public final int vGetX()
    {
        m_scroller.computeScrollOffset();
        int cur_x = m_scroller.getCurrX();
        if( cur_x > m_layw - m_vw )	cur_x = m_layw - m_vw;
        if( cur_x < 0 ) cur_x = 0;
        return cur_x;
    }

    /**
     * Changes only the scroller's final x, so a running animation ends at the clamped value.
     */
    public void vSetX(int x)
    {
        int cur_x = x;
        if( cur_x > m_layw - m_vw )	cur_x = m_layw - m_vw;
        if( cur_x < 0 ) cur_x = 0;
        m_scroller.setFinalX(cur_x);
        m_range_dirty = true;
    }

    public final int vGetY()
    {
        m_scroller.computeScrollOffset();
        int cur_y = m_scroller.getCurrY();
        if( cur_y > m_layh - m_vh ) cur_y = m_layh - m_vh;
        if( cur_y < 0 ) cur_y = 0;
        return cur_y;
    }

    public void vSetY(int y)
    {
        int cur_y = y;
        if( cur_y > m_layh - m_vh ) cur_y = m_layh - m_vh;
        if( cur_y < 0 ) cur_y = 0;
        m_scroller.setFinalY(cur_y);
        m_range_dirty = true;
    }

    /**
     * For example, m_scale 3 with m_scale_min 1.5 gives a zoom of 2.
     */
    public final float vGetZoom()
    {
        return m_scale / m_scale_min;
    }

    public final void gl_zoom_set(float zoom)
    {
        // Zoom is relative to m_scale_min, so a zoom of 1 lays out at the minimum scale.
        gl_layout(zoom * m_scale_min, true);
        m_range_dirty = true;
    }

    public void gl_zoom_start(GL10 gl)
    {
        // Skipped when gl_flush_range has stored a negative index.
        if( m_pageno1 < 0 || m_pageno2 < 0 ) return;
        int i;
        gl_abort_scroll();
        for(i = 0; i < m_page_cnt; i++)
        {
            m_pages[i].gl_zoom_start(gl, m_thread);
        }
    }

    public void gl_zoom_confirm(GL10 gl)
    {
        int i;
        for(i = 0; i < m_page_cnt; i++)
        {
            // Pages outside the visible range leave zoom state, and visible pages keep it; every
            // page then goes through gl_end and gl_alloc.
            if( i < m_pageno1 || i >= m_pageno2 )
            {
                m_pages[i].gl_end_zoom(gl, m_thread);
            }
            m_pages[i].gl_end(gl, m_thread);
            m_pages[i].gl_alloc();
        }
    }

    protected void gl_flush_range(GL10 gl)
    {
        // Recomputes the range only while the scroller moves, the stored range is empty, or a
        // jump, resize or zoom has marked it dirty; otherwise the previous range stands.
        if( !m_scroller.computeScrollOffset() && m_pageno2 > m_pageno1 && !m_range_dirty ) return;
        m_range_dirty = false;
        int i;

        // The probe points lie one cell beyond each view corner, so pages just off screen stay in
        // the range.
        int page_off1 = vGetPage(-OFDGLBlock.m_cell_size, -OFDGLBlock.m_cell_size);
        int page_off2 = vGetPage(m_vw + OFDGLBlock.m_cell_size, m_vh + OFDGLBlock.m_cell_size);
        //release all pages of the current range when the visible range is unknown
        if( page_off1 < 0 || page_off2 < 0 )
        {
            for(i = m_pageno1; i < m_pageno2; i++)
            {
                m_pages[i].gl_end_zoom(gl, m_thread);
                m_pages[i].gl_end(gl, m_thread);
            }
        }
        else
        {
            // Swaps the two values with XOR so that page_off1 is the lower index.
            if( page_off1 > page_off2 )
            {
                page_off1 ^= page_off2;
                page_off2 ^= page_off1;
                page_off1 ^= page_off2;
            }
            // Makes the end exclusive, so pages 3 to 5 become [3,6).
            page_off2++;
            // Ends the old pages that lie below the new start.
            if( m_pageno1 < page_off1 )
                for(i = m_pageno1; i < page_off1 && i < m_pageno2; i++)
                {
                    m_pages[i].gl_end_zoom(gl, m_thread);
                    m_pages[i].gl_end(gl, m_thread);
                }
            if( m_pageno2 > page_off2 )
                for(i = m_pageno1 >= page_off2 ? m_pageno1 : page_off2; i < m_pageno2; i++)
                {
                    m_pages[i].gl_end_zoom(gl, m_thread);
                    m_pages[i].gl_end(gl, m_thread);
                }
        }
        m_pageno1 = page_off1;
        m_pageno2 = page_off2;
    }

    public void gl_fill_color(GL10 gl, int x1, int y1, int x2, int y2, float r, float g, float b)
    {
        // Converts the corners to 16.16 fixed point; the quad uses the default texture tinted with
        // r, g and b.
        x1 <<= 16;
        y1 <<= 16;
        x2 <<= 16;
        y2 <<= 16;
        PDFGLBlock.drawQuadColor(gl, m_def_text, x1, y1, x2, y1, x1, y2, x2, y2, r, g, b);
    }

    public void gl_draw(GL10 gl)
    {
        if( m_doc == null ) return;
        int i;
        // The range is flushed before the offsets are read, so only pages in the updated range are
        // drawn.
        gl_flush_range(gl);
        int x = vGetX();
        int y = vGetY();
        for(i = m_pageno1; i < m_pageno2; i++)
        {
            m_pages[i].gl_draw(gl, m_thread, m_def_text, x, y, m_vw, m_vh);
        }
    }

    public void gl_render(OFDGLPage page)
    {
        if( m_pages == null || page == null ) return;
        // Only marks the page dirty and makes no GL call here.
        page.gl_set_dirty();
    }

    public OFDPos vGetPos(int vx, int vy)
    {
        int pageno = vGetPage(vx, vy);
        // Returns null when no page is under the point, and vSetPos ignores null.
        if( pageno < 0 || pageno >= m_page_cnt ) return null;
        OFDGLPage pg = m_pages[pageno];
        OFDPos ret = new OFDPos();
        ret.pageno = pageno;
        ret.x = pg.GetOFDX(vGetX() + vx);
        ret.y = pg.GetOFDY(vGetY() + vy);
        return ret;
    }

    public void vSetPos(int vx, int vy, OFDPos pos)
    {
        if( pos == null )
            return;

        OFDGLPage pg = m_pages[pos.pageno];
        // Places document point pos at view point (vx, vy) by subtracting the view offset from the
        // page's layout position.
        int x = pg.GetVX(pos.x) - vx;
        int y = pg.GetVY(pos.y) - vy;
        vSetX(x);
        vSetY(y);
        m_scroller.computeScrollOffset();
        if( m_scroller.isFinished() )
            m_scroller.setFinalY(m_scroller.getCurrY());
    }

    public void vGotoPage(int pageno)
    {
        if( m_pages == null || pageno < 0 || pageno >= m_pages.length )
            return;
        // Jumps without animation so that the page's top-left corner, less half the gap, meets the
        // view's top-left. For example, a page top of 1200 with a gap of 20 gives y = 1190 before
        // clamping.
        float x = m_pages[pageno].GetLeft() - (m_page_gap >> 1);
        float y = m_pages[pageno].GetTop() - (m_page_gap >> 1);

        if( x > m_layw - m_vw ) x = m_layw - m_vw;
        if( x < 0 ) x = 0;
        if( y > m_layh - m_vh ) y = m_layh - m_vh;
        if( y < 0 ) y = 0;
        m_scroller.setFinalX((int)x);
        m_scroller.setFinalY((int)y);
        m_range_dirty = true;

        m_scroller.computeScrollOffset();

        if( m_scroller.isFinished() )
            m_scroller.setFinalY(m_scroller.getCurrY());
    }

    public void vScrolltoPage(int pageno)
    {
        if( m_pages == null || pageno < 0 || pageno >= m_pages.length )
            return;
        float x = m_pages[pageno].GetLeft() - (m_page_gap >> 1);
        float y = m_pages[pageno].GetTop() - (m_page_gap >> 1);

        if( x > m_layw - m_vw ) x = m_layw - m_vw;
        if( x < 0 ) x = 0;
        if( y > m_layh - m_vh ) y = m_layh - m_vh;
        if( y < 0 ) y = 0;

        m_scroller.computeScrollOffset();

        float cur_x = m_scroller.getCurrX();
        float cur_y = m_scroller.getCurrY();
        // Targets the same point as vGotoPage but animates from the current position with the
        // Scroller's default duration.
        m_scroller.startScroll((int) cur_x, (int) cur_y, (int) (x - cur_x), (int) (y - cur_y));
    }

    public void vFindStart(String str, boolean case_sensitive, boolean whole_word) {
        if (m_pages == null)
            return;
        // The search starts on the page under the view's top-left corner, after any earlier search
        // has been ended.
        int pageno = vGetPage(0, 0);
        m_finder.find_end();
        m_finder.find_start(m_doc, pageno, str, case_sensitive, whole_word);
    }

    protected void vFindGoto() {
        if (m_pages == null)
            return;

        int pageno = m_finder.find_get_page();
        if (pageno < 0 || pageno >= m_doc.GetPageCount())
            return;

        float[] pos;
        float x;
        float y;
        x = vGetX();
        y = vGetY();
        pos = m_finder.find_get_pos();
        if (pos == null)
            return;

        // Converts the hit rectangle from page coordinates into layout pixels.
        pos[0] = m_pages[pageno].GetVX(pos[0]);
        pos[1] = m_pages[pageno].GetVY(pos[1]);
        pos[2] = m_pages[pageno].GetVX(pos[2]);
        pos[3] = m_pages[pageno].GetVY(pos[3]);

        // Scrolls only as far as needed to keep the hit between one eighth and seven eighths of
        // the view. For example, with a view width of 800, x at 0 and a hit from 900 to 1000, the
        // second test gives x = 1000 - 700 = 300.
        if (x > pos[0] - m_vw / 8)
            x = (int) pos[0] - m_vw / 8;
        if (x < pos[2] - m_vw * 7 / 8)
            x = (int) pos[2] - m_vw * 7 / 8;
        if (y > pos[1] - m_vh / 8)
            y = (int) pos[1] - m_vh / 8;
        if (y < pos[3] - m_vh * 7 / 8)
            y = (int) pos[3] - m_vh * 7 / 8;

        if (x > m_layw - m_vw)
            x = m_layw - m_vw;
        if (x < 0)
            x = 0;
        if (y > m_layh - m_vh)
            y = m_layh - m_vh;
        if (y < 0)
            y = 0;

        // Stops any running scroll first, so the new final position is not overridden by an
        // animation.
        gl_abort_scroll();
        m_scroller.setFinalX((int) x);
        m_scroller.setFinalY((int) y);
        m_range_dirty = true;
    }

    /**
     * Returns 0 when the hit is known at once, and -1 when there is no hit or no document. Returns
     * 1 when the search moves to the thread, whose result comes back as message 2 in m_hand_gl.
     */
    public int vFind(int pageno)
    {
        if (m_pages == null)
            return -1;
        int ret = m_finder.find_prepare(pageno);
        if (ret == 1)
        {
            if (m_listener != null) m_listener.OnFound(true);
            vFindGoto();
            return 0;
        }
        else if (ret == 0)
        {
            if (m_listener != null) m_listener.OnFound(false);
            return -1;
        }
        m_thread.find_start(m_finder);
        return 1;
    }

    public void vFindEnd()
    {
        if (m_pages == null)
            return;
        m_finder.find_end();
    }

    public void vFindDraw(Canvas canvas)
    {
        int pageno = m_finder.find_get_page();
        // Draws the highlight only when the hit page is in the current range.
        if (pageno < m_pageno1 || pageno >= m_pageno2)
            return;
        m_finder.find_draw(canvas, m_pages[pageno], vGetX(), vGetY());
    }
    public final boolean vHasFind()
    {
        if (m_finder == null)
            return false;
        int pageno = m_finder.find_get_page();
        if (pageno < m_pageno1 || pageno >= m_pageno2)
            return false;
        return true;
    }
    public final boolean vRenderFinished()
    {
        // Reports true when the range is unset or when every page in it reports vFinished.
        int pno1 = m_pageno1;
        int pno2 = m_pageno2;
        if (pno1 < 0 || pno2 < 0)
            return true;
        for (; pno1 < pno2; pno1++)
        {
            if (m_pages[pno1].vFinished())
                continue;
            return false;
        }
        return true;
    }
}
