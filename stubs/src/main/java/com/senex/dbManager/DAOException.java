// Stand-in for the senex table layer's data-access exception (com.senex is not in the repository).
package com.senex.dbManager;

public class DAOException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DAOException(String message)
    {
        super(message);
    }

    public DAOException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
