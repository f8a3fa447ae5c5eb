// Stand-in for the platform library's sel.Result (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;

/** Outcome of parsing or running an expression, script or template. */
public class Result
{
    private final boolean successful;
    private final Any expressionResult;
    private final Error[] errors;
    private final String stdout;
    private final String traceout;

    public Result(boolean successful, Any expressionResult, Error[] errors, String stdout, String traceout)
    {
        this.successful = successful;
        this.expressionResult = expressionResult;
        this.errors = errors == null ? new Error[0] : errors;
        this.stdout = stdout;
        this.traceout = traceout;
    }

    static Result failure(Error e, String stdout, String traceout)
    {
        return new Result(false, null, new Error[] { e }, stdout, traceout);
    }

    public boolean isSuccessful()
    {
        return successful;
    }

    /** The first error, or null when there is none. */
    public Error getFirstError()
    {
        return errors.length == 0 ? null : errors[0];
    }

    /** The value of the expression (null after a failure or a bare parse). */
    public Any getExpressionResult()
    {
        return expressionResult;
    }

    /** What the script printed, or null. */
    public String getStdout()
    {
        return stdout;
    }

    /** The evaluation trace recorded at log level 2 or lower, or null. */
    public String getTraceout()
    {
        return traceout;
    }

    public void close()
    {
        // nothing to release: values are plain Java objects
    }
}
