/* Stand-in for the forms host's rule editor: the base of a rule's dialog handler. */
package com.acquire.intelligentforms.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;

public class BaseDialogHandler implements IGenericDialogHandler
{
    protected Object m_dialog;
    protected IGenericDialogSpec m_object;

    public BaseDialogHandler(boolean p_first, boolean p_second)
    {
    }

    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object)
    {
        m_dialog = p_dialog;
        m_object = p_object;
    }
}
