// Stand-in for the platform library's sel.ReadOnlyVariableSetException (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

/** A variable set refused a write because it is read-only. */
public class ReadOnlyVariableSetException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ReadOnlyVariableSetException()
    {
        super();
    }
}
