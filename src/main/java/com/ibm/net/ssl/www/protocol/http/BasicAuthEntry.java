/*
 * Basic authentication entry whose whole header value is computed once, in the constructor, and
 * then returned for every request. The credential constructors encode the user name with a named
 * charset, turn the password chars into bytes, join the two, Base64-encode the result, add a
 * prefix, and then blank the temporary arrays. The other constructors take already-encoded
 * credentials and only add the prefix. The entry is reusable, so register also stores it under the
 * host-level key; challenges are ignored, and applyAuth always sets the header.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

 class BasicAuthEntry extends AuthCacheEntry
 {
 	static final char AUTH_TYPE = 'B';
 
 	/**
 	 * The complete header value, prefix included; it is never changed after construction.
 	 */
 	String authHeader;
 
 	public BasicAuthEntry(
 		boolean isSecure,
 		String host,
 		int port,
 		String file,
		PasswordAuthentication auth)
	{
		super(isSecure? SCHEME_PLAIN: SCHEME_SECURE,
			AUTH_TYPE,
			host,
			port,
			file);
		String userArg = (new StringBuffer()).append(auth.getUserName()).append("").toString();
		byte userBytes[] = null;
		try
		{
			// getBytes(String) throws UnsupportedEncodingException for an unknown charset name;
			// the catch then falls back to the platform default charset.
			userBytes = userArg.getBytes(decodeLiteral(""));
		}
		catch(Exception e)
		{
			userBytes = userArg.getBytes();
		}
		char password[] = auth.getPassword();
		byte passwordBytes[] = new byte[password.length];
		// The (byte) cast keeps only the low 8 bits of each char, so U+00E9 becomes 0xE9.
		for(int i = 0; i < password.length; i++)
			passwordBytes[i] = (byte)password[i];

		// User bytes come first, then password bytes. For example, the bytes 'a','b' encode to
		// "YWI=".
		byte credentials[] = new byte[userBytes.length + passwordBytes.length];
		System.arraycopy(userBytes, 0, credentials, 0, userBytes.length);
		System.arraycopy(passwordBytes, 0, credentials, userBytes.length, passwordBytes.length);

		authHeader = (new StringBuffer()).append(decodeLiteral("")).append(Base64.getEncoder().encodeToString(credentials)).toString();

		// PasswordAuthentication.getPassword returns its own array, so this also blanks the
		// password held by auth. The encoded credentials remain in authHeader.
		Arrays.fill(password, ' ');
		Arrays.fill(passwordBytes, (byte)0);
		Arrays.fill(credentials, (byte)0);
	}
 
 	/**
 	 * authHeader is expected to be Base64 credentials already; it is prefixed but not encoded.
 	 */
 	public BasicAuthEntry(
 		boolean isSecure,
 		String host,
 		int port,
 		String file,
 		String authHeader)
 	{
 		super(isSecure ? SCHEME_PLAIN : SCHEME_SECURE,
 			AUTH_TYPE,
 			host,
 			port,
 			file);
 		this.authHeader = new StringBuffer()
 			.append(decodeLiteral(""))
 			.append(authHeader).toString();
 	}
 
 	public BasicAuthEntry(
 		boolean isSecure,
 		URL url,
 		String file,
		PasswordAuthentication auth)
	{
		super(isSecure? SCHEME_PLAIN: SCHEME_SECURE,
			AUTH_TYPE,
			url,
			file);
		String userArg = (new StringBuffer()).append(auth.getUserName()).append("").toString();
		byte userBytes[] = null;
		try
		{
			// Same charset lookup and fallback as in the host-based constructor.
			userBytes = userArg.getBytes(decodeLiteral(""));
		}
		catch(Exception e)
		{
			userBytes = userArg.getBytes();
		}
		char password[] = auth.getPassword();
		byte passwordBytes[] = new byte[password.length];
		for(int i = 0; i < password.length; i++)
			passwordBytes[i] = (byte)password[i];

		byte credentials[] = new byte[userBytes.length + passwordBytes.length];
		System.arraycopy(userBytes, 0, credentials, 0, userBytes.length);
		System.arraycopy(passwordBytes, 0, credentials, userBytes.length, passwordBytes.length);

		authHeader = (new StringBuffer()).append(decodeLiteral("")).append(Base64.getEncoder().encodeToString(credentials)).toString();

		// Clears the caller's password array and both temporary byte arrays once the header string
		// exists.
		Arrays.fill(password, ' ');
		Arrays.fill(passwordBytes, (byte)0);
		Arrays.fill(credentials, (byte)0);
	}
 
 	public BasicAuthEntry(
 		boolean isSecure,
 		URL url,
 		String file,
 		String authHeader)
 	{
 		super(isSecure ? SCHEME_PLAIN : SCHEME_SECURE,
 			AUTH_TYPE,
 			url,
 			file);
 		this.authHeader = new StringBuffer()
 			.append(decodeLiteral(""))
 			.append(authHeader).toString();
 	}
 
 	/**
 	 * Returning true makes register and unregister also use the key without auth type and file.
 	 */
 	boolean isReusable()
 	{
 		return true;
 	}
 
 	String getHeaderName()
 	{
 		// The header name depends only on the scheme marker passed to the super constructor.
 		return (scheme == SCHEME_SECURE) ? decodeLiteral("") : decodeLiteral("");
 	}
 
	/**
	 * Both arguments are ignored, and the same precomputed value is returned each time.
	 */
	String getAuthHeader(URL source, String id)
	{
		return authHeader;
	}

	/**
	 * The response is not inspected; the header is always set and true is returned.
	 */
	boolean applyAuth(AuthRequest request, AuthChallenge response)
	{
		request.setHeader(getHeaderName(), getAuthHeader(null, null));
		return true;
	}
 
 	boolean isValidFor(String path)
 	{
 		return false;
 	}
 
 	void onChallenge(String scheme,
		String header,
		URL url)
	{
	}

	/**
	 * Same position-cycled XOR as in AuthCacheEntry, with its own five values.
	 */
	private static String decodeLiteral(String in)
	{
		char ca[] = in.toCharArray();
		int i = 0;
		for(; i < ca.length; ++i)
			switch(i % 5)
			{
			case 0: ca[i] ^= 103 & 0xff; break;
			case 1: ca[i] ^= 57 & 0xff; break;
			case 2: ca[i] ^= 7 & 0xff; break;
			case 3: ca[i] ^= 27 & 0xff; break;
			case 4: ca[i] ^= 38 & 0xff; break;
			}
		return new String(ca);
	}
}
