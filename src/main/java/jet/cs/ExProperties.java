/*
 * Adds typed getters to Properties that return the given default when a value is missing or cannot
 * be parsed.
 */
package jet.cs;

import java.util.Properties;

public class ExProperties extends Properties
{
    public int getProperty(String key, int def)
    {
        try
        {
            // A missing key makes trim throw NullPointerException, which the catch turns into def,
            // just as it does for a bad number.
            return Integer.parseInt(getProperty(key).trim());
        }
        catch (RuntimeException ex)
        {
            return def;
        }
    }

    public boolean getProperty(String key, boolean def)
    {
        String value = getProperty(key, "").trim();
        // Case and surrounding spaces are ignored; values such as "yes" or "1" give def.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
            return value.equalsIgnoreCase("true");
        return def;
    }
}
