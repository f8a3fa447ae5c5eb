// Stand-in for the platform's AlertDefinitionManager (com.dallara.situate is not in the
// repository). The catalogue is a properties file, or a folder of *.properties files, with for
// each alert id the keys <id>.short, <id>.long and <id>.description (format strings for
// String.format).
package com.dallara.situate.alert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AlertDefinitionManager
{
    private final Properties catalog = new Properties();

    public void load(File f)
    {
        File[] files = f.isDirectory() ? f.listFiles((d, n) -> n.endsWith(".properties")) : new File[] { f };
        if (files == null)
            return;
        for (File x : files)
        {
            if (!x.isFile())
                continue;
            try (InputStream in = new FileInputStream(x))
            {
                catalog.load(in);
            }
            catch (IOException e)
            {
                // an unreadable catalogue file defines nothing
            }
        }
    }

    public AlertDefinition getAlertDefinition(String id)
    {
        String s = catalog.getProperty(id + ".short");
        if (s == null)
            return null;
        return new AlertDefinition(s, catalog.getProperty(id + ".long", s), catalog.getProperty(id + ".description", ""));
    }
}
