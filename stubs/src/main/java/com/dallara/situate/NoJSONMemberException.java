// Stand-in for the platform library's NoJSONMemberException (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class NoJSONMemberException extends JSONException
{
    private static final long serialVersionUID = 1L;

    public NoJSONMemberException()
    {
        super();
    }

    public NoJSONMemberException(String message)
    {
        super(message);
    }
}
