/* Stand-in for the forms host: a handler the rule editor creates and initialises for a rule's dialog. */
package com.acquire.intelligentforms;

public interface IGenericDialogHandler
{
    void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object);
}
