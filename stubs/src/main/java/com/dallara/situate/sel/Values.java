// Stand-in for the platform library's value formatting (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyMap;
import com.dallara.situate.TypeException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** JSON text and JavaScript-style string forms of values. */
final class Values
{
    private Values()
    {
    }

    static String number(double d)
    {
        if (Double.isNaN(d))
            return "NaN";
        if (Double.isInfinite(d))
            return d > 0 ? "Infinity" : "-Infinity";
        if (d == Math.rint(d) && Math.abs(d) < 1e21)
            return Long.toString((long) d);
        String s = Double.toString(d);
        int e = s.indexOf('E');
        if (e >= 0) {
            String mant = s.substring(0, e);
            if (mant.endsWith(".0"))
                mant = mant.substring(0, mant.length() - 2);
            String exp = s.substring(e + 1);
            s = mant + "e" + (exp.startsWith("-") ? exp : "+" + exp);
        }
        return s;
    }

    static String isoDate(Date d)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String quote(String s)
    {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': b.append("\\\""); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            case '\b': b.append("\\b"); break;
            case '\f': b.append("\\f"); break;
            default:
                if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** JSON text of any value; Java objects become their quoted toString, dates ISO-8601 strings. */
    static String json(Any a)
    {
        StringBuilder b = new StringBuilder();
        json(a, b);
        return b.toString();
    }

    static void json(Any a, StringBuilder b)
    {
        if (a == null) {
            b.append("null");
            return;
        }
        try {
            switch (a.getType()) {
            case Any.TYPE_NULL:
            case Any.TYPE_UNDEFINED:
                b.append("null");
                return;
            case Any.TYPE_BOOLEAN:
                b.append(a.getBoolean());
                return;
            case Any.TYPE_INT32:
                b.append(a.getInt32());
                return;
            case Any.TYPE_INT64:
                b.append(a.getInt64());
                return;
            case Any.TYPE_FLOAT:
            case Any.TYPE_DOUBLE: {
                double d = a.getDouble();
                b.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : number(d));
                return;
            }
            case Any.TYPE_BIGDECIMAL:
                b.append(a.getBigDecimal().getBigDecimal().toPlainString());
                return;
            case Any.TYPE_STRING:
                b.append(quote(a.getString()));
                return;
            case Any.TYPE_MAP:
                json(a.getMap(), b);
                return;
            case Any.TYPE_ARRAY:
                json(a.getArray(), b);
                return;
            default:
                Object o = a.getObject();
                if (o instanceof Date)
                    b.append(quote(isoDate((Date) o)));
                else if (o == null)
                    b.append("null");
                else
                    b.append(quote(o.toString()));
            }
        } catch (TypeException e) {
            b.append(quote(a.toString()));
        }
    }

    static void json(AnyMap m, StringBuilder b)
    {
        b.append('{');
        boolean first = true;
        for (String n : m.getAttributeNames()) {
            if (!first)
                b.append(',');
            first = false;
            b.append(quote(n)).append(':');
            json(m.getAttribute(n), b);
        }
        b.append('}');
    }

    static void json(AnyArray a, StringBuilder b)
    {
        b.append('[');
        for (int i = 0; i < a.size(); i++) {
            if (i > 0)
                b.append(',');
            json(a.get(i), b);
        }
        b.append(']');
    }
}
