// Stand-in for the platform library's FutureResult, the result of an asynchronous directory call
// (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class FutureResult
{
    private final FutureResultListener listener;
    private boolean complete;
    private Object result;
    private Exception exception;
    private int timeout;

    public FutureResult(FutureResultListener listener)
    {
        this.listener = listener;
    }

    public synchronized boolean isComplete()
    {
        return complete;
    }

    public synchronized boolean isError()
    {
        return exception != null;
    }

    public synchronized Object getResult()
    {
        return result;
    }

    public synchronized Exception getException()
    {
        return exception;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getTimeout()
    {
        return timeout;
    }

    /** Completes the result once, wakes the waiters and calls the listener. */
    public void complete(Object result, Exception exception)
    {
        synchronized (this)
        {
            if (complete)
                return;
            this.result = result;
            this.exception = exception;
            complete = true;
            notifyAll();
        }
        if (listener != null)
            listener.onComplete(this);
    }
}
