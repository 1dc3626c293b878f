/* Stand-in for the forms host's utilities: conversions with a default. */
package com.acquire.util;

public class ConvertUtility
{
    public static int convertToInt(String p_text, int p_default)
    {
        try
        {
            return Integer.parseInt(p_text.trim());
        }
        catch (RuntimeException e)
        {
            return p_default;
        }
    }
}
