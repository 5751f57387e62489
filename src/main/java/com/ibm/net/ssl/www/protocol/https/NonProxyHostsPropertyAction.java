/*
 * Reads one system property inside a privileged action and returns its value, or null when it is
 * unset. HttpsConnection.getNonProxyHostSet splits the result into lower-cased hosts that bypass
 * the tunnelling proxy. The constructor takes any SslHttpConnection.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.SslHttpConnection;
import java.security.PrivilegedAction;

public class NonProxyHostsPropertyAction implements PrivilegedAction
{
  private final SslHttpConnection owner;

  public NonProxyHostsPropertyAction(SslHttpConnection owner) 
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
                // The key value cycles through five numbers, picked by the index modulo 5, and XOR
                // makes the routine its own inverse.
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?10:(i%5==1?8:(i%5==2?82:(i%5==3?105:101)))));
                if(j<=1)
                    break;
            }
            return new String(charArray);
    }
}
