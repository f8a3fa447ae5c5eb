// Stand-in for the platform library's Attributes (com.dallara.situate is not in the repository): a persistable AnyMap.
package com.dallara.situate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Named Attribute values, kept in a java.util.HashMap (names come out in its iteration order). */
public class Attributes implements AnyMap, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private HashMap<String, Attribute> map = new HashMap<String, Attribute>();

    public Attributes()
    {
    }

    /** Attributes holding the same values as m. */
    static Attributes fromAnyMap(AnyMap m)
    {
        if (m == null || m instanceof Attributes)
            return (Attributes) m;
        Attributes a = new Attributes();
        for (String name : m.getAttributeNames())
            a.setAttribute(name, m.getAttribute(name));
        return a;
    }

    void checkSerializable() throws java.io.NotSerializableException
    {
        for (Attribute a : map.values())
            a.checkSerializable();
    }

    /** The value under name, or null when absent. */
    public Attribute getAttribute(String name)
    {
        return map.get(name);
    }

    public void setAttribute(String name, Attribute value)
    {
        map.put(name, value == null ? new Attribute() : value);
    }

    /** Stores value as an Attribute (a copy when it is another kind of Any). */
    public void setAttribute(String name, Any value)
    {
        setAttribute(name, Attribute.fromAny(value));
    }

    public void setAttribute(String name, String value)
    {
        setAttribute(name, new Attribute(value));
    }

    public void setAttribute(String name, int value)
    {
        setAttribute(name, new Attribute(value));
    }

    public void setAttribute(String name, long value)
    {
        setAttribute(name, new Attribute(value));
    }

    public void setAttribute(String name, boolean value)
    {
        setAttribute(name, new Attribute(Any.TYPE_BOOLEAN, Boolean.valueOf(value)));
    }

    public void setAttribute(String name, double value)
    {
        setAttribute(name, new Attribute(value));
    }

    public void setAttribute(String name, float value)
    {
        setAttribute(name, new Attribute(Any.TYPE_FLOAT, Float.valueOf(value)));
    }

    public void setAttribute(String name, byte value)
    {
        setAttribute(name, new Attribute((int) value));
    }

    public String[] getAttributeNames()
    {
        return map.keySet().toArray(new String[map.size()]);
    }

    public int size()
    {
        return map.size();
    }

    public Attributes convertPersistable()
    {
        return this;
    }

    /** Looks up a dotted path of names ("a.b.c") through nested maps; null when a step is missing. */
    public Object eval(String path)
    {
        Attribute current = null;
        Attributes m = this;
        try {
            for (String part : path.split("\\.")) {
                if (m == null)
                    return null;
                current = m.getAttribute(part.trim());
                if (current == null)
                    return null;
                m = current.getType() == Any.TYPE_MAP ? current.getMap() : null;
            }
        } catch (TypeException e) {
            return null;
        }
        return current;
    }

    /** { "name": value, ... } in HashMap order; "{  }" when empty. */
    public String toJSON() throws NoJSONMappingException
    {
        StringBuilder b = new StringBuilder("{ ");
        boolean first = true;
        for (Map.Entry<String, Attribute> e : map.entrySet()) {
            if (!first)
                b.append(", ");
            first = false;
            b.append(JSONUtils.quote(e.getKey())).append(": ").append(e.getValue().toJSON());
        }
        return b.append(" }").toString();
    }

    /** A copy; the values are copied as well. */
    @Override
    public Attributes clone()
    {
        Attributes a;
        try {
            a = (Attributes) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        a.map = new HashMap<String, Attribute>();
        for (Map.Entry<String, Attribute> e : map.entrySet())
            a.map.put(e.getKey(), e.getValue().clone());
        return a;
    }

    @Override
    public String toString()
    {
        try {
            return toJSON();
        } catch (NoJSONMappingException e) {
            return map.toString();
        }
    }
}
