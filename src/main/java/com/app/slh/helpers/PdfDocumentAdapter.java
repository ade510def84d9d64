/*
 * Lets the Android print framework print a PDF already on disk. onLayout reports a document named
 * after the file, without a page count. onWrite streams the file's bytes unchanged into the
 * destination the framework supplies, so print attributes and page selection never change the
 * output.
 */
package com.app.slh.helpers;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Prints an existing PDF file by copying it to the print output.
public class PdfDocumentAdapter extends PrintDocumentAdapter {

    private final String mPath;

    /**
     * The context is not kept; only the path is used.
     */
    public PdfDocumentAdapter(Context context, String path) {
        mPath = path;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(new File(mPath).getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // The layout is reported as changed only when the attributes differ from the previous
        // ones, which lets the framework skip a rewrite.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        try (InputStream in = new FileInputStream(mPath);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int length;
            // Cancellation is checked before each chunk of up to 8 KB is written, so a cancelled
            // job can leave the destination partly written.
            while ((length = in.read(buffer)) > 0) {
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buffer, 0, length);
            }
            // The requested page ranges are ignored, and the whole file is reported as all pages.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            // Errors while opening or copying are reported through the callback rather than
            // thrown.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
