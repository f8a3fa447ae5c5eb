// Stand-in for the platform library's DirectorySPI, the interface of a federated directory provider
// (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface DirectorySPI
{
    DirectoryObject resolve(Principal caller, DirectoryObject parent, DirNameEntry name) throws DirectoryException;

    void search(Principal caller, SearchHelper helper, DirectoryObject from, DirNameEntry pattern,
            DirectoryEnumeration results) throws DirectoryException;

    Attributes getAttributes(Principal caller, DirectoryObject obj) throws DirectoryException;

    Acl getAcl(Principal caller, DirectoryObject obj) throws DirectoryException;

    Object execute(Principal caller, DirectoryObject obj, String op, Object[] args) throws Exception;
}
