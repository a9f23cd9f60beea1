/*
 * A Properties table that loads from and saves to a named file. When saved, its entries are
 * written sorted by the text of their escaped lines.
 */
package jet.server.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import jet.cs.ExProperties;

public class SortExProperties extends ExProperties
{
    public void load(String file) throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        try
        {
            // The stream is closed even when parsing fails.
            load(in);
        }
        finally
        {
            in.close();
        }
    }

    public void merge(Properties props)
    {
        // Entries from props replace same-named entries already in this table.
        putAll(props);
    }

    /**
     * Writes one line per key in key order; the date comment that store adds is left out, so an
     * unchanged table gives an unchanged file.
     */
    public void save(String file, String header) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        store(buf, null);
        // store writes ISO-8859-1 with escapes for other characters, so decoding the bytes with
        // that charset keeps each line intact.
        String[] lines = buf.toString("ISO-8859-1").split("\r?\n");
        // Each line begins with its escaped key, so sorting whole lines orders the entries by key;
        // the comment lines store writes are dropped below.
        Arrays.sort(lines);
        FileOutputStream out = new FileOutputStream(file);
        // A null or empty header adds no header line.
        StringBuffer text = new StringBuffer(header == null || header.length() == 0 ? "" : "#" + header + "\n");
        for (int i = 0; i < lines.length; i++)
            if (!lines[i].startsWith("#"))
                text.append(lines[i]).append('\n');
        out.write(text.toString().getBytes("ISO-8859-1"));
        out.close();
    }
}
