// Stand-in for the platform library's db.DatabaseDriver (com.dallara.situate is not in the repository).
package com.dallara.situate.db;

/** The SQL dialect of a database endpoint. */
public enum DatabaseDriver
{
    MYSQL
}
