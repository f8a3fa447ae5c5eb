package com.dallara.web.auth;

import com.dallara.situate.Directory;

import java.security.Principal;

/**
 * A user logged in to the Situate server, with the directory connection of the login.
 */
public class SituateUser implements Principal {

    private final String name;
    private final Directory directory;

    public SituateUser(String name, Directory directory) {
        this.name = name;
        this.directory = directory;
    }

    @Override
    public String getName() {
        return name;
    }

    public Directory getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return name;
    }
}
