// Stand-in for the platform library's Attribute (com.dallara.situate is not in the repository): a persistable Any.
package com.dallara.situate;

import com.dallara.situate.sel.SelBigDecimal;

import java.io.File;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.Date;

/** One value of a known type (see the type codes of Any). */
public class Attribute implements Any, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private int type;
    private Object value;
    private int mtsType;

    public Attribute()
    {
        this(TYPE_NULL, null);
    }

    public Attribute(String s)
    {
        this(s == null ? TYPE_NULL : TYPE_STRING, s);
    }

    public Attribute(int i)
    {
        this(TYPE_INT32, Integer.valueOf(i));
    }

    public Attribute(long l)
    {
        this(TYPE_INT64, Long.valueOf(l));
    }

    public Attribute(double d)
    {
        this(TYPE_DOUBLE, Double.valueOf(d));
    }

    /** A map value; every value in it must be persistable (Java objects among them Serializable). */
    public Attribute(Attributes map) throws NotSerializableException
    {
        this(map == null ? TYPE_NULL : TYPE_MAP, map);
        checkSerializable();
    }

    /** An array value; every value in it must be persistable. */
    public Attribute(AttributeArray array) throws NotSerializableException
    {
        this(array == null ? TYPE_NULL : TYPE_ARRAY, array);
        checkSerializable();
    }

    public Attribute(SelBigDecimal d)
    {
        this(d == null ? TYPE_NULL : TYPE_BIGDECIMAL, d);
    }

    /** The path of the file, as a string. */
    public Attribute(File f)
    {
        this(f == null ? null : f.getPath());
    }

    void checkSerializable() throws NotSerializableException
    {
        if (type == TYPE_MAP)
            ((Attributes) value).checkSerializable();
        else if (type == TYPE_ARRAY)
            for (Any a : (AttributeArray) value)
                ((Attribute) a).checkSerializable();
        else if (value != null && !(value instanceof Serializable))
            throw new NotSerializableException(value.getClass().getName());
    }

    Attribute(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    /** Sets the type tag of a trigger variable value (as MultiTypeString carries it; 13 = time in ms). */
    public void setMtsType(int mtsType)
    {
        this.mtsType = mtsType;
    }

    /**
     * A persistable Attribute for a Java value: null, String, boxed primitives, Date (milliseconds, time tag 13),
     * Any, AnyMap and AnyArray values, or any other Serializable object.
     */
    public static Attribute createFromObject(Object o) throws NotSerializableException
    {
        if (o == null)
            return new Attribute();
        if (o instanceof Attribute)
            return (Attribute) o;
        if (o instanceof Any)
            return fromAny((Any) o);
        if (o instanceof AnyMap)
            return new Attribute(TYPE_MAP, Attributes.fromAnyMap((AnyMap) o));
        if (o instanceof AnyArray)
            return new Attribute(TYPE_ARRAY, AttributeArray.fromAnyArray((AnyArray) o));
        if (o instanceof String)
            return new Attribute((String) o);
        if (o instanceof Integer || o instanceof Short || o instanceof Byte)
            return new Attribute(((Number) o).intValue());
        if (o instanceof Long)
            return new Attribute(((Long) o).longValue());
        if (o instanceof Double)
            return new Attribute(((Double) o).doubleValue());
        if (o instanceof Float)
            return new Attribute(TYPE_FLOAT, o);
        if (o instanceof Boolean)
            return new Attribute(TYPE_BOOLEAN, o);
        if (o instanceof Date) {
            Attribute a = new Attribute(((Date) o).getTime());
            a.setMtsType(13);
            return a;
        }
        if (o instanceof Serializable)
            return new Attribute(TYPE_OBJECT, o);
        throw new NotSerializableException(o.getClass().getName());
    }

    /** An Attribute holding the same value as a. */
    static Attribute fromAny(Any a)
    {
        if (a == null)
            return new Attribute();
        if (a instanceof Attribute)
            return (Attribute) a;
        try {
            switch (a.getType()) {
                case TYPE_NULL:
                    return new Attribute();
                case TYPE_UNDEFINED:
                    return new Attribute(TYPE_UNDEFINED, null);
                case TYPE_BOOLEAN:
                    return new Attribute(TYPE_BOOLEAN, Boolean.valueOf(a.getBoolean()));
                case TYPE_INT32:
                    return new Attribute(a.getInt32());
                case TYPE_INT64:
                    return new Attribute(a.getInt64());
                case TYPE_FLOAT:
                    return new Attribute(TYPE_FLOAT, Float.valueOf(a.getFloat()));
                case TYPE_DOUBLE:
                    return new Attribute(a.getDouble());
                case TYPE_STRING:
                    return new Attribute(a.getString());
                case TYPE_BIGDECIMAL:
                    return new Attribute(a.getBigDecimal());
                case TYPE_MAP:
                    return new Attribute(TYPE_MAP, Attributes.fromAnyMap(a.getMap()));
                case TYPE_ARRAY:
                    return new Attribute(TYPE_ARRAY, AttributeArray.fromAnyArray(a.getArray()));
                default:
                    return new Attribute(TYPE_OBJECT, a.getObject());
            }
        } catch (TypeException e) {
            throw new IllegalArgumentException("Value of type " + a.getTypeAsString() + " cannot be read", e);
        }
    }

    public int getType()
    {
        return type;
    }

    public boolean isNull()
    {
        return type == TYPE_NULL;
    }

    public boolean isUndefined()
    {
        return type == TYPE_UNDEFINED;
    }

    /** Everything except maps, arrays and Java objects. */
    public boolean isPrimative()
    {
        return type != TYPE_MAP && type != TYPE_ARRAY && type != TYPE_OBJECT;
    }

    private TypeException wrongType(String wanted)
    {
        return new TypeException("typeMismatch", new Attribute[] { new Attribute(wanted), new Attribute(getTypeAsString()) });
    }

    private boolean isNumber()
    {
        return type == TYPE_INT32 || type == TYPE_INT64 || type == TYPE_FLOAT || type == TYPE_DOUBLE;
    }

    /** The string; numbers, booleans and big decimals as text; null for a null value. */
    public String getString() throws TypeException
    {
        if (type == TYPE_NULL)
            return null;
        if (type == TYPE_STRING || type == TYPE_BOOLEAN || isNumber())
            return value.toString();
        if (type == TYPE_BIGDECIMAL)
            return ((SelBigDecimal) value).getBigDecimal().toPlainString();
        throw wrongType("string");
    }

    public boolean getBoolean() throws TypeException
    {
        if (type == TYPE_BOOLEAN)
            return ((Boolean) value).booleanValue();
        throw wrongType("boolean");
    }

    public int getInt32() throws TypeException
    {
        if (isNumber())
            return ((Number) value).intValue();
        throw wrongType("int32");
    }

    public long getInt64() throws TypeException
    {
        if (isNumber())
            return ((Number) value).longValue();
        throw wrongType("int64");
    }

    public float getFloat() throws TypeException
    {
        if (isNumber())
            return ((Number) value).floatValue();
        throw wrongType("float");
    }

    public double getDouble() throws TypeException
    {
        if (isNumber())
            return ((Number) value).doubleValue();
        if (type == TYPE_BIGDECIMAL)
            return ((SelBigDecimal) value).getBigDecimal().doubleValue();
        throw wrongType("double");
    }

    public SelBigDecimal getBigDecimal() throws TypeException
    {
        if (type == TYPE_BIGDECIMAL)
            return (SelBigDecimal) value;
        throw wrongType("bigdecimal");
    }

    /** The Java value held (String, boxed number, Boolean, Attributes, AttributeArray, SelBigDecimal or object). */
    public Object getObject() throws TypeException
    {
        return value;
    }

    /** The Java class name of an object value, otherwise the type name. */
    public String getClassName()
    {
        return type == TYPE_OBJECT && value != null ? value.getClass().getName() : getTypeAsString();
    }

    public Attributes getMap() throws TypeException
    {
        if (type == TYPE_MAP)
            return (Attributes) value;
        throw wrongType("map");
    }

    public AttributeArray getArray() throws TypeException
    {
        if (type == TYPE_ARRAY)
            return (AttributeArray) value;
        throw wrongType("array");
    }

    public Any convertPersistable()
    {
        return this;
    }

    public String toJSON() throws NoJSONMappingException
    {
        switch (type) {
            case TYPE_NULL:
            case TYPE_UNDEFINED:
                return "null";
            case TYPE_STRING:
                return JSONUtils.quote((String) value);
            case TYPE_BOOLEAN:
            case TYPE_INT32:
            case TYPE_INT64:
            case TYPE_FLOAT:
            case TYPE_DOUBLE:
                return value.toString();
            case TYPE_BIGDECIMAL:
                return ((SelBigDecimal) value).getBigDecimal().toPlainString();
            case TYPE_MAP:
                return ((Attributes) value).toJSON();
            case TYPE_ARRAY:
                return ((AttributeArray) value).toJSON();
            default:
                return JSONUtils.convertToJSON(0, null, value);
        }
    }

    public void close()
    {
    }

    /** A copy; maps and arrays are copied as well. */
    @Override
    public Attribute clone()
    {
        Attribute a;
        try {
            a = (Attribute) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        if (type == TYPE_MAP)
            a.value = ((Attributes) value).clone();
        else if (type == TYPE_ARRAY)
            a.value = ((AttributeArray) value).clone();
        return a;
    }

    /** The plain value: the string itself, a number's digits, "null"; maps and arrays as JSON. */
    @Override
    public String toString()
    {
        switch (type) {
            case TYPE_NULL:
                return "null";
            case TYPE_UNDEFINED:
                return "undefined";
            case TYPE_BIGDECIMAL:
                return ((SelBigDecimal) value).getBigDecimal().toPlainString();
            case TYPE_MAP:
            case TYPE_ARRAY:
                try {
                    return toJSON();
                } catch (NoJSONMappingException e) {
                    return String.valueOf(value);
                }
            default:
                return String.valueOf(value);
        }
    }
}
