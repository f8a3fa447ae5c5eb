// Stand-in for the platform's domain-manager password change list (com.dallara.situate is not in the repository).
package com.dallara.situate.dommgr;

import java.util.ArrayList;

/**
 * The passwords to store for a user, one per authentication service; the second argument of the
 * "setUser" operation on "/user:id=...".
 */
public class UserPasswordChanges
{
    private ArrayList<UserPasswordChange> passwordChanges = new ArrayList<UserPasswordChange>();

    public ArrayList<UserPasswordChange> getPasswordChanges()
    {
        return passwordChanges;
    }

    public void setPasswordChanges(ArrayList<UserPasswordChange> passwordChanges)
    {
        this.passwordChanges = passwordChanges;
    }

    /**
     * A new password for one authentication service, and the token that names it in the user's
     * principals (UserData2.PrincipalNameAndPasswordToken).
     */
    public static class UserPasswordChange
    {
        private String authService;
        private String passwordToken;
        private char[] password;

        public String getAuthService()
        {
            return authService;
        }

        public void setAuthService(String authService)
        {
            this.authService = authService;
        }

        public String getPasswordToken()
        {
            return passwordToken;
        }

        public void setPasswordToken(String passwordToken)
        {
            this.passwordToken = passwordToken;
        }

        public char[] getPassword()
        {
            return password;
        }

        public void setPassword(char[] password)
        {
            this.password = password;
        }
    }
}
