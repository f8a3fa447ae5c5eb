// Stand-in for the senex table layer's GLAcctMaster row (com.senex is not in the repository).
package com.senex.tableObj;

public class GLAcctMaster extends DatabaseObject
{
    public GLAcctMaster()
    {
        super("GLAcctMaster", "ID");
    }

    public int getID()
    {
        return getInt("ID");
    }

    public String getName()
    {
        return getString("Name");
    }

    public String getRecDesc()
    {
        return getString("RecDesc");
    }

    public int getGLAcctTypeID()
    {
        return getInt("GLAcctTypeID");
    }

    public boolean isIsDefAsset()
    {
        return getBoolean("IsDefAsset");
    }

    public boolean isIsDetail()
    {
        return getBoolean("IsDetail");
    }
}
