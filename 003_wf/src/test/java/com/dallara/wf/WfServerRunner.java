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
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside a workflow server started the way ModuleLauncher starts it: a temporary
 * copy of 003_wf/install (which the class's static beforeStart(File), if any, may add to), a ModuleClassLoader on
 * it and WorkflowServerMain.moduleMain. The test class itself is loaded through that class loader,
 * so the workflow types it uses are the server's, and the platform classes it uses are those of the
 * launcher's platform class loader. The server is shut down after the class.
 */
public class WfServerRunner extends BlockJUnit4ClassRunner {

    private static TemporaryFolder tmp;
    private static ClassLoader platform;
    private static ClassLoader mcl;

    public WfServerRunner(Class<?> c) throws InitializationError {
        super(start(c));
    }

    private static Class<?> start(Class<?> c) throws InitializationError {
        try {
            tmp = new TemporaryFolder();
            tmp.create();
            File install = tmp.newFolder("install");
            copy(new File("003_wf/install").toPath(), install.toPath());
            try {
                c.getMethod("beforeStart", File.class).invoke(null, install);
            } catch (NoSuchMethodException e) {
                // nothing to add
            }
            platform = ModuleLauncher.platformLoader("org.junit.", "org.hamcrest.", "junit.");
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(platform);
            try {
                mcl = (ClassLoader) platform.loadClass(ModuleLauncher.class.getName())
                        .getMethod("start", String.class, String.class, String[].class)
                        .invoke(null, install.getPath(), ModuleLauncher.WF_MAIN, ModuleLauncher.WF_PACKAGES);
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
            return mcl.loadClass(c.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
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

    @Override
    protected Statement classBlock(RunNotifier notifier) {
        final Statement inner = super.classBlock(notifier);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                Thread t = Thread.currentThread();
                ClassLoader old = t.getContextClassLoader();
                t.setContextClassLoader(mcl);
                try {
                    inner.evaluate();
                } finally {
                    t.setContextClassLoader(old);
                    stop();
                }
            }
        };
    }

    private static void stop() throws Exception {
        Object wfm = Class.forName("com.dallara.wf.WorkflowMgrImpl", true, mcl).getField("instance").get(null);
        wfm.getClass().getMethod("shutdown").invoke(wfm);
        platform.loadClass("com.dallara.situate.agent.SitEventHelper")
                .getMethod("removeSitEventListener", platform.loadClass("com.dallara.situate.agent.SitEventListener"))
                .invoke(null, wfm);
        ((Closeable) mcl).close();
        tmp.delete();
    }
}
