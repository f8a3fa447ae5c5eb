// Stand-in for the senex table layer's ExchFeeGLAcct row (com.senex is not in the repository).
package com.senex.tableObj;

public class ExchFeeGLAcct extends DatabaseObject
{
    public ExchFeeGLAcct()
    {
        super("ExchFeeGLAcct", "ID");
    }

    public int getExchID()
    {
        return getInt("ExchID");
    }

    public String getFee()
    {
        return getString("Fee");
    }

    public String getSign()
    {
        return getString("Sign");
    }

    public String getMethod()
    {
        return getString("Method");
    }

    public int getRealizedGLAcctNumID()
    {
        return getInt("RealizedGLAcctNumID");
    }

    public int getUnrealizedGLAcctNumID()
    {
        return getInt("UnrealizedGLAcctNumID");
    }

    public String getComment()
    {
        return getString("Comment");
    }

    public boolean isIsCredit()
    {
        return getBoolean("IsCredit");
    }
}
