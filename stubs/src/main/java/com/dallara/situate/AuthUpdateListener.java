// Stand-in for the platform library's AuthUpdateListener (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface AuthUpdateListener
{
    void authUpdate(String servername, boolean isIP, boolean isOnline);
}
