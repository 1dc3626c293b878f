/* Stand-in for the forms host: a rule written outside the host. */
package com.acquire.intelligentforms.rules;

public interface ICustomRule
{
}
