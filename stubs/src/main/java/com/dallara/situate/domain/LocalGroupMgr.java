// Part of the stand-in for the platform's domain manager (com.dallara.situate is not in the
// repository): groups read from the plain file <install>/groups, one group a line:
//     class:name:member1,member2
// for example  asset:web:XonaServer,web1 . A group's id is its name and its path "/<name>".
package com.dallara.situate.domain;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.dallara.situate.agent.LocalHost;
import com.dallara.situate.grouping.Group;

public class LocalGroupMgr implements GroupMgr
{
    public String[] getMembers(String groupClass, String group)
    {
        Group g = findGroupById(groupClass, group);
        return g == null ? null : g.getMembers().toArray(new String[0]);
    }

    /** The members of the group whose names match the glob pattern (* and ?). */
    public String[] findMembers(String groupClass, String group, String pattern)
    {
        String[] m = getMembers(groupClass, group);
        if (m == null)
            return null;
        Pattern p = Pattern.compile(pattern == null ? ".*"
                : ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        List<String> r = new ArrayList<String>();
        for (String s : m)
            if (p.matcher(s).matches())
                r.add(s);
        return r.toArray(new String[0]);
    }

    public Group findGroupByPath(String groupClass, String path)
    {
        if (path == null)
            return null;
        return findGroupById(groupClass, path.startsWith("/") ? path.substring(1) : path);
    }

    public Group findGroupById(String groupClass, String id)
    {
        File f = new File(LocalHost.getInstallPath(), "groups");
        if (!f.isFile())
            return null;
        try
        {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                String[] p = line.trim().split(":", 3);
                if (p.length == 3 && p[0].equals(groupClass) && p[1].equals(id))
                {
                    ArrayList<String> members = new ArrayList<String>();
                    for (String s : p[2].split(","))
                        if (!s.trim().isEmpty())
                            members.add(s.trim());
                    return new Group(p[1], p[1], null, members);
                }
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return null;
    }

}
