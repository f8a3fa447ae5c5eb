package com.dallara.wf.task.remote;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

import com.dallara.situate.agent.ModuleClassLoader;

/**
 * Runs a test class inside the workflow module: the class is loaded through a ModuleClassLoader (as the
 * platform loads the module), so it sees the WorkflowMgrImpl that WorkflowServerMain.moduleMain started.
 * One server per JVM, on a temporary install folder.
 */
public class InModule extends BlockJUnit4ClassRunner
{
    private static ModuleClassLoader mcl;

    public InModule(Class<?> klass) throws InitializationError
    {
        super(load(klass));
    }

    private static synchronized Class<?> load(Class<?> klass) throws InitializationError
    {
        try
        {
            if (mcl == null)
            {
                File install = Files.createTempDirectory("wf-install").toFile();
                Files.write(new File(install, "users").toPath(),
                        "Administrator:admin:Administrators\n".getBytes());
                List<URL> urls = new ArrayList<URL>();
                for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
                    if (!p.isEmpty())
                        urls.add(new File(p).toURI().toURL());
                mcl = new ModuleClassLoader(install.getPath(), urls.toArray(new URL[0]),
                        new String[] { "com.dallara.wf.", "com.dallara.situate.agent.module." },
                        InModule.class.getClassLoader());
                ClassLoader old = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(mcl);
                try
                {
                    Class.forName("com.dallara.wf.WorkflowServerMain", true, mcl)
                            .getMethod("moduleMain", ModuleClassLoader.class, Properties.class)
                            .invoke(null, mcl, new Properties());
                }
                finally
                {
                    Thread.currentThread().setContextClassLoader(old);
                }
            }
            return Class.forName(klass.getName(), true, mcl);
        }
        catch (ReflectiveOperationException | IOException e)
        {
            throw new InitializationError(e);
        }
    }
}
