package com.lorlalia.customrules.database;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.util.ConvertUtility;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class EnhancedExecuteSQLDialogHandler extends BaseDialogHandler implements IGenericDialogHandler, ItemListener
{
    /**
     * Constructor
     */
    public EnhancedExecuteSQLDialogHandler()
    {
        super(false, true);
    }

    /**
     * Set the dialog visibility of certain fields
     *
     * @param p_context the context object
     * @param p_dialog the generic dialog
     * @param p_object the generic dialog spec
     */
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object)
    {
        super.initialiseGenericDialog(p_context, p_dialog, p_object);
        String selection = (String)GenericDialogHelper.getFieldValue(p_object, EnhancedExecuteSQLRule.ATT_NUMPARAMS);
        this.toggleParameterFields(p_dialog, p_object, selection);
    }

    /**
     * Updates the displayed fields as changes occur
     *
     * @param p_event the generated event
     */
    public void itemStateChanged(ItemEvent p_event)
    {
        // Ignores events that fire while the dialog is still being built; initialiseGenericDialog
        // applies the starting state.
        if (!GenericDialogHelper.isInitialised(this.m_dialog))
        {
            return;
        }

        // Only a selection change on the number-of-parameters combo box toggles fields;
        // deselection events, which also fire on a change, are skipped.
        if ((p_event.getStateChange() == ItemEvent.SELECTED) &&
            (this.m_object != null) &&
            (p_event.getSource() == this.m_object.getDisplayComponent(EnhancedExecuteSQLRule.ATT_NUMPARAMS)))
        {
            toggleParameterFields(this.m_dialog, this.m_object, (String)p_event.getItem());
        }
    }

    /**
     * Toggle the displayed fields as prompted by user activities
     *
     * @param p_dialog the generic dialog
     * @param p_object the generic dialog spec
     * @param p_selection the current selection
     */
    private void toggleParameterFields(Object p_dialog, IGenericDialogSpec p_object, String p_selection)
    {
        // A null or non-numeric selection counts as 0 parameters, which hides the parameters tab
        // and every parameter field.
        int numberOfParams = ConvertUtility.convertToInt(p_selection, 0);
        GenericDialogHelper.showTabbedPane((GenericDialog)p_dialog, p_object, EnhancedExecuteSQLRule.DETAILS_TAB, EnhancedExecuteSQLRule.PARAMETERS_TAB, -1, numberOfParams > 0);

        // Goes through all NUMBER_OF_PARAMETERS slots, so fields beyond the current count are
        // hidden again when the count drops.
        for (int paramNum = 1; paramNum <= EnhancedExecuteSQLRule.NUMBER_OF_PARAMETERS; paramNum++)
        {
            GenericDialogHelper.showField(p_dialog, p_object, EnhancedExecuteSQLRule.ATT_PARAM_PREFIX + paramNum, paramNum <= numberOfParams);
            GenericDialogHelper.showField(p_dialog, p_object, EnhancedExecuteSQLRule.ATT_PARAM_PREFIX + paramNum + EnhancedExecuteSQLRule.ATT_PARAM_TYPE_POSTFIX, paramNum <= numberOfParams);
        }
    }
}
