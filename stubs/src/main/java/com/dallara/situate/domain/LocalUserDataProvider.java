// Part of the stand-in for the platform's domain manager (com.dallara.situate is not in the
// repository): user data from the users file of the host install folder (agent.LocalUsers). A
// user's info holds id, name, groups and the optional attributes of its line (email=...).
package com.dallara.situate.domain;

import com.dallara.situate.Attributes;
import com.dallara.situate.Principal;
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

    /** Endpoint credentials are not kept per user here. */
    public String[] checkoutEndpointCredentials(Principal caller, String userId, String endpoint)
    {
        return null;
    }
}
