/*
 * Looks up a content type in the JDK file-name map by extension; the extension must include its
 * dot, e.g. ".html".
 */
package jet.server.util;

import java.net.URLConnection;

public class MimeTypeTable
{
    public String getMimeType(String extension)
    {
        String type = URLConnection.getFileNameMap().getContentTypeFor("file" + extension);
        // Unknown extensions get application/octet-stream.
        return type == null ? "application/octet-stream" : type;
    }
}
