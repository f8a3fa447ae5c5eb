// Stand-in for the platform library's sel.CAny (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TypeException;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.math.BigDecimal;

/** A value of the expression language: a scalar, a map, an array or a Java object. */
public class CAny implements Any, Serializable
{
    private static final long serialVersionUID = 1L;

    static final CAny NULL = new CAny(TYPE_NULL, null);
    static final CAny UNDEFINED = new CAny(TYPE_UNDEFINED, null);

    private final int type;
    private final Object value;

    private CAny(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public static CAny create(CAnyMap map)
    {
        return new CAny(TYPE_MAP, map);
    }

    public static CAny create(CAnyArray array)
    {
        return new CAny(TYPE_ARRAY, array);
    }

    public static CAny create(double d)
    {
        return new CAny(TYPE_DOUBLE, d);
    }

    public static CAny createString(String s)
    {
        return s == null ? NULL : new CAny(TYPE_STRING, s);
    }

    static CAny bool(boolean b)
    {
        return new CAny(TYPE_BOOLEAN, b);
    }

    static CAny int32(int i)
    {
        return new CAny(TYPE_INT32, i);
    }

    static CAny int64(long l)
    {
        return new CAny(TYPE_INT64, l);
    }

    static CAny decimal(SelBigDecimal d)
    {
        return new CAny(TYPE_BIGDECIMAL, d);
    }

    static CAny map(AnyMap m)
    {
        return new CAny(TYPE_MAP, m);
    }

    static CAny array(AnyArray a)
    {
        return new CAny(TYPE_ARRAY, a);
    }

    static CAny object(Object o)
    {
        return o == null ? NULL : new CAny(TYPE_OBJECT, o);
    }

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public boolean isNull()
    {
        return type == TYPE_NULL;
    }

    @Override
    public boolean isUndefined()
    {
        return type == TYPE_UNDEFINED;
    }

    @Override
    public boolean isPrimative()
    {
        return type != TYPE_MAP && type != TYPE_ARRAY && type != TYPE_OBJECT;
    }

    private TypeException wrongType(String wanted)
    {
        return new TypeException("not" + wanted);
    }

    private boolean isNumber()
    {
        return type == TYPE_INT32 || type == TYPE_INT64 || type == TYPE_FLOAT || type == TYPE_DOUBLE || type == TYPE_BIGDECIMAL;
    }

    private Number number()
    {
        return type == TYPE_BIGDECIMAL ? ((SelBigDecimal) value).getBigDecimal() : (Number) value;
    }

    @Override
    public String getString() throws TypeException
    {
        if (type != TYPE_STRING)
            throw wrongType("String");
        return (String) value;
    }

    @Override
    public boolean getBoolean() throws TypeException
    {
        if (type != TYPE_BOOLEAN)
            throw wrongType("Boolean");
        return (Boolean) value;
    }

    @Override
    public int getInt32() throws TypeException
    {
        if (!isNumber())
            throw wrongType("Int32");
        return number().intValue();
    }

    @Override
    public long getInt64() throws TypeException
    {
        if (!isNumber())
            throw wrongType("Int64");
        return number().longValue();
    }

    @Override
    public float getFloat() throws TypeException
    {
        if (!isNumber())
            throw wrongType("Float");
        return number().floatValue();
    }

    @Override
    public double getDouble() throws TypeException
    {
        if (!isNumber())
            throw wrongType("Double");
        return number().doubleValue();
    }

    @Override
    public SelBigDecimal getBigDecimal() throws TypeException
    {
        if (type == TYPE_BIGDECIMAL)
            return (SelBigDecimal) value;
        if (type == TYPE_INT32 || type == TYPE_INT64)
            return new SelBigDecimal(BigDecimal.valueOf(number().longValue()));
        if (type == TYPE_FLOAT || type == TYPE_DOUBLE)
            return new SelBigDecimal(BigDecimal.valueOf(number().doubleValue()));
        if (type == TYPE_STRING) {
            try {
                return new SelBigDecimal(new BigDecimal(((String) value).trim()));
            } catch (NumberFormatException e) {
                // falls through
            }
        }
        throw wrongType("Decimal");
    }

    @Override
    public Object getObject() throws TypeException
    {
        if (type != TYPE_OBJECT)
            throw wrongType("Object");
        return value;
    }

    @Override
    public String getClassName()
    {
        if (type == TYPE_OBJECT)
            return value.getClass().getName();
        return getTypeAsString();
    }

    @Override
    public AnyMap getMap() throws TypeException
    {
        if (type != TYPE_MAP)
            throw wrongType("Map");
        return (AnyMap) value;
    }

    @Override
    public AnyArray getArray() throws TypeException
    {
        if (type != TYPE_ARRAY)
            throw wrongType("Array");
        return (AnyArray) value;
    }

    @Override
    public Any convertPersistable()
    {
        try {
            return Attribute.createFromObject(this);
        } catch (NotSerializableException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toJSON() throws NoJSONMappingException
    {
        return Values.json(this);
    }

    @Override
    public void close()
    {
        // nothing to release
    }

    @Override
    public String toString()
    {
        switch (type) {
        case TYPE_NULL: return "null";
        case TYPE_UNDEFINED: return "undefined";
        case TYPE_FLOAT:
        case TYPE_DOUBLE: return Values.number(((Number) value).doubleValue());
        case TYPE_MAP:
        case TYPE_ARRAY: return Values.json(this);
        default: return String.valueOf(value);
        }
    }
}
