// Stand-in for the platform library's variable set storage (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Variables and subsets kept in maps; names not found here are looked up in the parent. */
abstract class MapVariableSet extends AbstractVariableSet
{
    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final Map<String, AbstractVariableSet> subsets = new LinkedHashMap<>();

    MapVariableSet()
    {
        super();
    }

    MapVariableSet(AbstractVariableSet parent)
    {
        super(parent);
    }

    /** A variable or a subset of that name (as SituateWorkflowInfo reports "settings"). */
    @Override
    public synchronized boolean isDefined(String name)
    {
        if (variables.containsKey(name) || subsets.containsKey(name))
            return true;
        return getParent() != null && getParent().isDefined(name);
    }

    @Override
    public synchronized void defineVariable(String name, Object value) throws ReadOnlyVariableSetException
    {
        variables.put(name, value);
    }

    @Override
    public void setVariable(String name, Object value) throws UndefinedVariableException, ReadOnlyVariableSetException
    {
        synchronized (this) {
            if (variables.containsKey(name)) {
                variables.put(name, value);
                return;
            }
        }
        if (getParent() == null)
            throw new UndefinedVariableException(name);
        getParent().setVariable(name, value);
    }

    @Override
    public Object getVariable(String name) throws UndefinedVariableException
    {
        synchronized (this) {
            if (variables.containsKey(name))
                return variables.get(name);
        }
        if (getParent() == null)
            throw new UndefinedVariableException(name);
        return getParent().getVariable(name);
    }

    @Override
    public synchronized void unsetVariable(String name)
    {
        variables.remove(name);
    }

    @Override
    public AbstractVariableSet getSubSet(String name) throws UndefinedVariableException
    {
        synchronized (this) {
            AbstractVariableSet s = subsets.get(name);
            if (s != null)
                return s;
        }
        if (getParent() == null)
            throw new UndefinedVariableException(name);
        return getParent().getSubSet(name);
    }

    @Override
    public void setSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException, UndefinedVariableException
    {
        synchronized (this) {
            if (subsets.containsKey(name)) {
                adopt(subset);
                subsets.put(name, subset);
                return;
            }
        }
        if (getParent() == null)
            throw new UndefinedVariableException(name);
        getParent().setSubSet(name, subset);
    }

    @Override
    public synchronized void defineSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException
    {
        adopt(subset);
        subsets.put(name, subset);
    }

    synchronized boolean hasLocalSubSet(String name)
    {
        return subsets.containsKey(name);
    }

    @Override
    public synchronized String[] getLocalVariables()
    {
        return variables.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized void clear()
    {
        variables.clear();
        subsets.clear();
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            if (b.length() > 1)
                b.append(", ");
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        for (String s : subsets.keySet()) {
            if (b.length() > 1)
                b.append(", ");
            b.append(s).append("={...}");
        }
        return b.append('}').toString();
    }
}
