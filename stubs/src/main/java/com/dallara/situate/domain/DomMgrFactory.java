// Stand-in for the platform's DomMgrFactory (com.dallara.situate is not in the repository).
package com.dallara.situate.domain;

public class DomMgrFactory
{
    private static final DomMgr instance = new DomMgr();

    public static DomMgr get()
    {
        return instance;
    }
}
