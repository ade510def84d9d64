// Stand-in for the RadaeePDF SDK interface com.radaee.view.IPDFLayoutView, not the real renderer.
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Page;

public interface IPDFLayoutView
{
    interface IVPage
    {
    }

    interface PDFLayoutListener
    {
        void OnPDFBlankTapped(int pageno);
        boolean OnPDFDoubleTapped(float x, float y);
        void OnPDFAnnotTapped(int pageno, Page.Annotation annot);
        void OnPDFLongPressed(float x, float y);
        void OnPDFOpen3D(String path);
        void OnPDFOpenAttachment(String path);
        void OnPDFOpenJS(String js);
        void OnPDFOpenMovie(String path);
        void OnPDFOpenRendition(String path);
        void OnPDFOpenSound(int[] paras, String path);
        void OnPDFOpenURI(String uri);
        void OnPDFPageChanged(int pageno);
        void OnPDFPageDisplayed(Canvas canvas, IVPage page);
        void OnPDFPageModified(int pageno);
        void OnPDFPageRendered(IVPage page);
        void OnPDFSearchFinished(boolean found);
        void OnPDFSelectEnd();
        void OnPDFTextSelected(String text, float x, float y);
        void OnPDFZoomEnd();
        void OnPDFZoomStart();
    }
}
