/*
 * Represents an approval identity built only from a user name, a group list and a domain, and
 * answers the workflow engine's identity and membership questions from those three values. The
 * constructor derives the auth service as "sit-" plus the domain, and getLoginUser and
 * getSituateUser both wrap the user in a new PrincipalName with that service. Group checks scan
 * the stored array by exact string equality. Apart from the user name, the remaining queries
 * return null, false or zero.
 */
package com.dallara.wf.approval;

import com.dallara.situate.Attributes;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;

//this implementation of principal is a hack for workflow
// it can only answer questions about itself to the workflow engine
public class ApprovalPrincipal extends Principal {

    private String user;
    private String[] groups;
    private String authService;

    public ApprovalPrincipal(final String domain, final String user, final String[] groups) {
        super();
        // The caller's array is kept by reference, so later changes to it show up in both group
        // checks and getSituateGroups.
        this.groups = groups;
        this.user = user;
        // For domain "eng" the auth service becomes "sit-eng", and every PrincipalName this object
        // builds carries it.
        authService = "sit-" + domain;
    }

    public static void close(final long ptr) {
        // TODO implement C code to call zero out and free ptrs
    }

    @Override
    public PrincipalName getLoginUser() {
        // Gives the same value as getSituateUser: a fresh PrincipalName from the user and the
        // derived auth service on each call.
        return new PrincipalName(user, authService,false);
    }

    @Override
    public String getLoginUserS() {
        return user;
    }

    public String getSituateDomain() {
        return null;
    }

    @Override
    public PrincipalName getSituateUser() {
        return new PrincipalName(user, authService,false);
    }

    private String getSituateUserS() {
        return null;
    }

    public Attributes getAllPolicies() {
        return null;
    }

    @Override
    public boolean containsSituateGroup(final String group) {
        // A linear, case-sensitive scan; a null argument matches no non-null entry, because
        // String.equals(null) is false.
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].equals(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups are matched by the PrincipalName's string form against the group list, and users by
     * getName against the stored user; the auth service is not compared in either case.
     */
    public boolean containsPrincipalName(PrincipalName pn) {
        if(pn.isGroup()) {
            return containsSituateGroup(pn.toString());
        }
        else {
            if(pn.getName().equals(user)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    @Override
    public String[] getSituateGroups() {
        // Returns the stored array itself, not a copy.
        return groups;
    }

    @Override
    public String getDefaultGroup() {
        return null;
    }

    public long getSessionId() {
        return 0;
    }

    public String[] getNativeUsers() {
        return null;
    }

    public String[] getNativeGroups(String user) {
        return null;
    }

    public String[] getLoginGroups() {
        return null;
    }

    public String asAuthString() {
        return null;
    }

    public String getXLoginToken(String domain) {
        return null;
    }

    public String getEncodedString() {
        return null;
    }

    public PrincipalName[] getIdentities() {
        return null;
    }

    @Override
    public boolean isPolicySet(final String name) {
        return false;
    }

    @Override
    public String getPolicyValue(final String name) {
        return null;
    }
}
