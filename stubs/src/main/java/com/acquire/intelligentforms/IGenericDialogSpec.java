/* Stand-in for the forms host: an object whose attributes the rule editor shows in a generic dialog. */
package com.acquire.intelligentforms;

public interface IGenericDialogSpec
{
    Object getDisplayComponent(String p_attributeName);
}
