// Stand-in for the platform library's Principal (com.dallara.situate is not in the repository): a signed-in user.
package com.dallara.situate;

import java.util.UUID;

/** An authenticated situate user: its name (name@sit-domain), its groups and its policies (name to value). */
public class Principal
{
    private PrincipalName user;
    private String[] groups = new String[0];
    private Attributes policies = new Attributes();
    private final String loginToken = UUID.randomUUID().toString();

    protected Principal()
    {
    }

    public Principal(PrincipalName user, String[] groups, Attributes policies)
    {
        this.user = user;
        if (groups != null)
            this.groups = groups.clone();
        if (policies != null)
            this.policies = policies;
    }

    /** Releases a native session handle; there is none here. */
    public static void close(long ptr)
    {
    }

    public PrincipalName getSituateUser()
    {
        return user;
    }

    public PrincipalName getLoginUser()
    {
        return user;
    }

    public String getLoginUserS()
    {
        return user == null ? null : user.getName();
    }

    /** The domain of the user's authentication service sit-domain, or null. */
    public String getSituateDomain()
    {
        String auth = user == null ? null : user.getAuthService();
        return auth != null && auth.startsWith("sit-") ? auth.substring(4) : null;
    }

    public String[] getSituateGroups()
    {
        return groups;
    }

    /** Whether the user is in group (given as "name" or "name@service"). */
    public boolean containsSituateGroup(String group)
    {
        if (group == null)
            return false;
        String plain = group.indexOf('@') > 0 ? group.substring(0, group.indexOf('@')) : group;
        for (String g : groups) {
            if (g.equals(group) || g.equals(plain))
                return true;
        }
        return false;
    }

    /** The first group, or null when the user is in none. */
    public String getDefaultGroup()
    {
        return groups.length == 0 ? null : groups[0];
    }

    public boolean isPolicySet(String name)
    {
        return policies.getAttribute(name) != null;
    }

    /** The policy's value as text, or null when it is not set. */
    public String getPolicyValue(String name)
    {
        Attribute a = policies.getAttribute(name);
        return a == null || a.isNull() ? null : a.toString();
    }

    /** Operating-system accounts mapped to this user: none in this stand-in. */
    public String[] getNativeUsers()
    {
        return new String[0];
    }

    /** A token that identifies this sign-in to another server of the domain. */
    public String getXLoginToken(String domain)
    {
        return loginToken;
    }
}
