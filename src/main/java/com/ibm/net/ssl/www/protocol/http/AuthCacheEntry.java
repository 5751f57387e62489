/*
 * Abstract base for cached authentication entries, keyed by scheme, auth type, protocol, host,
 * port and file, all held in one static AuthCache shared by every subclass. The static lookup
 * helpers build a key string from a URL or a host and port, then query that cache. When a URL is
 * given, they also pass a path taken either from getPath or from getFile with the fragment and
 * query removed; the jvmVersion comparison picks which. register stores an entry under its full
 * key and, when isReusable is true, also under the shorter key without auth type and file;
 * unregister removes the same keys. Subclasses supply the header name and value, how the header is
 * applied to a request, path matching and challenge handling.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;

 abstract class AuthCacheEntry
          implements Cloneable
 {
 	/**
 	 * Scheme markers kept in the scheme field; getKey writes this char first, so entries with
 	 * different markers never share a key.
 	 */
 	static final char SCHEME_SECURE = 's';
 	static final char SCHEME_PLAIN = 'p';
 
 	char scheme;
 	char authType;
 	String protocol;
 	String host;
 	int port;
 	String file;
 	String path;
 
 	/**
 	 * Read once, at class initialisation. Every check below uses String.compareTo, which is
 	 * lexicographic, not numeric: "10" sorts before "9".
 	 */
 	static String jvmVersion = System.getProperties().getProperty(unscramble(""), "");
 
 	/**
 	 * One static cache shared by all entries of every subclass; register and unregister are the
 	 * only writers here.
 	 */
 	private static AuthCache cache = new AuthCache();

	/**
	 * The host is lowercased so keys built from it match the lowercased hosts used by the lookup
	 * helpers; a null host throws NullPointerException. protocol is left empty and path stays
	 * null, because no URL is available.
	 */
	AuthCacheEntry(char scheme,
		char authType,
 		String host,
 		int port,
 		String file )
 	{
 		this.scheme = scheme;
 		this.authType = authType;
 		this.protocol = "";
 		this.host = host.toLowerCase();
 		this.port = port;
 		this.file = file;
 		this.path = null;
 	}
 
 	/**
 	 * Shallow copy through Object.clone. Because the class implements Cloneable, the catch branch
 	 * cannot be reached.
 	 */
 	public Object clone()
 	{
 
 		try
 		{
 			return super.clone();
 		}
 		catch (CloneNotSupportedException e)
 		{
 			return null;
 		}
 	}

	AuthCacheEntry(char scheme,
		char authType,
		URL url,
		String file)
	{
		// Initialize the five key defining attributes: server address
		// (protocol, host, and port), authentication scheme, and its
		// authentication type.
		this.scheme = scheme;
		this.authType = authType;
		this.protocol = url.getProtocol().toLowerCase();
		this.host = url.getHost().toLowerCase();
		this.port = url.getPort();
		if((port == -1) && (jvmVersion.compareTo(unscramble("")) >= 0))
		{
			port = url.getDefaultPort();
		}
		this.file = file;

		// Depending on the runtime version, take the path from getPath
		// or from getFile with fragment and query stripped.
		String trimUrl = null;

		if(jvmVersion.compareTo(unscramble("")) >= 0)
		{
			trimUrl = url.getPath();
		}
		else
		{
			trimUrl = stripFragmentAndQuery(url.getFile());
		}

		// An empty path is stored as is; a non-empty one is cut back to its directory.
		if(trimUrl.length() == 0)
		{
			this.path = trimUrl;
		}
		else
		{
			this.path = trimToDirectory(trimUrl);
		}
	}

	/**
	 * Cuts after the last '/' only when a '.' follows it, so the last segment is treated as a file
	 * name. "/a/b/x.html" becomes "/a/b/", while "/a/b" and "/a.d/b" (dot before the slash) are
	 * returned unchanged, as is any path with no '/'.
	 */
	static String trimToDirectory(String path)
	{
		int slashPos = path.lastIndexOf('/');
		int dotPos = path.lastIndexOf('.');

		if(slashPos != -1)
		{
			if(slashPos < dotPos)
			{
				path = path.substring(0, slashPos + 1);
			}
		}

		return path;
	}

	/**
	 * Host-level lookup: the key has no auth type or file. The URL is passed on so lookupEntry
	 * also hands the cache the URL's path.
	 */
	static AuthCacheEntry forUrl(URL url)
 	{
 		int port = url.getPort();
 		if ((port == -1) && (jvmVersion.compareTo(unscramble("")) >= 0))
 		{
 			port = url.getDefaultPort();
 		}

 		return lookupEntry(new StringBuffer()
 			.append(unscramble(""))
			.append(url.getProtocol().toLowerCase())
			.append("")
			.append(url.getHost().toLowerCase())
			.append("")
			.append(port).toString(), url);
 	}

	/**
	 * Passing a null URL makes lookupEntry query the cache with a null path, so only the key
	 * decides the result.
	 */
	static AuthCacheEntry forUrlWithPrefix(URL url,
		String file,
		char authType)
	{
		int port = url.getPort();
		if ((port == -1) && (jvmVersion.compareTo(unscramble("")) >= 0))
		{
			port = url.getDefaultPort();
		}

		return lookupEntry(new StringBuffer()
			.append(unscramble(""))
			.append(authType)
			.append("")
			.append(url.getProtocol().toLowerCase())
			.append("")
			.append(url.getHost().toLowerCase())
			.append("")
			.append(port)
			.append("")
			.append(file).toString(), null);
	}
 
 	/**
 	 * The path is derived the same way the URL constructor derives it, but without
 	 * trimToDirectory, so the cache receives the full request path.
 	 */
 	static AuthCacheEntry lookupEntry(String key,
		URL url )
	{
		if(url == null)
		{
			return cache.get(key, null);
		}

		String trimUrl = null;
 		if (jvmVersion.compareTo(unscramble("")) >= 0)
 		{
 			trimUrl = url.getPath();
 		}
 		else
 		{
 			trimUrl = stripFragmentAndQuery(url.getFile());
 		}

		return cache.get(key, trimUrl);
	}

	/**
	 * Cuts at the first '#' and then at the last '?'. For example, "/a/b?x=1#top" becomes
	 * "/a/b?x=1" and then "/a/b", and "/p?a?b" becomes "/p?a".
	 */
	private static String stripFragmentAndQuery(String url)
	{
		int pos = url.indexOf('#');

		if(pos < 0) pos = url.length();

		url = url.substring(0, pos);

		pos = url.lastIndexOf('?');
		if(pos != -1) url = url.substring(0, pos);

		return url;
	}

	/**
	 * The key built here holds no protocol or auth type.
	 */
	static AuthCacheEntry lookupByHostPort(String host,
		int port )
	{
		String key = new StringBuffer()
			.append(unscramble(""))
			.append(host.toLowerCase())
			.append("")
			.append(port).toString();
		return cache.get(key, null);
	}

	static AuthCacheEntry lookupKeyed(String host,
 		int port,
 		String file,
 		char authType)
	{
		String key = new StringBuffer()
 			.append(unscramble(""))
 			.append(authType)
 			.append(unscramble(""))
 			.append(host.toLowerCase())
 			.append("")
 			.append(port)
 			.append("")
 			.append(file).toString();
		return cache.get(key, null);
	}
 
 	/**
 	 * The full key is always written. A reusable entry is also stored under the host-level key,
 	 * which the short lookups use.
 	 */
 	void register()
 	{
 		cache.put(getKey(true), this);
 		if(isReusable())
 		{
 			cache.put(getKey(false), this);
 		}
 	}
 
 	/**
 	 * Mirrors register, passing the entry itself so the cache can match it against what is stored.
 	 */
 	void unregister()
 	{
 		cache.remove(getKey(true), this);
 		if(isReusable())
 		{
 			cache.remove(getKey(false), this);
 		}
 	}
 
 	abstract boolean isReusable();
 
 	abstract String getHeaderName();
 
	abstract String getAuthHeader(URL folder, String prev);
 
 	abstract boolean applyAuth(AuthRequest request,
 		AuthChallenge response);
 
 	abstract boolean isValidFor(String path);
 
 	abstract void onChallenge(String scheme,
 		String challenge,
 		URL url )
		throws IOException;
 
 	/**
 	 * true appends auth type and file to the key; false gives only scheme, protocol, host and
 	 * port. Both use the lowercased host and the port as resolved by the constructor.
 	 */
 	String getKey(boolean includeAuthType)
 	{
 
 		if (includeAuthType)
 		{
 			return new StringBuffer()
 				.append(scheme)
 				.append("")
 				.append(authType)
 				.append("")
 				.append(protocol)
 				.append("")
				.append(host)
				.append("")
				.append(port)
 				.append("")
 				.append(file)
				.toString();
		}
 		else
 		{
 			return new StringBuffer()
 				.append(scheme)
 				.append("")
 				.append(protocol)
 				.append("")
 				.append(host)
 				.append("")
 				.append(port)
				.toString();
 		}
 	}

	/**
	 * XORs each char with one of five values chosen by its index modulo 5. The length is kept, and
	 * applying the function twice returns the input.
	 */
	private static String unscramble(String in)
	{
		char ca[] = in.toCharArray();
		int i = 0;
		for(; i < ca.length; ++i)
			switch(i % 5)
			{
				case 0: ca[i] ^= 66 & 0xff; break;
				case 1: ca[i] ^= 28 & 0xff; break;
				case 2: ca[i] ^= 35 & 0xff; break;
				case 3: ca[i] ^= 26 & 0xff; break;
				case 4: ca[i] ^= 53 & 0xff; break;
			}
		return new String(ca);
	}
 }
