/*
 * Decodes URL-encoded query strings into a Properties table. It uses one process-wide charset that
 * callers set through setUrlEncoding, and ISO-8859-1 when none is set.
 */
package jet.cs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

public class CSUtil
{
    private static String urlEncoding;

    public static String getUrlEncoding() { return urlEncoding; }
    public static void setUrlEncoding(String encoding) { urlEncoding = encoding; }

    public static Properties parseQuery(String query)
    {
        Properties props = new Properties();
        StringTokenizer st = new StringTokenizer(query == null ? "" : query, "&");
        while (st.hasMoreTokens())
        {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            // A pair without '=' maps to an empty value. A repeated name keeps only its last
            // value, because put replaces the earlier one. Example: "a=1&b&a=2" gives a=2 and
            // b="".
            props.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return props;
    }

    public static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, urlEncoding == null ? "ISO-8859-1" : urlEncoding);
        }
        catch (UnsupportedEncodingException ex)
        {
            // An unknown charset name makes every decode call throw an unchecked exception.
            throw new IllegalArgumentException(ex.toString());
        }
    }
}
