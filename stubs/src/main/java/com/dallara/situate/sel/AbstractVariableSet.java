// Stand-in for the platform library's sel.AbstractVariableSet (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.velocity.context.Context;

/**
 * A scope of named variables and named subsets (child scopes), chained to a parent scope. Expressions
 * (sel.Parser, sel.Strings) and Velocity templates (getContext) look names up through the chain.
 */
public abstract class AbstractVariableSet
{
    private AbstractVariableSet parent;
    private CAnyMap thisMap;

    public AbstractVariableSet()
    {
    }

    public AbstractVariableSet(AbstractVariableSet parent)
    {
        this.parent = parent;
    }

    public abstract boolean isDefined(String name);

    public abstract void defineVariable(String name, Object value) throws ReadOnlyVariableSetException;

    public abstract void setVariable(String name, Object value) throws UndefinedVariableException, ReadOnlyVariableSetException;

    public abstract Object getVariable(String name) throws UndefinedVariableException;

    public abstract void unsetVariable(String name);

    public abstract AbstractVariableSet getSubSet(String name) throws UndefinedVariableException;

    public abstract void setSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException, UndefinedVariableException;

    public abstract void defineSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException;

    public abstract String[] getLocalVariables();

    public abstract void clear();

    public AbstractVariableSet getParent()
    {
        return parent;
    }

    /** A subset defined in a set gets that set as its parent, unless it already has one. */
    void adopt(AbstractVariableSet subset)
    {
        if (subset != null && subset != this && subset.parent == null)
            subset.parent = this;
    }

    /** The row object that expressions see as "this" (report rows); looked up through the chain. */
    public CAnyMap getThis()
    {
        if (thisMap != null)
            return thisMap;
        return parent == null ? null : parent.getThis();
    }

    public void setThis(CAnyMap thisMap)
    {
        this.thisMap = thisMap;
    }

    public void clearThis()
    {
        this.thisMap = null;
    }

    /** A value, or the subset of that name, or NOT_FOUND. */
    Object lookup(String name)
    {
        try {
            return getVariable(name);
        } catch (UndefinedVariableException e) {
            // try the subsets
        }
        try {
            AbstractVariableSet s = getSubSet(name);
            if (s != null)
                return s;
        } catch (UndefinedVariableException e) {
            // not defined
        }
        return NOT_FOUND;
    }

    static final Object NOT_FOUND = new Object();

    /** A Velocity context over this set: reads go through the chain, #set defines in this set. */
    public Context getContext()
    {
        return new VelocityContextView(this);
    }

    private static final class VelocityContextView implements Context
    {
        private final AbstractVariableSet vs;

        VelocityContextView(AbstractVariableSet vs)
        {
            this.vs = vs;
        }

        @Override
        public Object put(String key, Object value)
        {
            Object old = get(key);
            try {
                if (vs.isDefined(key))
                    vs.setVariable(key, value);
                else
                    vs.defineVariable(key, value);
            } catch (ReadOnlyVariableSetException | UndefinedVariableException e) {
                // the set refuses the write; the template keeps the old value
            }
            return old;
        }

        @Override
        public Object get(String key)
        {
            Object v = vs.lookup(key);
            if (v == NOT_FOUND)
                return null;
            if (v instanceof AbstractVariableSet)
                return new SubSetMap((AbstractVariableSet) v);
            return v;
        }

        @Override
        public boolean containsKey(Object key)
        {
            return key != null && vs.lookup(key.toString()) != NOT_FOUND;
        }

        @Override
        public Object[] getKeys()
        {
            Set<String> keys = new LinkedHashSet<>();
            for (AbstractVariableSet s = vs; s != null; s = s.getParent())
                for (String k : s.getLocalVariables())
                    keys.add(k);
            return keys.toArray();
        }

        @Override
        public Object remove(Object key)
        {
            Object old = get(key.toString());
            vs.unsetVariable(key.toString());
            return old;
        }
    }

    /** A subset seen from a template: $date.TODAY calls get("TODAY"). */
    static final class SubSetMap extends AbstractMap<String, Object>
    {
        private final AbstractVariableSet vs;

        SubSetMap(AbstractVariableSet vs)
        {
            this.vs = vs;
        }

        @Override
        public Object get(Object key)
        {
            Object v = vs.lookup(String.valueOf(key));
            if (v == NOT_FOUND)
                return null;
            if (v instanceof AbstractVariableSet)
                return new SubSetMap((AbstractVariableSet) v);
            return v;
        }

        @Override
        public boolean containsKey(Object key)
        {
            return vs.lookup(String.valueOf(key)) != NOT_FOUND;
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet()
        {
            final String[] names = vs.getLocalVariables();
            return new AbstractSet<Map.Entry<String, Object>>()
            {
                @Override
                public Iterator<Map.Entry<String, Object>> iterator()
                {
                    return new Iterator<Map.Entry<String, Object>>()
                    {
                        private int i;

                        @Override
                        public boolean hasNext()
                        {
                            return i < names.length;
                        }

                        @Override
                        public Map.Entry<String, Object> next()
                        {
                            if (i >= names.length)
                                throw new NoSuchElementException();
                            String n = names[i++];
                            return new AbstractMap.SimpleImmutableEntry<>(n, get(n));
                        }
                    };
                }

                @Override
                public int size()
                {
                    return names.length;
                }
            };
        }

        @Override
        public String toString()
        {
            return vs.toString();
        }
    }
}
