/*
 * Returns one system property, read inside a privileged action, or null when it is unset.
 * HttpsConnection.getSystemProxyHost uses it as the tunnel proxy host when no explicit one was
 * given, and it treats an empty value as null.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.SslHttpConnection;
import java.security.PrivilegedAction;

public class ProxyHostPropertyAction implements PrivilegedAction
{
  private final SslHttpConnection owner;

  public ProxyHostPropertyAction(SslHttpConnection owner) 
  {
    this.owner = owner;
  }

  public Object run() 
  {
    return System.getProperties().getProperty(decodeString(""));
  }

    // Reverses the XOR scrambling of a constant string.
    private static String decodeString(String str)
    {
        char[] charArray = str.toCharArray();
            int i=0,j=charArray.length;
            
            for (; i < j ; ++i)
            {
                // Each character is XORed with one of five key values, picked by its index modulo
                // 5.
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?55:(i%5==1?50:(i%5==2?17:(i%5==3?73:6)))));
                if(j<=1)
                    break;
            }
            return new String(charArray);
    }
}
