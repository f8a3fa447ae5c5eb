// Part of the stand-in for the platform's host (com.dallara.situate is not in the repository):
// the users of this machine, read from the plain file <install>/users, one user a line:
//     login:password:group1,group2[:key=value;key=value]
// for example  Administrator:secret:Administrators:email=admin@localhost . Lines starting with #
// are comments. It also serves /user:id="login": getUser gives the user with its principal
// login@sit-<domain> and the token of its last password change (kept in memory); setUser writes
// the password of a change for sit-<domain> into the user's line (a ':' or line break is refused),
// replacing the file at once so that a sign-in never reads it half written.
package com.dallara.situate.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.dommgr.UserData2;
import com.dallara.situate.dommgr.UserPasswordChanges;

public class LocalUsers
{
    private static final HashMap<String, String> tokens = new HashMap<String, String>();

    /** The Principal of the user when the password matches, else null. */
    public static Principal validate(String login, String password)
    {
        String[] u = find(login);
        if (u == null || password == null || !u[1].equals(password))
            return null;
        return principal(u);
    }

    /** The Principal of a configured user, without a password check (service logins). */
    public static Principal login(String login)
    {
        String[] u = find(login);
        return u == null ? null : principal(u);
    }

    /** The logins of all configured users. */
    public static List<String> getLogins()
    {
        List<String> r = new ArrayList<String>();
        for (String[] u : read())
            r.add(u[0]);
        return r;
    }

    /** id, name, groups and the key=value attributes of a configured user, or null. */
    public static Attributes getUserInfo(String login)
    {
        String[] u = find(login);
        if (u == null)
            return null;
        Attributes a = new Attributes();
        a.setAttribute("id", u[0]);
        a.setAttribute("name", u[0]);
        a.setAttribute("groups", u[2]);
        for (String kv : u[3].split(";"))
        {
            int i = kv.indexOf('=');
            if (i > 0)
                a.setAttribute(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
        }
        return a;
    }

    /** One key=value attribute of a configured user, or null. */
    public static String getInfoValue(String login, String key)
    {
        String[] u = find(login);
        if (u == null)
            return null;
        for (String kv : u[3].split(";"))
        {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).trim().equals(key))
                return kv.substring(i + 1).trim();
        }
        return null;
    }

    /** getUser or setUser(UserData2, UserPasswordChanges) on /user:id="login". */
    static synchronized UserData2 execute(String login, String op, Object[] args) throws DirectoryException, IOException
    {
        String[] u = find(login);
        if (u == null)
            throw new NotFoundException("user", new Attribute[] { new Attribute(String.valueOf(login)) });
        PrincipalName name = principal(u).getSituateUser();
        if (op.equals("setUser"))
        {
            for (UserPasswordChanges.UserPasswordChange c : ((UserPasswordChanges) args[1]).getPasswordChanges())
            {
                if (!name.getAuthService().equals(c.getAuthService()))
                    continue;
                String password = new String(c.getPassword());
                if (password.matches("(?s).*[:\\r\\n].*"))
                    throw new BadArgumentException("badPassword", new Attribute[] { new Attribute(login) });
                Path f = file();
                List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                for (int i = 0; i < lines.size(); i++)
                {
                    String[] p = lines.get(i).trim().split(":", 3);
                    if (p.length >= 2 && p[0].equals(login))
                    {
                        p[1] = password;
                        lines.set(i, String.join(":", p));
                    }
                }
                Files.move(Files.write(f.resolveSibling("users.tmp"), lines, StandardCharsets.UTF_8), f,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                tokens.put(login, c.getPasswordToken());
            }
            return null;
        }
        UserData2 d = new UserData2(login, login, null, getUserInfo(login));
        UserData2.PrincipalNameAndPasswordToken p = new UserData2.PrincipalNameAndPasswordToken();
        p.setPrincipalName(name);
        p.setPasswordToken(tokens.get(login));
        d.getPrincipals().add(p);
        return d;
    }

    private static Path file()
    {
        return Paths.get(LocalHost.getInstallPath(), "users");
    }

    static String[] find(String login)
    {
        if (login == null)
            return null;
        for (String[] u : read())
            if (u[0].equals(login))
                return u;
        return null;
    }

    private static List<String[]> read()
    {
        List<String[]> r = new ArrayList<String[]>();
        try
        {
            for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8))
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] p = line.split(":", 4);
                if (p.length >= 2)
                    r.add(new String[] { p[0], p[1], p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : "" });
            }
        }
        catch (IOException e)
        {
            // no users file: nobody can sign in
        }
        return r;
    }

    private static String[] groups(String[] u)
    {
        return u[2].trim().isEmpty() ? new String[0] : u[2].trim().split("\\s*,\\s*");
    }

    private static Principal principal(String[] u)
    {
        return new Principal(new PrincipalName(u[0], "sit-" + LocalHost.getDomain(), false), groups(u), null);
    }
}
