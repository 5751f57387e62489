/*
 * Reads one system property inside a privileged action and returns its value or null.
 * HttpsConnection.getProtocols splits the value into protocol names and passes them to
 * setEnabledProtocols on the SSL socket.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProtocolsPropertyAction implements PrivilegedAction
{
  private final HttpsConnection owner;

  ProtocolsPropertyAction(HttpsConnection owner) 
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
                // The key value depends on the index modulo 5, and XOR restores the input when
                // applied twice.
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?90:(i%5==1?107:(i%5==2?47:(i%5==3?23:26)))));
                if(j<=1)
                    break;
            }
            return new String(charArray);
    }
}
