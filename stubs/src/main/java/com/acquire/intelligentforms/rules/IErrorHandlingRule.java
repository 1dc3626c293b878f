/* Stand-in for the forms host: a rule whose result may be an error code. */
package com.acquire.intelligentforms.rules;

public interface IErrorHandlingRule
{
}
