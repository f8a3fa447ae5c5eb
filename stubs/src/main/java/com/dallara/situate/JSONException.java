// Stand-in for the platform library's JSONException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class JSONException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JSONException()
    {
        super();
    }

    public JSONException(String message)
    {
        super(message);
    }

    public JSONException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
