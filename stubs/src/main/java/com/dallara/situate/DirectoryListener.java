// Stand-in for the platform library's DirectoryListener (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface DirectoryListener
{
    void onObjectAdded(DirNameEntry name, Attributes attrs, Acl acl);

    void onObjectDeleted(DirNameEntry name, Attributes attrs);

    void onObjectModified(DirNameEntry name, Attributes attrs, Acl acl);

    void onLostConnection();

    void onConnected();
}
