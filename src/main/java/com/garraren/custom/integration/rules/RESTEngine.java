package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.rules.Rule;

import java.util.List;
import java.util.Properties;

/**
 * REST client implementation used by the invoke rules.
 */
public interface RESTEngine {
	
	/**
	 * Returns the REST Engine Name
	 * @return the REST Engine name
	 */
	public String getName();
	
	/**
	 * Interface method to provide an abstract definition of a POST call.
	 * 
	 * @param p_formSession
	 *            The current form session.
	 * @param p_rule
	 *            The calling rule
	 * @param httpHeaders
	 *            HTTP Header name
	 * @param requestUri
	 *            Server URI
	 * @param requestDataGroups
	 *            The list of data groups that need to be pushed to the
	 *            serialization
	 * @param input
	 *            The form session accessor to obtain data from
	 * @param output
	 *            The output accessor to write data to
	 * @throws Exception
	 *             an generic exception, usually nested with a different type
	 */
	public void create(FormSession p_formSession, Rule p_rule, Properties httpHeaders, String requestUri, List requestDataGroups, DictionaryAccessor input, DictionaryAccessor output) throws Exception;

	
	/**
	 * Interface method to provide an abstract definition of a GET call.
	 * 
	 * @param p_formSession
	 *            The current form session.
	 * @param p_rule
	 *            The calling rule
	 * @param httpHeaders
	 *            HTTP Header name
	 * @param requestUri
	 *            Server URI
	 * @param output
	 *            The output accessor to write data to
	 *            
	 * @throws Exception
	 *             an generic exception, usually nested with a different type
	 */
	public void read(FormSession p_formSession, Rule p_rule , Properties httpHeaders,  String requestUri, DictionaryAccessor output) throws Exception;

}
