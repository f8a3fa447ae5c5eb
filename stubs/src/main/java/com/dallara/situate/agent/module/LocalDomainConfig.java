// Part of the stand-in for the platform's host (com.dallara.situate is not in the repository): the
// domain settings handed to the workflow module, from <install>/domain.properties. It implements
// the module's interface com.dallara.wf.DomainConfigHelper, so the module's ModuleClassLoader
// defines it (see LocalCalendarProvider).
package com.dallara.situate.agent.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.dallara.wf.DomainConfigHelper;

public class LocalDomainConfig implements DomainConfigHelper
{
    private final File file;

    public LocalDomainConfig(String installPath)
    {
        file = new File(installPath, "domain.properties");
    }

    public Properties getDomainProperties()
    {
        Properties p = new Properties();
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                p.load(in);
            }
            catch (IOException e)
            {
                // unreadable: no settings
            }
        }
        return p;
    }
}
