package com.dallara.wf.task.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributes;

/**
 * What the tests of this package add to the server's install folder before it starts (called from
 * each test class's beforeStart, see WfServerRunner): users for file ownership, the interact mail
 * template and gateway address, a CMDB class and the endpoints of the endpoint stand-in.
 */
final class InModule
{
    /** the user and the group this process creates files as */
    static final String OWNER, GROUP;

    static
    {
        try
        {
            Path f = Files.createTempFile("owner", null);
            PosixFileAttributes a = Files.readAttributes(f, PosixFileAttributes.class);
            OWNER = a.owner().getName();
            GROUP = a.group().getName();
            Files.delete(f);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private InModule()
    {
    }

    static void install(File install) throws IOException
    {
        // the owner and group of this process's files, as platform users (FileOperation checks the names)
        Files.write(new File(install, "users").toPath(), (OWNER + ":x:Users\n" + GROUP + ":x:Users\n").getBytes(),
                StandardOpenOption.APPEND);
        new File(install, "data/cmdb").mkdirs();
        Files.write(new File(install, "data/cmdb/classes").toPath(), "Server\n".getBytes());
        new File(install, "data/templates").mkdirs();
        Files.write(new File(install, "data/templates/interact.txt").toPath(),
                "<p>Choose on the workflow gateway.</p>\n".getBytes());
        // the web gateway address that Interact mails carry
        Files.write(new File(install, "domain.properties").toPath(), "mobileGwHost=localhost\nmobileGwPort=8443\n".getBytes());
        String[][] endpoints = { { "Mail", "mail" }, { "DefaultEmail", "mail" }, { "Ssh", "ssh" }, { "Web", "websvc" } };
        for (String[] e : endpoints)
            Files.write(new File(install, "endpoints/" + e[0] + ".properties").toPath(),
                    ("name=" + e[0] + "\ntype=" + e[1] + "\n").getBytes());
    }
}
