// Stand-in for the platform library's sel.CAnyArray (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An array value of the expression language. */
public class CAnyArray implements AnyArray, Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<Any> values = new ArrayList<>();

    public CAnyArray()
    {
    }

    public synchronized void add(Any value)
    {
        values.add(value == null ? CAny.NULL : value);
    }

    public void add(CAnyMap value)
    {
        add(value == null ? CAny.NULL : CAny.create(value));
    }

    public void add(CAnyArray value)
    {
        add(value == null ? CAny.NULL : CAny.create(value));
    }

    @Override
    public synchronized Any get(int index)
    {
        return values.get(index);
    }

    @Override
    public synchronized int size()
    {
        return values.size();
    }

    @Override
    public synchronized Iterator<Any> iterator()
    {
        return new ArrayList<>(values).iterator();
    }

    public synchronized void clear()
    {
        values.clear();
    }

    @Override
    public void close()
    {
        // nothing to release
    }

    @Override
    public String toString()
    {
        return Values.json(CAny.create(this));
    }
}
