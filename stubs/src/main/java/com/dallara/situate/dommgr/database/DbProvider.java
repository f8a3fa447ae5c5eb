// Stand-in for the platform's DbProvider, the domain database handed to a module at start-up
// (com.dallara.situate is not in the repository). The module never calls it.
package com.dallara.situate.dommgr.database;

public interface DbProvider
{
}
