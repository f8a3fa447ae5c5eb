// Stand-in for the platform library's DirectoryChangeHelper: a provider's change notices go to the
// DirectoryListeners registered on its class name or on the root (com.dallara.situate is not in the
// repository).
package com.dallara.situate;

public class DirectoryChangeHelper
{
    private final String className;

    DirectoryChangeHelper(String className)
    {
        this.className = className;
    }

    public void notifyDirectoryAdd(DirNameEntry name, Attributes attrs, Acl acl)
    {
        for (DirectoryListener l : Directory.listenersFor(className))
            l.onObjectAdded(name, attrs, acl);
    }

    public void notifyDirectoryModify(DirNameEntry name, Attributes attrs, Acl acl)
    {
        for (DirectoryListener l : Directory.listenersFor(className))
            l.onObjectModified(name, attrs, acl);
    }

    public void notifyDirectoryDelete(DirNameEntry name, Attributes attrs)
    {
        for (DirectoryListener l : Directory.listenersFor(className))
            l.onObjectDeleted(name, attrs);
    }

    public void notifyDirectoryDeleteMulti(DirNameEntry[] names, Attributes[] attrs)
    {
        for (int i = 0; i < names.length; i++)
            notifyDirectoryDelete(names[i], attrs == null ? null : attrs[i]);
    }
}
