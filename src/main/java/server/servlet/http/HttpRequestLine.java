/*
 * Splits the first line of a request into four MessageBytes, each built from a range of the given
 * buffer, after trimming any trailing CR and LF.
 */
package server.servlet.http;

/**
 * METHOD URI PROTOCOL, with the URI split at '?' into path and query; the query is null when
 * the URI has none.
 */
public class HttpRequestLine
{
    private MessageBytes method;
    private MessageBytes uri;
    private MessageBytes query;
    private MessageBytes protocol;

    public void parse(byte[] buf, int off, int len)
    {
        int end = off + len;
        while (end > off && (buf[end - 1] == '\r' || buf[end - 1] == '\n'))
            end--;
        int sp1 = indexOf(buf, off, end, ' ');
        // Start offsets are clamped to end, so a line with missing spaces gives empty parts
        // instead of out-of-range ones. Example: "GET /a?x=1 HTTP/1.1" gives method GET, uri /a,
        // query x=1 and protocol HTTP/1.1.
        int sp2 = indexOf(buf, Math.min(sp1 + 1, end), end, ' ');
        // The '?' is searched for only between the two spaces, so q equals sp2 when the URI has
        // none.
        int q = indexOf(buf, Math.min(sp1 + 1, end), sp2, '?');
        method = new MessageBytes(buf, off, sp1 - off);
        uri = new MessageBytes(buf, Math.min(sp1 + 1, q), q - Math.min(sp1 + 1, q));
        query = q < sp2 ? new MessageBytes(buf, q + 1, sp2 - q - 1) : null;
        protocol = new MessageBytes(buf, Math.min(sp2 + 1, end), end - Math.min(sp2 + 1, end));
    }

    /**
     * Returns to when c does not occur in the range.
     */
    private static int indexOf(byte[] buf, int from, int to, char c)
    {
        while (from < to && buf[from] != c)
            from++;
        return from;
    }

    public MessageBytes getMethod() { return method; }
    public MessageBytes getUri() { return uri; }
    public MessageBytes getQuery() { return query; }
    public MessageBytes getProtocol() { return protocol; }
}
