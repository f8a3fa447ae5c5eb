// Stand-in for the platform library's DirectoryObject (com.dallara.situate is not in the repository).
package com.dallara.situate;

public class DirectoryObject
{
    private final String domainId;
    private final Object objectId;

    public DirectoryObject(String domainId, Object objectId)
    {
        this.domainId = domainId;
        this.objectId = objectId;
    }

    public String getDomainId()
    {
        return domainId;
    }

    public Object getObjectId()
    {
        return objectId;
    }
}
