/* Stand-in for the forms host: a failure of a rule's evaluation. */
package com.acquire.intelligentforms.rules;

public class RuleException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RuleException(Rule p_rule, Exception p_cause, String p_message)
    {
        super(p_message, p_cause);
    }
}
