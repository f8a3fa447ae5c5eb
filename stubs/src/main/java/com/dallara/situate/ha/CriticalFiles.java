// Stand-in for the platform's CriticalFiles registry (com.dallara.situate is not in the repository).
// With one machine there is no replica; the registry only keeps the list.
package com.dallara.situate.ha;

import java.util.concurrent.CopyOnWriteArrayList;

public class CriticalFiles
{
    private static final CopyOnWriteArrayList<CriticalFile> files = new CopyOnWriteArrayList<CriticalFile>();

    public static void add(CriticalFile f)
    {
        files.add(f);
    }
}
