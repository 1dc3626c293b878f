package com.garraren.bnet.custom.integration.utils;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a resource path or query options into valid URI text that keeps its structure: the
 * characters allowed in a URI stay, "$", "%", a space and every other character become %XX, a
 * non-ASCII character as its UTF-8 bytes.
 */
public class URLParamEncoder {

    private static final String ALLOWED = "-_.!~*'();/?:@&=+,";

    public static String encode(String input) {
	StringBuilder result = new StringBuilder();
	for (byte b : input.getBytes(StandardCharsets.UTF_8)) {
	    char ch = (char) (b & 0xff);
	    if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
		    || ALLOWED.indexOf(ch) >= 0) {
		result.append(ch);
	    } else {
		result.append(String.format("%%%02X", b & 0xff));
	    }
	}
	return result.toString();
    }
}
