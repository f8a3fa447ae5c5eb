// Stand-in for the platform's domain-manager user record (com.dallara.situate is not in the repository).
package com.dallara.situate.dommgr;

import com.dallara.situate.Attributes;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.PrincipalName;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the domain: id, name, description, free user information and the principals
 * (login names at authentication services) that belong to the user. Read and written as JSON.
 */
public class UserData2 implements JSONSupport
{
    private String id;
    private String name;
    private String description;
    private Attributes userInfo = new Attributes();
    private ArrayList<PrincipalNameAndPasswordToken> principals = new ArrayList<PrincipalNameAndPasswordToken>();

    public UserData2()
    {
    }

    public UserData2(String id, String name, String description, Attributes userInfo)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        if (userInfo != null)
        {
            this.userInfo = userInfo;
        }
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public Attributes getUserInfo()
    {
        return userInfo;
    }

    public List<PrincipalNameAndPasswordToken> getPrincipals()
    {
        return principals;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject()
                .append("id", id)
                .append("name", name)
                .append("description", description)
                .append("userInfo", userInfo)
                .append("principals", principals)
                .endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        id = r.hasMember("id") ? r.readString("id") : null;
        name = r.hasMember("name") ? r.readString("name") : null;
        description = r.hasMember("description") ? r.readString("description") : null;
        if (r.hasMember("userInfo"))
        {
            Attributes a = (Attributes) r.readObject(Attributes.class, "userInfo");
            userInfo = (a != null) ? a : new Attributes();
        }
        if (r.hasMember("principals"))
        {
            ArrayList<PrincipalNameAndPasswordToken> l = r.readArrayList(PrincipalNameAndPasswordToken.class, "principals");
            principals = (l != null) ? l : new ArrayList<PrincipalNameAndPasswordToken>();
        }
        return r;
    }

    /**
     * One principal of the user and the token under which its password is kept (null when none).
     * In JSON: {"name", "authService", "group", "passwordToken"}.
     */
    public static class PrincipalNameAndPasswordToken implements JSONSupport
    {
        private PrincipalName principalName;
        private String passwordToken;

        public PrincipalName getPrincipalName()
        {
            return principalName;
        }

        public void setPrincipalName(PrincipalName principalName)
        {
            this.principalName = principalName;
        }

        public String getPasswordToken()
        {
            return passwordToken;
        }

        public void setPasswordToken(String passwordToken)
        {
            this.passwordToken = passwordToken;
        }

        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
        {
            b.startObject();
            if (principalName != null)
            {
                b.append("name", principalName.getName())
                        .append("authService", principalName.getAuthService())
                        .append("group", principalName.isGroup());
            }
            return b.append("passwordToken", passwordToken).endObject();
        }

        public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
        {
            if (r.hasMember("name"))
            {
                principalName = new PrincipalName(r.readString("name"),
                        r.hasMember("authService") ? r.readString("authService") : null,
                        r.hasMember("group") && r.readBoolean("group"));
            }
            passwordToken = r.hasMember("passwordToken") ? r.readString("passwordToken") : null;
            return r;
        }
    }
}
