// Stand-in for the platform library's sel.Location (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import java.io.Serializable;

/** A place in a script: its source name and line. */
public class Location implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String source;
    private final int line;

    Location(String source, int line)
    {
        this.source = source;
        this.line = line;
    }

    @Override
    public String toString()
    {
        return source + ":" + line;
    }
}
