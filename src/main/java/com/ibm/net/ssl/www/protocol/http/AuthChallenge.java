package com.ibm.net.ssl.www.protocol.http;

import java.util.StringTokenizer;

/**
 * The parameters of a header value such as <code>timeout=5, max=100</code>.
 */
class AuthChallenge {
    private final String header;

    AuthChallenge (String header) {
	this.header = header;
    }

    /**
     * @return the parameter's value as a number, or <code>defaultValue</code> when it is absent or not a number
     */
    int parseParam (String name, int defaultValue) {
	if (header == null) return defaultValue;
	StringTokenizer params = new StringTokenizer (header, ",;");
	while (params.hasMoreTokens ()) {
	    String param = params.nextToken ().trim ();
	    int eq = param.indexOf ('=');
	    if (eq > 0 && param.substring (0, eq).trim ().equalsIgnoreCase (name)) {
		try {
		    return Integer.parseInt (param.substring (eq + 1).trim ());
		} catch (NumberFormatException e) {
		    return defaultValue;
		}
	    }
	}
	return defaultValue;
    }
}
