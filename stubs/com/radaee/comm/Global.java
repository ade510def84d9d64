// Stand-in for the RadaeePDF SDK class com.radaee.comm.Global, not the real renderer.
package com.radaee.comm;

import android.content.Context;

import java.io.File;

public class Global
{
    public static boolean g_dark_mode = false;
    public static float g_layout_zoom_level = 3;
    public static File tmp_path;

    public static void Init(Context ctx)
    {
        tmp_path = new File(ctx.getCacheDir(), "rdtmp");
        tmp_path.mkdirs();
    }

    public static void RemoveTmp()
    {
        File[] files = tmp_path == null ? null : tmp_path.listFiles();
        if( files == null ) return;
        for( File file : files ) file.delete();
    }
}
