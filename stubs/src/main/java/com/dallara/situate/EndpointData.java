// Stand-in for the platform's EndpointData, a configured endpoint (mail, JDBC, SSH, web service)
// (com.dallara.situate is not in the repository). Endpoints are listed in <install>/endpoints
// (see agent.LocalHost).
package com.dallara.situate;

import java.io.Serializable;

public class EndpointData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final int flags;
    private final String type;
    private final Attributes attributes;
    private final Acl acl;

    public EndpointData(String id, String name, int flags, String type, Attributes attributes, Acl acl)
    {
        this.id = id;
        this.name = name;
        this.flags = flags;
        this.type = type;
        this.attributes = attributes == null ? new Attributes() : attributes;
        this.acl = acl;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getFlags()
    {
        return flags;
    }

    /** mail, jdbc, ssh, websvc or rest. */
    public String getType()
    {
        return type;
    }

    public Attributes getAttributes()
    {
        return attributes;
    }

    public Acl getAcl()
    {
        return acl;
    }
}
