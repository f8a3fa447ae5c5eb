// Stand-in for the platform's LogHelper (com.dallara.situate is not in the repository): the
// platform rotates the registered log directories; on one machine it only makes sure they exist.
package com.dallara.situate.agent;

import java.io.File;

public class LogHelper
{
    public static void addLog(String dir)
    {
        new File(dir).mkdirs();
    }
}
