// Stand-in for the platform library's Situate entry point (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface Situate
{
    String makeGUID();

    String makeMiniGUID();

    Directory getInitialDirectory();

    void registerClass(int id, Class<?> c);

    Directory authenticate(String domain, String server, String port, String login, String password,
            AuthUpdateListener listener) throws DirectoryException;
}
