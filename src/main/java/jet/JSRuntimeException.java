/*
 * An unchecked exception whose message is the decimal text of a numeric id, e.g. id 42 gives "42".
 */
package jet;

public class JSRuntimeException extends RuntimeException
{
    public JSRuntimeException(int id)
    {
        super(String.valueOf(id));
    }
}
