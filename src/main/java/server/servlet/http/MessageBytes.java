/*
 * Wraps a slice of a byte array, given by offset and length, and turns it into a String.
 */
package server.servlet.http;

import java.io.UnsupportedEncodingException;

public class MessageBytes
{
    private byte[] bytes;
    private int off;
    private int len;

    public MessageBytes(byte[] bytes, int off, int len)
    {
        this.bytes = bytes;
        this.off = off;
        this.len = len;
    }

    public String toString()
    {
        try
        {
            // ISO-8859-1 maps each byte to the char of the same value, so no byte is lost.
            return new String(bytes, off, len, "ISO-8859-1");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new IllegalStateException(ex.toString());
        }
    }
}
