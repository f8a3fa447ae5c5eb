// Stand-in for the platform library's dynamic value (com.dallara.situate is not in the repository).
package com.dallara.situate;

/** A value of the expression language. Type codes: 1 null, 2 boolean, 3 int32, 4 int64, 5 float, 6 double, 7 string, 8 Java object, 10 undefined, '{' map, '[' array, 30000 big decimal. */
public interface Any
{
    int TYPE_NULL = 1;
    int TYPE_BOOLEAN = 2;
    int TYPE_INT32 = 3;
    int TYPE_INT64 = 4;
    int TYPE_FLOAT = 5;
    int TYPE_DOUBLE = 6;
    int TYPE_STRING = 7;
    int TYPE_OBJECT = 8;
    int TYPE_UNDEFINED = 10;
    int TYPE_MAP = '{';
    int TYPE_ARRAY = '[';
    int TYPE_BIGDECIMAL = 30000;

    int getType();

    default String getTypeAsString()
    {
        switch (getType()) {
            case TYPE_NULL: return "null";
            case TYPE_BOOLEAN: return "boolean";
            case TYPE_INT32: return "int32";
            case TYPE_INT64: return "int64";
            case TYPE_FLOAT: return "float";
            case TYPE_DOUBLE: return "double";
            case TYPE_STRING: return "string";
            case TYPE_OBJECT: return "object";
            case TYPE_UNDEFINED: return "undefined";
            case TYPE_MAP: return "map";
            case TYPE_ARRAY: return "array";
            case TYPE_BIGDECIMAL: return "bigdecimal";
            default: return "unknown";
        }
    }

    boolean isNull();

    boolean isUndefined();

    boolean isPrimative();

    String getString() throws TypeException;

    boolean getBoolean() throws TypeException;

    int getInt32() throws TypeException;

    long getInt64() throws TypeException;

    float getFloat() throws TypeException;

    double getDouble() throws TypeException;

    com.dallara.situate.sel.SelBigDecimal getBigDecimal() throws TypeException;

    Object getObject() throws TypeException;

    String getClassName();

    AnyMap getMap() throws TypeException;

    AnyArray getArray() throws TypeException;

    Any convertPersistable();

    String toJSON() throws NoJSONMappingException;

    void close();
}
