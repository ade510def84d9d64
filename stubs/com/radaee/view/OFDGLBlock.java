// Stand-in for the RadaeePDF SDK class com.radaee.view.OFDGLBlock, not the real renderer.
package com.radaee.view;

public class OFDGLBlock
{
    public static int m_cell_size;
    private final int m_pageno;

    public OFDGLBlock(int pageno)
    {
        m_pageno = pageno;
    }

    public int GetPageNo()
    {
        return m_pageno;
    }
}
