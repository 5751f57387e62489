package com.ibm.jsse;

/**
 * The sessions of one role of a context: 0 client, 1 server.
 */
final class SessionCache
{
	int role;

	void setRole(int role)
	{
		this.role = role;
	}
}
