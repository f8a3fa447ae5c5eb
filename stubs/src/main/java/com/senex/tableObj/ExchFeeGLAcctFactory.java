// Stand-in for the senex table layer's ExchFeeGLAcct factory (com.senex is not in the repository).
package com.senex.tableObj;

public class ExchFeeGLAcctFactory extends DatabaseObjectFactory<ExchFeeGLAcct>
{
    private static final ExchFeeGLAcctFactory INSTANCE = new ExchFeeGLAcctFactory();

    public static ExchFeeGLAcctFactory instance()
    {
        return INSTANCE;
    }

    @Override
    public ExchFeeGLAcct create()
    {
        return new ExchFeeGLAcct();
    }
}
