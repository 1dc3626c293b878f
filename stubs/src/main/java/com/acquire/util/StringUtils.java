/* Stand-in for the forms host's utilities: splitting lists. */
package com.acquire.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils
{
    /** The non-empty items of a separated list; null for no text. */
    public static List<String> splitList(String p_text, String p_separator, boolean p_trim)
    {
        if (p_text == null)
        {
            return null;
        }
        List<String> items = new ArrayList<String>();
        for (String item : p_text.split(java.util.regex.Pattern.quote(p_separator)))
        {
            item = p_trim ? item.trim() : item;
            if (item.length() > 0)
            {
                items.add(item);
            }
        }
        return items;
    }
}
