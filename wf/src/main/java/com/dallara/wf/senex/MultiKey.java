package com.dallara.wf.senex;

import java.util.Arrays;

/**
 * An immutable key made of several values (for example exchange id, fee name and sign), for hash
 * tables such as MultiKeyLookup. Keys are equal when their values are equal in order.
 */
public final class MultiKey
{
    private final Object[] keys;

    public MultiKey(Object[] keys)
    {
        this.keys = keys.clone();
    }

    /**
     * The values of the key; the array must not be changed.
     */
    public Object[] get()
    {
        return keys;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof MultiKey && Arrays.equals(keys, ((MultiKey) obj).keys);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString()
    {
        return Arrays.toString(keys);
    }
}
