// Stand-in for the RadaeePDF SDK class com.radaee.pdf.Page, not the real renderer.
package com.radaee.pdf;

public class Page
{
    public class Annotation
    {
    }
}
