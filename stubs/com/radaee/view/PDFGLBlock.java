// Stand-in for the RadaeePDF SDK class com.radaee.view.PDFGLBlock, not the real renderer.
package com.radaee.view;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PDFGLBlock
{
    private static IntBuffer fixed_buffer(int... vals)
    {
        IntBuffer buf = ByteBuffer.allocateDirect(vals.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        buf.put(vals).position(0);
        return buf;
    }

    // Draws texture text over the quad (16.16 fixed-point corners, triangle-strip order) tinted with r, g, b.
    public static void drawQuadColor(GL10 gl, int text, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, float r, float g, float b)
    {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, text);
        gl.glColor4f(r, g, b, 1);
        gl.glVertexPointer(2, GL10.GL_FIXED, 0, fixed_buffer(x0, y0, x1, y1, x2, y2, x3, y3));
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, fixed_buffer(0, 0, 1 << 16, 0, 0, 1 << 16, 1 << 16, 1 << 16));
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glColor4f(1, 1, 1, 1);
    }
}
