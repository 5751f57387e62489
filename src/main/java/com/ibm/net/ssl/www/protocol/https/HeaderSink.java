package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.AuthRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * The lines of a request or response head: the request or status line (no name), then the headers in order.
 */
public class HeaderSink implements AuthRequest
{
    ArrayList names = new ArrayList();      // null for the request or status line
    ArrayList values = new ArrayList();

    /**
     * Reads the status line and headers from <code>in</code> up to the blank line, and no further.
     */
    public void readFrom(InputStream in) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r')
                continue;
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            if (line.length() == 0)
                return;
            String text = line.toString();
            line.setLength(0);
            int colon = text.indexOf(':');
            if (names.size() > 0 && (text.charAt(0) == ' ' || text.charAt(0) == '\t'))
                values.set(values.size() - 1, values.get(values.size() - 1) + " " + text.trim());
            else if (names.size() == 0 || colon <= 0)
                add(null, text);
            else
                add(text.substring(0, colon).trim(), text.substring(colon + 1).trim());
        }
    }

    /**
     * Writes the lines and the blank line that ends them.
     */
    public void writeTo(PrintStream out)
    {
        for (int i = 0; i < names.size(); i++)
            out.print(getLine(i) + "\r\n");
        out.print("\r\n");
    }

    /**
     * @return the value of the first header of that name, or <code>null</code>
     */
    public String getHeader(String name)
    {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i) != null && ((String) names.get(i)).equalsIgnoreCase(name))
                return (String) values.get(i);
        }
        return null;
    }

    /**
     * @return the i-th line as it is sent, or <code>null</code>
     */
    public String getLine(int i)
    {
        if (i < 0 || i >= names.size())
            return null;
        return (names.get(i) == null) ? (String) values.get(i) : names.get(i) + ": " + values.get(i);
    }

    public void add(String name, String value)
    {
        names.add(name);
        values.add(value);
    }

    public void addHeader(String name, String value)
    {
        add(name, value);
    }

    /**
     * Replaces the value of the header of that name, or adds it.
     */
    public void setHeader(String name, String value)
    {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i) != null && ((String) names.get(i)).equalsIgnoreCase(name)) {
                values.set(i, value);
                return;
            }
        }
        add(name, value);
    }

    public void discardHeaders()
    {
        names.clear();
        values.clear();
    }
}
