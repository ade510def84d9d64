// Stand-in for the RadaeePDF SDK class com.radaee.pdf.Document, not the real renderer.
package com.radaee.pdf;

import com.radaee.comm.Global;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document
{
    // Open/OpenMem result: 0 opened, -1 file missing or unreadable, -2 no page found in it.
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private String m_path;
    private int m_page_cnt;

    /**
     * Unlike the SDK, which parses the PDF and uses the password to open encrypted files, this
     * stub ignores the password and counts page objects with a regex over the raw bytes.
     */
    public int Open(String path, String password)
    {
        Close();
        File file = new File(path);
        if( !file.isFile() || !file.canRead() ) return -1;
        String text;
        try { text = new String(FileUtils.readFileToByteArray(file), StandardCharsets.ISO_8859_1); }
        catch (IOException e) { return -1; }
        int cnt = 0;
        for( Matcher m = PAGE.matcher(text); m.find(); ) cnt++;
        if( cnt == 0 ) return -2;
        m_path = path;
        m_page_cnt = cnt;
        return 0;
    }

    public int OpenMem(byte[] data, String password)
    {
        Close();
        if( data == null ) return -1;
        try
        {
            File file = File.createTempFile("mem", ".pdf", Global.tmp_path);
            FileUtils.writeByteArrayToFile(file, data);
            return Open(file.getPath(), password);
        }
        catch (IOException e) { return -1; }
    }

    public boolean IsOpened()
    {
        return m_path != null;
    }

    public int GetPageCount()
    {
        return m_page_cnt;
    }

    public void Close()
    {
        m_path = null;
        m_page_cnt = 0;
    }
}
