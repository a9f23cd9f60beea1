/*
 * Replaces &, <, > and double quotes with HTML entities and leaves all other characters unchanged.
 */
package jet.server.util;

public class HtmlEncoder
{
    public static String encode(String s)
    {
        StringBuffer buf = new StringBuffer();
        // A null input throws NullPointerException.
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            buf.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
        return buf.toString();
    }
}
