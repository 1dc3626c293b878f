/* Stand-in for the forms host: a rule the host evaluates. */
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.FormSession;

public interface IRule
{
    int evaluate(FormSession p_formSession) throws Exception;
}
