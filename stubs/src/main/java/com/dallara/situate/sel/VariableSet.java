// Stand-in for the platform library's sel.VariableSet (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

/** A plain writable variable set (used by the legacy template path and as a base for object sets). */
public class VariableSet extends MapVariableSet
{
    public VariableSet()
    {
        super();
    }

    public VariableSet(AbstractVariableSet parent)
    {
        super(parent);
    }

    /** Whether a subset of that name is defined here or in a parent VariableSet. */
    public boolean isDefinedSubSet(String name)
    {
        if (hasLocalSubSet(name))
            return true;
        return getParent() instanceof VariableSet && ((VariableSet) getParent()).isDefinedSubSet(name);
    }
}
