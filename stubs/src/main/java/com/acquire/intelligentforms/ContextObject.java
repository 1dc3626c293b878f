/* Stand-in for the forms host: the context object handed to rules and dialog handlers. */
package com.acquire.intelligentforms;

public class ContextObject
{
}
