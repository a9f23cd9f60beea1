/*
 * A Properties subclass that adds no members of its own.
 */
package jet.util;

import java.util.Properties;

public class AsciiProperties extends Properties
{
}
