// Stand-in for the platform library's AttributeArray (com.dallara.situate is not in the repository): a persistable AnyArray.
package com.dallara.situate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class AttributeArray implements AnyArray, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<Attribute> list = new ArrayList<Attribute>();

    public AttributeArray()
    {
    }

    /** An AttributeArray holding the same values as a. */
    static AttributeArray fromAnyArray(AnyArray a)
    {
        if (a == null || a instanceof AttributeArray)
            return (AttributeArray) a;
        AttributeArray r = new AttributeArray();
        for (int i = 0; i < a.size(); i++)
            r.add(Attribute.fromAny(a.get(i)));
        return r;
    }

    public void add(Attribute a)
    {
        list.add(a == null ? new Attribute() : a);
    }

    public Attribute get(int index)
    {
        return list.get(index);
    }

    public int size()
    {
        return list.size();
    }

    @SuppressWarnings("unchecked")
    public Iterator<Any> iterator()
    {
        return (Iterator<Any>) (Iterator<?>) list.iterator();
    }

    public void close()
    {
    }

    /** [ value, ... ]; "[  ]" when empty. */
    public String toJSON() throws NoJSONMappingException
    {
        StringBuilder b = new StringBuilder("[ ");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0)
                b.append(", ");
            b.append(list.get(i).toJSON());
        }
        return b.append(" ]").toString();
    }

    @Override
    public AttributeArray clone()
    {
        AttributeArray a;
        try {
            a = (AttributeArray) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        a.list = new ArrayList<Attribute>(list.size());
        for (Attribute x : list)
            a.list.add(x.clone());
        return a;
    }

    @Override
    public String toString()
    {
        try {
            return toJSON();
        } catch (NoJSONMappingException e) {
            return list.toString();
        }
    }
}
