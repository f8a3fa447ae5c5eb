// Stand-in for the platform library's sel.CVariableSet (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

/** A writable variable set of the expression language (manager, container and instance scopes). */
public class CVariableSet extends MapVariableSet
{
    public CVariableSet()
    {
        super();
    }

    public CVariableSet(AbstractVariableSet parent)
    {
        super(parent);
    }
}
