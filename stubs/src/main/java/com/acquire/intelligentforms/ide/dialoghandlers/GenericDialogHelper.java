/* Stand-in for the forms host's rule editor: helpers a dialog handler calls on the dialog. */
package com.acquire.intelligentforms.ide.dialoghandlers;

import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

public class GenericDialogHelper
{
    public static Object getFieldValue(IGenericDialogSpec p_object, String p_attributeName)
    {
        Object field = p_object.getDisplayComponent(p_attributeName);
        if (field instanceof JComboBox)
        {
            return ((JComboBox<?>) field).getSelectedItem();
        }
        return field instanceof JTextComponent ? ((JTextComponent) field).getText() : null;
    }

    public static boolean isInitialised(Object p_dialog)
    {
        return ((GenericDialog) p_dialog).isInitialised();
    }

    public static void showTabbedPane(GenericDialog p_dialog, IGenericDialogSpec p_object, String p_afterTab, String p_tab, int p_index, boolean p_show)
    {
        p_dialog.showTab(p_afterTab, p_tab, p_index, p_show);
    }

    public static void showField(Object p_dialog, IGenericDialogSpec p_object, String p_attributeName, boolean p_show)
    {
        ((GenericDialog) p_dialog).showField(p_attributeName, p_show);
    }
}
