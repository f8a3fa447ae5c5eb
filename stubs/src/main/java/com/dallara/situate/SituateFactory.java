// Stand-in for the platform library's SituateFactory (com.dallara.situate is not in the repository).
// Ids, the one in-process Directory, and sign-in against the users file of the host install folder
// (see agent.LocalUsers).
package com.dallara.situate;

import java.security.SecureRandom;
import java.util.UUID;

import com.dallara.situate.agent.LocalUsers;

public class SituateFactory implements Situate
{
    private static final SituateFactory instance = new SituateFactory();
    private static final SecureRandom random = new SecureRandom();

    private final Directory initial = new Directory(null);

    public static SituateFactory getInstance()
    {
        return instance;
    }

    public String makeGUID()
    {
        return UUID.randomUUID().toString();
    }

    public String makeMiniGUID()
    {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE | 1L << 62);
    }

    public Directory getInitialDirectory()
    {
        return initial;
    }

    /** Serialisation ids matter only between processes; in one process there is nothing to do. */
    public void registerClass(int id, Class<?> c)
    {
    }

    /** Returns a Directory acting for the user, or null when the login or password is wrong. */
    public Directory authenticate(String domain, String server, String port, String login, String password,
            AuthUpdateListener listener) throws DirectoryException
    {
        Principal p = LocalUsers.validate(login, password);
        return p == null ? null : new Directory(p);
    }

    /** A Directory acting for an already signed-in Principal (used by the host's service logins). */
    public Directory getDirectory(Principal p)
    {
        return new Directory(p);
    }
}
