/*
 * Loads a bundled text resource of message lines once and formats them by index. getInstance
 * lazily calls load, which reads "/zc-en-US.txt" from the class path and splits it with parseLines
 * into its non-blank lines, kept in order. format replaces "%N" with args[N] and treats a
 * backslash as escaping the next character.
 */
package com.ixrilia.strings;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStrings {
    private static String resourcePath;
    private static String defaultLocale;
    private static ResourceStrings instance = null;
    private String[] lines;
    
    private ResourceStrings(String[] lines)
    {
        this.lines = lines;
    }
    
    /**
     * Returns null for an index outside the line array. With the line "Got %0 of %1\%" and args
     * {"3","5"}, it returns "Got 3 of 5%". A '%' not followed by digits is copied literally. A
     * placeholder throws ArrayIndexOutOfBoundsException when args is null or the number is beyond
     * args, and a backslash at the end of a line makes charAt throw.
     */
    public final String format(int index, Object args[])
    {
        if (index >= 0 && index < lines.length)
        {
            String unformatted = lines[index];
            if (unformatted == null)
                return null;
            StringBuffer formatted = new StringBuffer();
            for (int i = 0; i < unformatted.length(); i++)
            {
                char c = unformatted.charAt(i);
                if (c == '\\') {
                    i++;
                    formatted.append(unformatted.charAt(i));
                } else if (c == '%') {
                    // Consumes every digit after '%' and advances i past them, so "%12" refers to
                    // args[12].
                    StringBuffer number = new StringBuffer();
                    for (int j = i + 1; j < unformatted.length(); j++)
                    {
                        char d = unformatted.charAt(j);
                        if (Character.isDigit(d))
                        {
                            number.append(d);
                            i++;
                        }
                        else
                            break;
                    }
                    if (number.length() == 0) {
                        formatted.append(c);
                        continue;
                    }
                    int offset = Integer.parseInt(number.toString());
                    if (args == null) {
                        throw new ArrayIndexOutOfBoundsException();
                    } else
                    {
                        formatted.append(args[offset]);
                    }
                } else
                {
                    formatted.append(c);
                }
            }
            return formatted.toString();
        }
        return null;
    }

    public final String getString(int index) 
    {
        return format(index, null);
    }

    public static ResourceStrings getInstance() 
    {
        if (instance == null)
            instance = load();
        return instance;
    }

    /**
     * Any I/O failure, including a missing resource, becomes an unchecked RuntimeException without
     * the original cause.
     */
    private static ResourceStrings load() 
    {
        try {
            String[] lines = parseLines(
            		readResource(("/zc-" + "en-US" + ".txt").replace('_', '-'), null), 
                    0, 0);
            return new ResourceStrings(lines);
        }
        catch (IOException exception)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Recursive: each call measures one line up to '\n' and raises count only for non-empty text,
     * then recurses past the newline. At the end of input an array of the final count is
     * allocated, and each call fills its slot on the way back, so lines keep their order. For
     * "a\n\nb", the calls see "a", "" and "b", allocate two slots, and fill [1]="b" then [0]="a".
     * Blank lines get no index, and the call depth grows by one per line.
     */
    private static final String[] parseLines(String s, int offset, int count) 
    {
        if (offset >= s.length())
        {
            return new String[count];
        }
        int lineLength = 0;
        char c = '\0';
        while (offset + lineLength < s.length()) 
        {
            char ch = s.charAt(offset + lineLength);
            if (ch == '\n')
                break;
            lineLength++;
            // c ends up holding the line's last character, which is used below to drop a carriage
            // return.
            c = ch;
        }

        // a trailing '\r' is not part of the line's text
        int textLength = lineLength;
        if (c == '\r')
            textLength--;
        if (textLength > 0)
            count++;
        String[] lines = parseLines(s, offset + lineLength + 1, count);
        if (textLength > 0) 
        {
            count--;
            // Interned, so identical lines share one String instance.
            lines[count] = s.substring(offset, offset + textLength).intern();
        }
        return lines;
    }

    /**
     * Opens a resource relative to the class path, reads it fully and closes it; a missing
     * resource raises IOException.
     */
    private static String readResource(String s, String charset) 
    throws IOException 
    {
        InputStream in = ResourceStrings.class.getResourceAsStream(s);
        if (in == null)
            throw new IOException();
        String content = readStream(in, charset);
        try 
        {
            in.close();
        }
        catch (IOException ex){;}
        return content;
    }

    private static String readStream(InputStream in, String charset) 
    throws IOException 
    {
        int actualSize = 0;
        byte out[] = new byte[1024];
        int b;
        // Reading stops at end of stream and also at the first zero byte, because read returns 0
        // for it. The buffer grows by 512 bytes each time it fills, starting from 1024.
        while ((b = in.read()) > 0) 
        {
            if (actualSize >= out.length) 
            {
                byte bigger[] = new byte[out.length + 512];
                System.arraycopy(out, 0, bigger, 0, out.length);
                out = bigger;
            }
            out[actualSize++] = (byte)b;
        }
        in.close();
        // A null charset decodes with the platform default.
        if (charset == null)
            return new String(out, 0, actualSize);
        else{
            return new String(out, 0, actualSize, charset);
        }
    }
}
