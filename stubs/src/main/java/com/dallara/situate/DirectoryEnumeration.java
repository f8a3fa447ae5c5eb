// Stand-in for the platform library's DirectoryEnumeration, a search result list with a cursor
// (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.util.ArrayList;

public class DirectoryEnumeration
{
    private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
    private int pos = -1;

    public void append(DirNameEntry name, Attributes attrs, Acl acl)
    {
        rows.add(new Object[] { name, attrs, acl });
    }

    public boolean next()
    {
        if (pos + 1 >= rows.size())
            return false;
        pos++;
        return true;
    }

    public DirNameEntry getName()
    {
        return (DirNameEntry) rows.get(pos)[0];
    }

    public Attributes getAttributes()
    {
        return (Attributes) rows.get(pos)[1];
    }

    public Acl getAcl()
    {
        return (Acl) rows.get(pos)[2];
    }
}
