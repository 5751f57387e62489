/*
 * Wraps a response body read from a connection that may be reused. Closing it skips any unread
 * bytes that are already available, so the next response starts at the right place, and then hands
 * the connection back through release; if the rest of the body is not available without blocking,
 * it closes the socket instead. fillBuffer can pull the rest of the body into memory, after which
 * close does not call release.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KeepAliveInputStream extends BoundedInputStream implements ConnectionAware
{
  SslHttpConnection owner;
  boolean buffered;

  public KeepAliveInputStream(InputStream is, HttpResponseInfo info, SslHttpConnection owner)
  {
    super(is, info);

    this.owner = owner;
  }

  public void close()
    throws IOException
  {
    if (this.closed) return;
    try
    {
      if (this.length > this.position)
      {
        long skipped = 0L;

        // Trace: with 10 bytes left, skip returns 4 and then 6, so remaining goes from 10 to 6,
        // and the loop stops once one skip covers the current remainder.
        long remaining = this.length - this.position;
        if (remaining <= available()) {
          while (skipped < remaining) {
            remaining -= skipped;
            skipped = skip(remaining);
          }
        }
        else {
          // closeSocket clears the owner's keep-alive flag, so the release below closes the socket
          // instead of caching it.
          this.owner.closeSocket();
        }
      }
      if ((!this.closed) && (!this.buffered))
        this.owner.release();
    }
    finally
    {
      // Runs even when skipping throws, so in every case the info entry is released and the stream
      // is marked closed.
      CacheRegistry.instance.release(this.info);
      this.in = null;
      this.owner = null;
      this.closed = true;
    }
  }

  public boolean markSupported() { return false; }

  public void mark(int readlimit) {
  }

  public void reset() throws IOException {
    throw new IOException(decodeString(""));
  }

  /**
   * Reads the body into memory only when every remaining byte is already available. It returns
   * false when the stream is closed, nothing is left, not enough bytes are available, or the read
   * fails.
   */
  public synchronized boolean fillBuffer()
  {
    try
    {
      if (this.closed) return false;
      if (this.position >= this.length) return false;

      if (this.in.available() < this.length - this.position) return false;

      byte[] buffer = new byte[this.length - this.position];
      DataInputStream dis = new DataInputStream(this.in);
      dis.readFully(buffer);
      this.in = new ByteArrayInputStream(buffer);
      this.buffered = true;

      return true;
    }
    catch (IOException ioe) {
      return false;
    }
  }

  // XOR-decodes a string constant with a five-character key.
  private static String decodeString(String encoded)
  {
    char[] encodedchars = encoded.toCharArray();
    int j = 0;
    while (j < encodedchars.length) {
      char c = encodedchars[j];
      switch (j % 5) {
      case 0:
        c = (char)(c ^ 'n');
        break;
      case 1:
        c = (char)(c ^ 'q');
        break;
      case 2:
        c = (char)(c ^ 'l');
        break;
      case 3:
        c = (char)(c ^ 'W');
        break;
      default:
        c = (char)(c ^ ')');
        break;
      }
      encodedchars[j] = c;
      j++;
    }
    return new String(encodedchars); }
}
