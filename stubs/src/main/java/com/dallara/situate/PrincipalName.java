// Stand-in for the platform library's PrincipalName (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;

/** A user or group name qualified by the authentication service that knows it: name@authService. */
public class PrincipalName implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String authService;
    private final boolean group;

    public PrincipalName(String name, String authService, boolean isGroup)
    {
        this.name = name;
        this.authService = authService;
        this.group = isGroup;
    }

    public String getName()
    {
        return name;
    }

    public String getAuthService()
    {
        return authService;
    }

    public boolean isGroup()
    {
        return group;
    }

    /** name@authService (just name when there is no service). */
    @Override
    public String toString()
    {
        return authService == null ? name : name + "@" + authService;
    }
}
