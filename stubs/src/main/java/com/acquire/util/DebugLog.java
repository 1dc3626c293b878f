/* Stand-in for the forms host: its system error log, written to standard error. */
package com.acquire.util;

public class DebugLog
{
    public void println(Object p_message)
    {
        System.err.println(p_message);
    }
}
