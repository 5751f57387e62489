/*
 * Holds how one response body is treated: kind gets one of the TYPE constants, first from the
 * content type and, failing that, from the file name's suffix, while totalLength and position
 * record the body's bounds. SslHttpConnection.parseResponse calls classify and setBounds on it
 * before wrapping the socket stream.
 */
package com.ibm.net.ssl.www.protocol.http;

public class HttpResponseInfo
{
  public static final int TYPE_NONE = 0;
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_ERROR = 2;
  public static final int TYPE_REDIRECT = 3;
  public static final int TYPE_UNKNOWN = 4;
  public int totalLength = 0;
  public int offset;
  public int position = 0;
  public int count;
  public int kind;
  public String target;
  public boolean consumed = false;


  public HttpResponseInfo(String fileName, String contentType)
  {
    this.target = fileName;
    this.kind = TYPE_UNKNOWN;
    this.totalLength = 0;
    classify(fileName, contentType);
  }

  /**
   * Each later test runs only if the earlier ones fail. The file-name checks run only while kind
   * is still TYPE_UNKNOWN, so a kind set by an earlier call is kept unless the new content type
   * matches.
   */
  public void classify(String fileName, String contentType)
  {
    if (contentType != null) {
      if (contentType.startsWith(decodeString("")))
        this.kind = TYPE_TEXT;
      else if (contentType.startsWith(decodeString("")))
           this.kind = TYPE_REDIRECT;
      else if (contentType.equals(decodeString("")))
           this.kind = TYPE_ERROR;
      else if (contentType.startsWith(decodeString("")))
           this.kind = TYPE_NONE;
    }
    if (this.kind == TYPE_UNKNOWN) {
      // A null fileName throws NullPointerException here, because this point is reached only when
      // the content type left the kind unknown.
      if (fileName.endsWith(decodeString("")) || fileName.endsWith("") || fileName.endsWith(decodeString("")))
      {
        this.kind = TYPE_NONE;
      }
      else if (fileName.endsWith(decodeString("")))
      {
        this.kind = TYPE_ERROR;
      }
      else if ((fileName.endsWith(decodeString(""))) || (fileName.endsWith(decodeString(""))) || (fileName.endsWith(decodeString(""))) || (fileName.endsWith(decodeString(""))) || (fileName.endsWith(decodeString(""))))
      {
        this.kind = TYPE_TEXT;
      }
      else if (fileName.endsWith(decodeString("")))
      {
        this.kind = TYPE_REDIRECT;
      }
    }
  }

  /**
   * totalLength keeps the first nonzero length, while position takes the offset on every call;
   * e.g. setBounds(0, 500) then setBounds(10, 800) leaves totalLength 500 and position 10.
   */
  public void setBounds(int offset, int length)
  {
    if (this.totalLength == 0) this.totalLength = length;
    this.position = offset;
  }

  /**
   * Synchronized so only the first caller gets false; every later call gets true.
   */
  public synchronized boolean tryConsume() {
    if (! consumed) {
      consumed = true;
      return false;
    } else {
      return true;
    }
  }

  // XOR-decodes a string constant with a five-character key.
  private static String decodeString(String encoded) {
    char[] encodedchars = encoded.toCharArray();
    int j = 0;
    while (j < encodedchars.length) {
      char c = encodedchars[j];
      // The index modulo five picks the key character, and applying the method twice returns the
      // input.
      switch (j % 5) {
      case 0:
        c = (char)(c ^ 0x7);
        break;
      case 1:
        c = (char)(c ^ 'C');
        break;
      case 2:
        c = (char)(c ^ 't');
        break;
      case 3:
        c = (char)(c ^ 0x9);
        break;
      default:
        c = (char)(c ^ '{');
        break;
      }
      encodedchars[j] = c;
      j++;
    }
    return new String(encodedchars); }
}
