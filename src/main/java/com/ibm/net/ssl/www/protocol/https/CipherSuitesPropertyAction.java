/*
 * Looks up one system property inside a privileged action and returns its value, or null when it
 * is unset. HttpsConnection.getCipherSuites splits that value into the suite names it enables on
 * the SSL socket.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class CipherSuitesPropertyAction implements PrivilegedAction
{
  private final HttpsConnection owner;

  CipherSuitesPropertyAction(HttpsConnection owner) 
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
                // The key value depends on the index modulo 5, and XOR undoes itself, so one
                // routine both scrambles and restores a string.
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?72:(i%5==1?103:(i%5==2?32:(i%5==3?56:122)))));
                if(j<=1)
                    break;
            }
            return new String(charArray);
    }
}
