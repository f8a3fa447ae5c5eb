// Stand-in for the message bus client's exception (org.mr.api.simple is not in the repository).
package org.mr.api.simple;

public class SimpleException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SimpleException(String message)
    {
        super(message);
    }
}
