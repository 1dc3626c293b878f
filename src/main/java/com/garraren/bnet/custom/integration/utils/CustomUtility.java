package com.garraren.bnet.custom.integration.utils;

/**
 * Util functions for integration
 */
public class CustomUtility {

    /**
     * Builds the uri based on service root uri, resource path and query options
     */
    public static String buildURI(String serviceRootUri, String resourcePath, String queryOptions) {
	StringBuffer result = new StringBuffer();
	result.append(serviceRootUri);
	result.append(resourcePath);

	// A blank or null query string adds no "?", so the result never ends in a bare question mark.
	if (queryOptions != null && queryOptions.trim().length() > 0)
	    result.append("?" + queryOptions);

	String uri = result.toString();

	// removing all end line characters and trimming the uri
	uri = uri.replaceAll("\n", "").trim();

	return uri;
    }
}
