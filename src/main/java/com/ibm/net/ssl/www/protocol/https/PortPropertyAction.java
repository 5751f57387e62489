/*
 * Sets a port from system properties inside a privileged action and writes it into a one-element
 * array that the caller supplies. The array is needed because run returns a single object, and run
 * itself returns null. HttpsConnection.getSystemProxyPort reads the array and maps negative values
 * to the superclass default.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.SslHttpConnection;
import java.security.PrivilegedAction;

public class PortPropertyAction implements PrivilegedAction
{
  private final int[] portHolder;
  private final SslHttpConnection owner;

  public PortPropertyAction(SslHttpConnection owner,int[] portHolder) 
  {
    this.owner = owner;
    this.portHolder = portHolder;
  }

  public Object run() 
  {
        // When the property is absent the array is left untouched, so the caller's preset value
        // survives. When it is present but not a valid integer, Integer.getInteger returns the
        // default 80.
        if (System.getProperties().getProperty(decodeString("")) != null)
            portHolder[0] = Integer.getInteger(decodeString(""),80).intValue();
        return null;
  }

    // Reverses the XOR scrambling of a constant string.
    private static String decodeString(String str)
    {
        char[] charArray = str.toCharArray();
            int i=0,j=charArray.length;
            
            for (; i < j ; ++i)
            {
                // Each character is XORed with a key value chosen by its index modulo 5.
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?85:(i%5==1?4:(i%5==2?55:(i%5==3?69:83)))));
                if(j<=1)
                    break;
            }
            return new String(charArray);
    }
}
