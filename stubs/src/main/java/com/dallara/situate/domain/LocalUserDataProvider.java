// Part of the stand-in for the platform's domain manager (com.dallara.situate is not in the
// repository): user data from the users file of the host install folder (agent.LocalUsers). A
// user's info holds id, name, groups and the optional attributes of its line (email=...). Endpoint
// credentials are the same for every user: the endpoint's login (agent.LocalHost's endpoint files)
// and the password kept for it in the vault (E-<endpoint id>-password).
package com.dallara.situate.domain;

import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.EndpointData;
import com.dallara.situate.Principal;
import com.dallara.situate.agent.LocalHost;
import com.dallara.situate.agent.LocalUsers;
import com.dallara.situate.dommgr.UserData2;

public class LocalUserDataProvider implements UserDataProvider
{
    public Attributes getUserInfo(String id)
    {
        return LocalUsers.getUserInfo(id);
    }

    public Object findById(Principal caller, String id)
    {
        Attributes a = LocalUsers.getUserInfo(id);
        return a == null ? null : new UserData2(id, id, null, a);
    }

    public Object findByName(Principal caller, String name)
    {
        return findById(caller, name);
    }

    /** The first user whose info attribute key has the value. */
    public Object findByForeignId(Principal caller, String key, String value)
    {
        for (String id : LocalUsers.getLogins())
        {
            String v = LocalUsers.getInfoValue(id, key);
            if (v != null && v.equals(value))
                return new UserData2(id, id, null, LocalUsers.getUserInfo(id));
        }
        return null;
    }

    /** The endpoint's login and password; null when there is no such endpoint. */
    public String[] checkoutEndpointCredentials(Principal caller, String userId, String endpoint)
    {
        EndpointData e = LocalHost.findEndpoint(endpoint);
        if (e == null)
            return null;
        Attribute user = e.getAttributes().getAttribute("login");
        return new String[] { user == null ? null : user.toString(),
                LocalHost.getPassword("E-" + e.getId() + "-password") };
    }
}
