// Stand-in for the RadaeePDF SDK class com.radaee.view.OFDGLThread, not the real renderer.
package com.radaee.view;

import android.os.Handler;
import android.os.HandlerThread;

public class OFDGLThread extends HandlerThread
{
    private Handler m_hand_ui;
    private Handler m_hand;

    public OFDGLThread()
    {
        super("OFDGLThread");
    }

    public void set_handler(Handler hand)
    {
        m_hand_ui = hand;
    }

    private synchronized Handler hand()
    {
        if( m_hand == null ) m_hand = new Handler(getLooper());
        return m_hand;
    }

    // Reports the block to the UI handler as message 0 (the stand-in has nothing to paint in it).
    public void render(final OFDGLBlock blk)
    {
        hand().post(() -> m_hand_ui.obtainMessage(0, blk).sendToTarget());
    }

    // Runs the search and reports it as message 2, arg1 1 on a hit.
    public void find_start(final OFDFinder finder)
    {
        hand().post(() -> m_hand_ui.obtainMessage(2, finder.find() == 1 ? 1 : 0, 0).sendToTarget());
    }

    public void destroy()
    {
        quit();
        try { join(); } catch (InterruptedException e) { interrupt(); }
    }
}
