// Stand-in for the platform's module host (com.dallara.situate is not in the repository): starts
// the workflow module, and on request the web gateway, in this process and keeps running.
//   java com.dallara.situate.agent.ModuleLauncher <wf install folder> [--web <web install folder>]
// For each module it builds a ModuleClassLoader on the install folder over this process's class
// path, loads the module's entry class through it and calls its moduleMain(ModuleClassLoader,
// Properties) with the properties of <install>/module.properties (empty when absent). The first
// module's install folder is the host's (users, assets, endpoints, see LocalHost).
// The platform itself (these stand-ins and the libraries) runs in its own class loader over the
// same class path that does not see the modules' classes, as on the platform, where libraries such
// as XStream find a module's classes only through the thread's context class loader.
package com.dallara.situate.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ModuleLauncher
{
    public static final String WF_MAIN = "com.dallara.wf.WorkflowServerMain";
    public static final String[] WF_PACKAGES = { "com.dallara.wf.", "com.dallara.situate.agent.module." };
    static final String WEB_MAIN = "com.dallara.web.server.ServerMain";
    static final String[] ALL_MODULE_PACKAGES = { "com.dallara.wf.", "com.dallara.situate.agent.module.", "com.dallara.web." };

    private static PlatformLoader platform;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1 && !(args.length == 3 && args[1].equals("--web")))
        {
            System.err.println("usage: ModuleLauncher <wf install folder> [--web <web install folder>]");
            System.exit(1);
        }
        ClassLoader p = platformLoader();
        Thread.currentThread().setContextClassLoader(p);
        p.loadClass(ModuleLauncher.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
    }

    /**
     * The platform's class loader (one per process): this process's class path without the
     * modules' packages. Names starting with one of shared are taken from this class's loader.
     */
    public static synchronized ClassLoader platformLoader(String... shared) throws MalformedURLException
    {
        if (platform == null)
            platform = new PlatformLoader(classPath(), shared, ModuleLauncher.class.getClassLoader());
        return platform;
    }

    /** Runs in the platform's loader: starts the modules and keeps running. */
    public static void run(String[] args) throws Exception
    {
        start(args[0], WF_MAIN, WF_PACKAGES);
        if (args.length == 3)
            start(args[2], WEB_MAIN, new String[] { "com.dallara.web." });
        Object forever = new Object();
        synchronized (forever)
        {
            forever.wait();
        }
    }

    /** Builds the module's class loader and runs its moduleMain on a thread whose context loader it is. */
    public static ModuleClassLoader start(String installPath, String mainClass, String[] modulePackages) throws Exception
    {
        if (!new File(installPath).isDirectory())
            throw new IOException("No install folder " + installPath);
        final ModuleClassLoader mcl = new ModuleClassLoader(installPath, classPath(), modulePackages,
                ModuleLauncher.class.getClassLoader());
        final Properties props = new Properties();
        File f = new File(installPath, "module.properties");
        if (f.isFile())
            try (InputStream in = new FileInputStream(f))
            {
                props.load(in);
            }
        Method m = Class.forName(mainClass, true, mcl).getMethod("moduleMain", ModuleClassLoader.class, Properties.class);
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(mcl);
        try
        {
            mcl.reportStatus(1);
            m.invoke(null, mcl, props);
            mcl.reportStatus(2);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(old);
        }
        return mcl;
    }

    /** Child-first over the class path; the modules' packages are not found. */
    static final class PlatformLoader extends URLClassLoader
    {
        static
        {
            registerAsParallelCapable();
        }

        private final String[] shared;

        PlatformLoader(URL[] classPath, String[] shared, ClassLoader parent)
        {
            super(classPath, parent);
            this.shared = shared.clone();
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            for (String p : ALL_MODULE_PACKAGES)
                if (name.startsWith(p))
                    throw new ClassNotFoundException(name);
            for (String p : shared)
                if (name.startsWith(p))
                    return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name))
            {
                Class<?> c = findLoadedClass(name);
                if (c == null)
                {
                    try
                    {
                        c = name.startsWith("java.") ? super.loadClass(name, false) : findClass(name);
                    }
                    catch (ClassNotFoundException e)
                    {
                        c = super.loadClass(name, false);
                    }
                }
                if (resolve)
                    resolveClass(c);
                return c;
            }
        }
    }

    private static URL[] classPath() throws MalformedURLException
    {
        List<URL> urls = new ArrayList<URL>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!p.isEmpty())
                urls.add(new File(p).toURI().toURL());
        return urls.toArray(new URL[0]);
    }
}
