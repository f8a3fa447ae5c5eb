// Stand-in for the platform library's NoJSONMappingException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class NoJSONMappingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NoJSONMappingException()
    {
        super();
    }

    public NoJSONMappingException(String message)
    {
        super(message);
    }
}
