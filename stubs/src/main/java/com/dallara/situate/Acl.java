// Stand-in for the platform library's Acl (com.dallara.situate is not in the repository): access control list of a directory object.
package com.dallara.situate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The encoded form is fields separated by backquotes:
 * {@code s`owners`groupOwners`flags`suidUser`entry`entry...}, where owners and group owners are comma-separated
 * principals ({@code name@service/u}, {@code name@service/g}), flags are comma-separated names (SUID), and each
 * entry is {@code A,principal,Permission,Permission...} (A = allow). The principals owner@BUILTIN,
 * groupowner@BUILTIN/g and everyone@BUILTIN stand for the owners, the members of the group owners and everybody.
 * Example: {@code s`Administrator@sit-d/u`Administrators@sit-d/g```A,owner@BUILTIN,Read,Write`A,everyone@BUILTIN,Read}.
 */
public class Acl implements Serializable, Cloneable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    private static final String BUILTIN = "BUILTIN";
    private static final String ADMINISTRATORS = "Administrators";

    public String encodedAcl;

    public Acl()
    {
        this("s````");
    }

    public Acl(String encodedAcl)
    {
        this.encodedAcl = encodedAcl;
    }

    /** One allow entry: a principal and the permissions it is given. */
    public static class AccessEntry implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private final PrincipalName name;
        private final List<String> permissions;

        AccessEntry(PrincipalName name, List<String> permissions)
        {
            this.name = name;
            this.permissions = permissions;
        }

        public PrincipalName getName()
        {
            return name;
        }

        boolean grants(String permission)
        {
            return permissions.contains(permission);
        }
    }

    private String[] fields()
    {
        String[] f = (encodedAcl == null ? "" : encodedAcl).split("`", -1);
        return f.length >= 5 ? f : Arrays.copyOf(f, 5);
    }

    private static String field(String[] f, int i)
    {
        return f[i] == null ? "" : f[i];
    }

    /** name@service, name@service/u (user) or name@service/g (group). */
    private static PrincipalName parsePrincipal(String s)
    {
        boolean isGroup = s.endsWith("/g");
        if (isGroup || s.endsWith("/u"))
            s = s.substring(0, s.length() - 2);
        int at = s.lastIndexOf('@');
        return at < 0 ? new PrincipalName(s, null, isGroup) : new PrincipalName(s.substring(0, at), s.substring(at + 1), isGroup);
    }

    private static PrincipalName[] parsePrincipals(String s)
    {
        ArrayList<PrincipalName> r = new ArrayList<PrincipalName>();
        for (String p : s.split(","))
            if (!p.isEmpty())
                r.add(parsePrincipal(p));
        return r.toArray(new PrincipalName[r.size()]);
    }

    public PrincipalName[] getOwners()
    {
        return parsePrincipals(field(fields(), 1));
    }

    public PrincipalName[] getGroupOwners()
    {
        return parsePrincipals(field(fields(), 2));
    }

    public boolean isFlagSet(String flag)
    {
        return Arrays.asList(field(fields(), 3).split(",")).contains(flag);
    }

    public boolean isSuid()
    {
        return isFlagSet("SUID");
    }

    /** The user an SUID object runs as: the suid field, else the first owner; null when not SUID. */
    public PrincipalName getSuidUser()
    {
        if (!isSuid())
            return null;
        String suid = field(fields(), 4);
        if (!suid.isEmpty())
            return parsePrincipal(suid);
        PrincipalName[] owners = getOwners();
        return owners.length == 0 ? null : owners[0];
    }

    /** The allow entries, in order. */
    public List<AccessEntry> getAccess()
    {
        String[] f = fields();
        ArrayList<AccessEntry> r = new ArrayList<AccessEntry>();
        for (int i = 5; i < f.length; i++) {
            String[] parts = f[i].split(",");
            if (parts.length >= 2 && parts[0].equals("A"))
                r.add(new AccessEntry(parsePrincipal(parts[1]), Arrays.asList(parts).subList(2, parts.length)));
        }
        return r;
    }

    /** Well formed, and every situate principal belongs to sit-domain. */
    public boolean isValid(String domain)
    {
        if (encodedAcl == null || !encodedAcl.startsWith("s`") || encodedAcl.split("`", -1).length < 5)
            return false;
        ArrayList<PrincipalName> all = new ArrayList<PrincipalName>();
        all.addAll(Arrays.asList(getOwners()));
        all.addAll(Arrays.asList(getGroupOwners()));
        for (AccessEntry e : getAccess())
            all.add(e.getName());
        for (PrincipalName p : all) {
            String auth = p.getAuthService();
            if (auth == null || p.getName().isEmpty())
                return false;
            if (auth.startsWith("sit-") && !auth.equals("sit-" + domain))
                return false;
        }
        return true;
    }

    /** Moves every situate principal (name@sit-x) to sit-domain, as for an ACL brought in from elsewhere. */
    public void fixImportedAcl(Principal caller, String domain)
    {
        changeSituateDomain(domain);
    }

    /** Rewrites every name@sit-x to name@sit-domain. */
    public void changeSituateDomain(String domain)
    {
        if (encodedAcl != null)
            encodedAcl = encodedAcl.replaceAll("@sit-[^/,`]*", java.util.regex.Matcher.quoteReplacement("@sit-" + domain));
    }

    private boolean isOwner(Principal p)
    {
        PrincipalName user = p.getSituateUser();
        if (user == null)
            return false;
        for (PrincipalName o : getOwners())
            if (o.getName().equals(user.getName()))
                return true;
        return false;
    }

    private boolean inGroupOwners(Principal p)
    {
        for (PrincipalName g : getGroupOwners())
            if (p.containsSituateGroup(g.getName()))
                return true;
        return false;
    }

    private boolean matches(Principal p, PrincipalName n)
    {
        if (BUILTIN.equals(n.getAuthService())) {
            if (n.getName().equals("everyone"))
                return true;
            if (n.getName().equals("owner"))
                return isOwner(p);
            if (n.getName().equals("groupowner"))
                return inGroupOwners(p);
            return false;
        }
        if (n.isGroup())
            return p.containsSituateGroup(n.getName());
        return p.getSituateUser() != null && n.getName().equals(p.getSituateUser().getName());
    }

    /** Whether caller holds permission: members of Administrators and of allowGroups, the owners, and what the entries grant. */
    private static boolean permitted(Principal caller, Acl acl, String permission, String[] allowGroups)
    {
        if (caller == null)
            return false;
        if (caller.containsSituateGroup(ADMINISTRATORS))
            return true;
        if (allowGroups != null)
            for (String g : allowGroups)
                if (caller.containsSituateGroup(g))
                    return true;
        if (acl == null)
            return false;
        if (acl.isOwner(caller))
            return true;
        for (AccessEntry e : acl.getAccess())
            if (e.grants(permission) && acl.matches(caller, e.getName()))
                return true;
        return false;
    }

    private static PermissionDeniedException denied(Principal caller, String permission)
    {
        String who = caller == null || caller.getSituateUser() == null ? "?" : caller.getSituateUser().toString();
        return new PermissionDeniedException("permissionDenied", new Attribute[] { new Attribute(who), new Attribute(permission) });
    }

    /** Returns when caller holds permission on acl, else throws PermissionDeniedException. */
    public static void hasPermission(Principal caller, Acl acl, String permission, String[] allowGroups) throws PermissionDeniedException
    {
        if (!permitted(caller, acl, permission, allowGroups))
            throw denied(caller, permission);
    }

    /** As hasPermission; the last argument changes nothing here. */
    public static void hasPermission(Principal caller, Acl acl, String permission, String[] allowGroups, boolean flag) throws PermissionDeniedException
    {
        hasPermission(caller, acl, permission, allowGroups);
    }

    /** Returns when caller may change acl (an owner or a member of Administrators), else throws. */
    public static void hasAclPermission(Principal caller, Acl acl) throws PermissionDeniedException
    {
        if (caller == null || !(caller.containsSituateGroup(ADMINISTRATORS) || (acl != null && acl.isOwner(caller))))
            throw denied(caller, "ChangeAcl");
    }

    private static String permissions(int bits)
    {
        StringBuilder b = new StringBuilder();
        if ((bits & 4) != 0)
            b.append(",Read");
        if ((bits & 2) != 0)
            b.append(",Write");
        if ((bits & 1) != 0)
            b.append(",Execute");
        return b.toString();
    }

    /**
     * An ACL from Unix-style mode bits: 0700 owner, 070 group owner, 07 everyone (4 Read, 2 Write, 1 Execute);
     * 0x800 sets SUID with the owner as the suid user. Owner and group live in the caller's authentication service.
     */
    public static Acl makeUnixAcl(Principal caller, int mode, String owner, String group)
    {
        String auth = caller.getSituateUser().getAuthService();
        StringBuilder b = new StringBuilder("s`");
        b.append(owner).append('@').append(auth).append("/u`");
        if (group != null)
            b.append(group).append('@').append(auth).append("/g");
        b.append('`');
        if ((mode & 0x800) != 0)
            b.append("SUID`").append(owner).append('@').append(auth).append("/u");
        else
            b.append('`');
        String[] who = { "owner@BUILTIN", "groupowner@BUILTIN/g", "everyone@BUILTIN" };
        for (int i = 0; i < 3; i++) {
            String p = permissions((mode >> (6 - 3 * i)) & 7);
            if (!p.isEmpty())
                b.append("`A,").append(who[i]).append(p);
        }
        return new Acl(b.toString());
    }

    /** The caller as owner, its default group as group owner; owner and group may read, write and execute, everyone may read and execute. */
    public static Acl makeDefaultAcl(Principal caller)
    {
        String group = caller.getDefaultGroup();
        if (group != null && group.indexOf('@') > 0)
            group = group.substring(0, group.indexOf('@'));
        return makeUnixAcl(caller, 0775, caller.getSituateUser().getName(), group);
    }

    public String toJSON() throws NoJSONMappingException
    {
        return JSONUtils.convertToJSON(0, null, this);
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("encodedAcl", encodedAcl).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        encodedAcl = r.readString("encodedAcl");
        return r;
    }

    @Override
    public Acl clone()
    {
        try {
            return (Acl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return encodedAcl;
    }
}
