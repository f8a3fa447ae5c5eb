// Stand-in for the platform library's sel.UndefinedVariableException (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

/** A variable (or subset) name is not defined in the variable set or its parents. */
public class UndefinedVariableException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UndefinedVariableException()
    {
        super();
    }

    public UndefinedVariableException(String name)
    {
        super(name);
    }
}
