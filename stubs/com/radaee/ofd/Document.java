// Stand-in for the RadaeePDF SDK class com.radaee.ofd.Document, not the real renderer.
package com.radaee.ofd;

public class Document
{
    protected int m_page_cnt;

    public int GetPageCount()
    {
        return m_page_cnt;
    }
}
