// Stand-in for the platform library's GuardedOperation: runs run() with the given Principal bound to
// the thread, so the Directory calls made inside it act for that Principal
// (com.dallara.situate is not in the repository).
package com.dallara.situate;

public abstract class GuardedOperation
{
    private final Directory dir;
    private final Principal principal;

    public GuardedOperation(Directory dir, Principal principal)
    {
        this.dir = dir;
        this.principal = principal;
    }

    public abstract Object run() throws Throwable;

    public Object execute() throws Throwable
    {
        Principal old = Directory.setThreadPrincipal(principal);
        try
        {
            return run();
        }
        finally
        {
            Directory.setThreadPrincipal(old);
        }
    }
}
