package com.dallara.web.auth;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * The security context of a logged in HTTP session: the user, and the user's Situate groups as
 * roles.
 */
public class SitSecurityContext implements SecurityContext {

    private final SituateUser user;

    public SitSecurityContext(SituateUser user) {
        this.user = user;
    }

    @Override
    public Principal getUserPrincipal() {
        return user;
    }

    @Override
    public boolean isUserInRole(String role) {
        return user.getDirectory().getLoginPrincipal().containsSituateGroup(role);
    }

    /**
     * The context is kept in the HTTP session, not in a request, so it does not know whether a
     * request came over https; it answers false.
     */
    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public String getAuthenticationScheme() {
        return SecurityContext.FORM_AUTH;
    }
}
