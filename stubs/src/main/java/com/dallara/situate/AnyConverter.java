// Stand-in for the platform library's AnyConverter (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;

/** Conversions of Any values; fieldName names the value in error messages. */
public class AnyConverter
{
    /** A Date from a Date object, milliseconds since the epoch, or an ISO-8601 string with offset. */
    public static Date convertToDate(Any a, String fieldName) throws DataConversionException
    {
        if (a == null || a.isNull() || a.isUndefined())
            throw new DataConversionException(fieldName + ": no value to convert to a date");
        try {
            switch (a.getType()) {
                case Any.TYPE_INT32:
                case Any.TYPE_INT64:
                    return new Date(a.getInt64());
                case Any.TYPE_STRING:
                    return JSONUtils.parse(a.getString());
                case Any.TYPE_OBJECT:
                    if (a.getObject() instanceof Date)
                        return (Date) a.getObject();
                    break;
                default:
                    break;
            }
        } catch (TypeException | ParseException e) {
            throw new DataConversionException(fieldName + ": cannot convert to a date: " + e.getMessage(), e);
        }
        throw new DataConversionException(fieldName + ": a " + a.getTypeAsString() + " cannot be converted to a date");
    }

    /** An int from a whole number or a string holding one. */
    public static int convertToInt(Any a, String fieldName) throws DataConversionException
    {
        if (a == null || a.isNull() || a.isUndefined())
            throw new DataConversionException(fieldName + ": no value to convert to an integer");
        try {
            switch (a.getType()) {
                case Any.TYPE_INT32:
                    return a.getInt32();
                case Any.TYPE_INT64:
                    return Math.toIntExact(a.getInt64());
                case Any.TYPE_FLOAT:
                case Any.TYPE_DOUBLE:
                    double d = a.getDouble();
                    if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE)
                        return (int) d;
                    break;
                case Any.TYPE_STRING:
                    return Integer.parseInt(a.getString().trim());
                default:
                    break;
            }
        } catch (TypeException | ArithmeticException | NumberFormatException e) {
            throw new DataConversionException(fieldName + ": cannot convert to an integer: " + e.getMessage(), e);
        }
        throw new DataConversionException(fieldName + ": a " + a.getTypeAsString() + " cannot be converted to an integer");
    }

    /** The whole stream as UTF-8 text. */
    public static String readFully(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
