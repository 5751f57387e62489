/*
 * Limits reads from the wrapped stream to the body length in the HttpResponseInfo, returning -1
 * once that many bytes have been counted.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body: the stream ends after the length its HttpResponseInfo gives.
 */
public class BoundedInputStream extends FilterInputStream {
    protected HttpResponseInfo info;
    protected int     length;
    protected int     position;
    protected boolean closed;

    public BoundedInputStream (InputStream in, HttpResponseInfo info) {
	super (in);
	this.info = info;
	this.length = info.totalLength;
	// Counting starts at the info's position. With totalLength 100 and position 40, at most 60
	// more bytes are read.
	this.position = info.position;
    }

    public int read () throws IOException {
	if (position >= length) return -1;
	int b = in.read ();
	if (b >= 0) position++;
	return b;
    }

    public int read (byte[] buffer, int offset, int count) throws IOException {
	if (position >= length) return -1;
	// Caps each read at the bytes left, so a following response on the same stream is not
	// consumed.
	int n = in.read (buffer, offset, Math.min (count, length - position));
	if (n > 0) position += n;
	return n;
    }

    public long skip (long count) throws IOException {
	long n = in.skip (Math.min (count, length - position));
	if (n > 0) position += n;
	return n;
    }

    public int available () throws IOException {
	// After close, reports 0 without touching the wrapped stream.
	return closed ? 0 : Math.min (in.available (), length - position);
    }

    public void close () throws IOException {
	closed = true;
	super.close ();
    }
}
