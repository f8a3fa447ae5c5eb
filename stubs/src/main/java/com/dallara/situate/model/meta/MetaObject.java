// Stand-in for the platform's CMDB class metadata (com.dallara.situate is not in the repository).
package com.dallara.situate.model.meta;

public class MetaObject
{
    private final String name;
    private final boolean relationship;

    public MetaObject(String name, boolean relationship)
    {
        this.name = name;
        this.relationship = relationship;
    }

    public String getName()
    {
        return name;
    }

    public boolean isRelationship()
    {
        return relationship;
    }
}
