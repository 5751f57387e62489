package com.ibm.sslite;

/**
 * The handshake an entry is selected for.
 */
public class Handshake
{
}
