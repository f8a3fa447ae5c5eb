package com.dallara.wf;

import com.dallara.situate.agent.ModuleLauncher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside a workflow server started the way ModuleLauncher starts it: a temporary
 * copy of wf/install (which the class's static beforeStart(File), if any, may add to), a
 * ModuleClassLoader on it and WorkflowServerMain.moduleMain. The test class itself is then loaded
 * through that class loader, so the workflow types it uses are the server's, and the platform
 * classes it uses are those of the launcher's platform class loader. The server is shut down after
 * the class.
 */
public class WfServerRunner extends Runner {

    private final Class<?> testClass;
    private final Description description;

    public WfServerRunner(Class<?> c) throws InitializationError {
        testClass = c;
        description = new BlockJUnit4ClassRunner(c).getDescription();
    }

    @Override
    public Description getDescription() {
        return description;
    }

    @Override
    public void run(RunNotifier notifier) {
        TemporaryFolder tmp = new TemporaryFolder();
        ClassLoader platform;
        ClassLoader mcl;
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        try {
            tmp.create();
            File install = tmp.newFolder("install");
            copy(new File("wf/install").toPath(), install.toPath());
            try {
                testClass.getMethod("beforeStart", File.class).invoke(null, install);
            } catch (NoSuchMethodException e) {
                // nothing to add
            }
            platform = ModuleLauncher.platformLoader("org.junit.", "org.hamcrest.", "junit.");
            t.setContextClassLoader(platform);
            mcl = (ClassLoader) platform.loadClass(ModuleLauncher.class.getName())
                    .getMethod("start", String.class, String.class, String[].class)
                    .invoke(null, install.getPath(), ModuleLauncher.WF_MAIN, ModuleLauncher.WF_PACKAGES);
        } catch (Throwable e) {
            t.setContextClassLoader(old);
            notifier.fireTestFailure(new Failure(description, e));
            tmp.delete();
            return;
        }
        try {
            t.setContextClassLoader(mcl);
            new BlockJUnit4ClassRunner(mcl.loadClass(testClass.getName())).run(notifier);
        } catch (Throwable e) {
            notifier.fireTestFailure(new Failure(description, e));
        } finally {
            t.setContextClassLoader(old);
            try {
                stop(platform, mcl);
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(description, e));
            }
            tmp.delete();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void stop(ClassLoader platform, ClassLoader mcl) throws Exception {
        Object wfm = Class.forName("com.dallara.wf.WorkflowMgrImpl", true, mcl).getField("instance").get(null);
        wfm.getClass().getMethod("shutdown").invoke(wfm);
        platform.loadClass("com.dallara.situate.agent.SitEventHelper")
                .getMethod("removeSitEventListener", platform.loadClass("com.dallara.situate.agent.SitEventListener"))
                .invoke(null, wfm);
        ((Closeable) mcl).close();
    }
}
