/*
 * Turns nested maps, collections, arrays, numbers, booleans and other objects (written as their
 * toString text) into JSON text through a recursive StringBuilder writer, and parses one flat
 * object back into a map of text values. readFlat walks the input with a one-element position
 * array that skip, peek, expect and readString all advance in step. Quoted values are unescaped,
 * bare values are kept as their raw text, and the bare word null becomes a Java null. Nested
 * objects or arrays and a missing colon or comma raise IllegalArgumentException, and LinkedHashMap
 * keeps key order in both directions.
 */
package server;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small JSON writer for maps, lists, strings, numbers and booleans, and a reader for the flat
 * objects of strings, numbers and booleans that the app posts.
 */
final class Json
{
    private Json()
    {
    }

    static Map<String, Object> obj(Object... keysAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String write(Object value)
    {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value)
    {
        if (value == null)
        {
            sb.append("null");
        }
        else if (value instanceof Map)
        {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                if (!first)
                {
                    sb.append(',');
                }
                first = false;
                writeString(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
            }
            sb.append('}');
        }
        else if (value instanceof Collection || value instanceof Object[])
        {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            sb.append('[');
            boolean first = true;
            for (Object item : items)
            {
                if (!first)
                {
                    sb.append(',');
                }
                first = false;
                write(sb, item);
            }
            sb.append(']');
        }
        else if (value instanceof Number || value instanceof Boolean)
        {
            sb.append(value);
        }
        else
        {
            writeString(sb, value.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s)
    {
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * Reads a flat JSON object into text values. Throws IllegalArgumentException on anything else.
     */
    static Map<String, String> readFlat(String json)
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (peek(json, pos) == '}')
        {
            pos[0]++;
            return map;
        }
        while (true)
        {
            String key = readString(json, pos);
            expect(json, pos, ':');
            String value;
            if (peek(json, pos) == '"')
            {
                value = readString(json, pos);
            }
            else
            {
                int start = pos[0];
                while (pos[0] < json.length() && ",} \t\r\n".indexOf(json.charAt(pos[0])) < 0)
                {
                    pos[0]++;
                }
                value = json.substring(start, pos[0]);
                if (value.isEmpty() || value.startsWith("{") || value.startsWith("["))
                {
                    throw new IllegalArgumentException("Not a flat JSON object");
                }
                value = "null".equals(value) ? null : value;
            }
            map.put(key, value);
            char c = peek(json, pos);
            pos[0]++;
            if (c == '}')
            {
                return map;
            }
            if (c != ',')
            {
                throw new IllegalArgumentException("Expected , or } at " + (pos[0] - 1));
            }
        }
    }

    private static int skip(String json, int i)
    {
        while (i < json.length() && Character.isWhitespace(json.charAt(i)))
        {
            i++;
        }
        return i;
    }

    private static char peek(String json, int[] pos)
    {
        pos[0] = skip(json, pos[0]);
        if (pos[0] >= json.length())
        {
            throw new IllegalArgumentException("Unexpected end of JSON");
        }
        return json.charAt(pos[0]);
    }

    private static void expect(String json, int[] pos, char c)
    {
        if (peek(json, pos) != c)
        {
            throw new IllegalArgumentException("Expected " + c + " at " + pos[0]);
        }
        pos[0]++;
    }

    private static String readString(String json, int[] pos)
    {
        expect(json, pos, '"');
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            if (pos[0] >= json.length())
            {
                throw new IllegalArgumentException("Unterminated string");
            }
            char c = json.charAt(pos[0]++);
            if (c == '"')
            {
                return sb.toString();
            }
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            char e = json.charAt(pos[0]++);
            switch (e)
            {
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'u':
                    sb.append((char) Integer.parseInt(json.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                    break;
                default:
                    sb.append(e);
            }
        }
    }
}
