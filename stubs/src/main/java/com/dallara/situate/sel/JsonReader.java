// Stand-in for the platform library's JSON reader of sel (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;

import java.math.BigDecimal;

/** Reads JSON text into CAnyMap / CAnyArray / CAny values; each map remembers the line of its '{'. */
final class JsonReader
{
    static final class Failure extends Exception
    {
        private static final long serialVersionUID = 1L;

        final int line;

        Failure(String message, int line)
        {
            super(message);
            this.line = line;
        }
    }

    private final String text;
    private int pos;
    private int line = 1;

    JsonReader(String text)
    {
        this.text = text;
    }

    Any read() throws Failure
    {
        Any v = value();
        skip();
        if (pos < text.length())
            throw fail("Unexpected text after the JSON value");
        return v;
    }

    private Failure fail(String message)
    {
        return new Failure(message, line);
    }

    private void skip()
    {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '\n')
                line++;
            else if (c != ' ' && c != '\t' && c != '\r')
                return;
            pos++;
        }
    }

    private char peek() throws Failure
    {
        skip();
        if (pos >= text.length())
            throw fail("Unexpected end of JSON text");
        return text.charAt(pos);
    }

    private void expect(char c) throws Failure
    {
        if (peek() != c)
            throw fail("Expected '" + c + "' but found '" + text.charAt(pos) + "'");
        pos++;
    }

    private Any value() throws Failure
    {
        char c = peek();
        switch (c) {
        case '{':
            return CAny.create(object());
        case '[':
            return CAny.create(array());
        case '"':
            return CAny.createString(string());
        case 't':
            word("true");
            return CAny.bool(true);
        case 'f':
            word("false");
            return CAny.bool(false);
        case 'n':
            word("null");
            return CAny.NULL;
        default:
            if (c == '-' || (c >= '0' && c <= '9'))
                return number();
            throw fail("Unexpected character '" + c + "'");
        }
    }

    private void word(String w) throws Failure
    {
        if (!text.startsWith(w, pos))
            throw fail("Expected " + w);
        pos += w.length();
    }

    private CAnyMap object() throws Failure
    {
        CAnyMap m = new CAnyMap(line);
        expect('{');
        if (peek() == '}') {
            pos++;
            return m;
        }
        while (true) {
            if (peek() != '"')
                throw fail("Expected a member name");
            String name = string();
            expect(':');
            m.setAttribute(name, value());
            char c = peek();
            pos++;
            if (c == '}')
                return m;
            if (c != ',')
                throw fail("Expected ',' or '}' but found '" + c + "'");
        }
    }

    private CAnyArray array() throws Failure
    {
        CAnyArray a = new CAnyArray();
        expect('[');
        if (peek() == ']') {
            pos++;
            return a;
        }
        while (true) {
            a.add(value());
            char c = peek();
            pos++;
            if (c == ']')
                return a;
            if (c != ',')
                throw fail("Expected ',' or ']' but found '" + c + "'");
        }
    }

    private String string() throws Failure
    {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (pos >= text.length())
                throw fail("Unterminated string");
            char c = text.charAt(pos++);
            if (c == '"')
                return b.toString();
            if (c == '\n')
                throw fail("Line break in string");
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (pos >= text.length())
                throw fail("Unterminated string");
            char e = text.charAt(pos++);
            switch (e) {
            case '"': b.append('"'); break;
            case '\\': b.append('\\'); break;
            case '/': b.append('/'); break;
            case 'b': b.append('\b'); break;
            case 'f': b.append('\f'); break;
            case 'n': b.append('\n'); break;
            case 'r': b.append('\r'); break;
            case 't': b.append('\t'); break;
            case 'u':
                if (pos + 4 > text.length())
                    throw fail("Bad \\u escape");
                try {
                    b.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                } catch (NumberFormatException x) {
                    throw fail("Bad \\u escape");
                }
                pos += 4;
                break;
            default:
                throw fail("Bad escape \\" + e);
            }
        }
    }

    private Any number() throws Failure
    {
        int start = pos;
        if (text.charAt(pos) == '-')
            pos++;
        boolean decimal = false;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c >= '0' && c <= '9')
                pos++;
            else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                decimal = true;
                pos++;
            } else
                break;
        }
        String n = text.substring(start, pos);
        try {
            if (decimal)
                return CAny.create(Double.parseDouble(n));
            BigDecimal d = new BigDecimal(n);
            if (d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && d.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0)
                return CAny.int32(d.intValue());
            if (d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 && d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0)
                return CAny.int64(d.longValue());
            return CAny.create(d.doubleValue());
        } catch (NumberFormatException e) {
            throw fail("Bad number " + n);
        }
    }
}
