/*
 * Keeps authentication entries in lists keyed by a string, guarded by the instance lock. Within a
 * list the earliest-added match wins.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Authentication entries by key; under one key, an entry whose path the request path starts with.
 */
class AuthCache {
    private final HashMap entries = new HashMap ();

    /**
     * A null path on either side matches anything. For example, an entry with path "/a" serves a
     * request for "/a/b".
     */
    synchronized AuthCacheEntry get (String key, String path) {
	ArrayList list = (ArrayList) entries.get (key);
	for (int i = 0; list != null && i < list.size (); i++) {
	    AuthCacheEntry entry = (AuthCacheEntry) list.get (i);
	    if (path == null || entry.path == null || path.startsWith (entry.path))
		return entry;
	}
	return null;
    }

    synchronized void put (String key, AuthCacheEntry entry) {
	ArrayList list = (ArrayList) entries.get (key);
	if (list == null) entries.put (key, list = new ArrayList ());
	// Removing before adding moves an equal entry to the end instead of keeping two copies.
	list.remove (entry);
	list.add (entry);
    }

    synchronized void remove (String key, AuthCacheEntry entry) {
	ArrayList list = (ArrayList) entries.get (key);
	if (list != null) list.remove (entry);
    }
}
