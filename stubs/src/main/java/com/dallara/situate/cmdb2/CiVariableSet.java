// Stand-in for the platform's CiVariableSet (com.dallara.situate is not in the repository): the
// properties of a CI as a read-only variable set, plus "id" and "typeName".
package com.dallara.situate.cmdb2;

import java.util.ArrayList;
import java.util.List;

import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;

public class CiVariableSet extends AbstractVariableSet
{
    private final CI ci;

    public CiVariableSet(CI ci)
    {
        this.ci = ci;
    }

    public boolean isDefined(String name)
    {
        return name.equals("id") || name.equals("typeName")
                || (ci.getProperties() != null && ci.getProperties().getAttribute(name) != null);
    }

    public Object getVariable(String name) throws UndefinedVariableException
    {
        if (name.equals("id"))
            return ci.getId();
        if (name.equals("typeName"))
            return ci.getTypeName();
        Object v = ci.getProperties() == null ? null : ci.getProperties().getAttribute(name);
        if (v == null)
            throw new UndefinedVariableException(name);
        return v;
    }

    public void defineVariable(String name, Object value) throws ReadOnlyVariableSetException
    {
        throw new ReadOnlyVariableSetException();
    }

    public void setVariable(String name, Object value) throws UndefinedVariableException, ReadOnlyVariableSetException
    {
        throw new ReadOnlyVariableSetException();
    }

    public void unsetVariable(String name)
    {
    }

    public AbstractVariableSet getSubSet(String name) throws UndefinedVariableException
    {
        throw new UndefinedVariableException(name);
    }

    public void setSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException, UndefinedVariableException
    {
        throw new ReadOnlyVariableSetException();
    }

    public void defineSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException
    {
        throw new ReadOnlyVariableSetException();
    }

    public String[] getLocalVariables()
    {
        List<String> r = new ArrayList<String>();
        r.add("id");
        r.add("typeName");
        if (ci.getProperties() != null)
            for (String n : ci.getProperties().getAttributeNames())
                r.add(n);
        return r.toArray(new String[0]);
    }

    public void clear()
    {
    }
}
