// Stand-in for the senex table layer's GLKeyMap row (com.senex is not in the repository).
package com.senex.tableObj;

public class GLKeyMap extends DatabaseObject
{
    public GLKeyMap()
    {
        super("GLKeyMap", "ID");
    }

    public int getID()
    {
        return getInt("ID");
    }

    public String getSysValue()
    {
        return getString("SysValue");
    }

    public String getDescr()
    {
        return getString("Descr");
    }

    public int getGLAcct1ID()
    {
        return getInt("GLAcct1ID");
    }

    public int getGLAcct2ID()
    {
        return getInt("GLAcct2ID");
    }
}
