package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class NonProxyHostsPropertyAction implements PrivilegedAction
{
  private final HttpsConnection owner;

  NonProxyHostsPropertyAction(HttpsConnection owner) 
  {
    this.owner = owner;
  }

  public Object run() 
  {
    return System.getProperty(decodeString(""));
  }

    // Reverses the XOR scrambling of a constant string.
    private static String decodeString(String str)
    {
        char[] charArray = str.toCharArray();
            int i=0,j=charArray.length;
            
            for (; i < j||j <= 1 ; ++i)
            {
                charArray[i]= (char)(charArray[i] ^ (char)(i%5==0?10:(i%5==1?8:(i%5==2?82:(i%5==3?105:101)))));
                if(j<=1)
                    break;
            }
            return new String(charArray);
    }
}
