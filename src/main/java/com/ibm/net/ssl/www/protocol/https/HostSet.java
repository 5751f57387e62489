package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;

/**
 * Host patterns with a value each: a name or address, which may begin or end with <code>*</code>.
 */
public class HostSet
{
    private final ArrayList patterns = new ArrayList();
    private final ArrayList values = new ArrayList();

    public void add(String pattern, Object value) throws HostFormatException
    {
        int star = pattern.indexOf('*', 1);
        if (pattern.length() == 0 || (star != -1 && star != pattern.length() - 1))
            throw new HostFormatException(pattern);
        patterns.add(pattern);
        values.add(value);
    }

    /**
     * @return the value of the first pattern that matches <code>host</code>, or <code>null</code>
     */
    public Object lookup(String host)
    {
        for (int i = 0; i < patterns.size(); i++) {
            String p = (String) patterns.get(i);
            if (p.startsWith("*") ? host.endsWith(p.substring(1))
                : p.endsWith("*") ? host.startsWith(p.substring(0, p.length() - 1))
                : host.equals(p))
                return values.get(i);
        }
        return null;
    }
}
