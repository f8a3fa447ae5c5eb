// Stand-in for the platform library's Directory (com.dallara.situate is not in the repository).
// One in-process directory: providers federate under the class name of the entries they serve; a
// name is resolved entry by entry through its provider, and the call reaches the provider's
// DirectorySPI method with the caller's Principal (the one bound by GuardedOperation, else the
// Directory's login Principal). Names the module does not serve (//host:, //endpoint:, /user: ...)
// go to the local host stand-in (agent.LocalHost). Asynchronous calls complete on the ThreadPool. A
// DirectoryListener's onConnected comes from the ThreadPool a moment after addListener, as a directory
// server's notice comes after the registration's round trip, not from inside addListener.
package com.dallara.situate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dallara.situate.agent.LocalHost;
import com.dallara.situate.alert.AlertListener;

public class Directory
{
    /** how long after addListener the listener hears onConnected: a directory server's round trip */
    private static final int CONNECT_DELAY_MS = 100;
    private static final ThreadLocal<Principal> threadPrincipal = new ThreadLocal<Principal>();
    private static final ConcurrentHashMap<String, DirectorySPI> providersByClass = new ConcurrentHashMap<String, DirectorySPI>();
    private static final ConcurrentHashMap<String, DirectoryChangeHelper> helpers = new ConcurrentHashMap<String, DirectoryChangeHelper>();
    private static final CopyOnWriteArrayList<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();
    private static final CopyOnWriteArrayList<AlertListener> alertListeners = new CopyOnWriteArrayList<AlertListener>();

    private final Principal loginPrincipal;

    Directory(Principal loginPrincipal)
    {
        this.loginPrincipal = loginPrincipal;
    }

    static Principal setThreadPrincipal(Principal p)
    {
        Principal old = threadPrincipal.get();
        threadPrincipal.set(p);
        return old;
    }

    private Principal caller()
    {
        Principal p = threadPrincipal.get();
        return p != null ? p : loginPrincipal;
    }

    public Principal getLoginPrincipal()
    {
        return loginPrincipal;
    }

    // ---- providers ----

    public String federate(DirectorySPI provider, String className, boolean replace)
    {
        providersByClass.put(className, provider);
        helpers.putIfAbsent(className, new DirectoryChangeHelper(className));
        return className;
    }

    public DirectoryChangeHelper getChangeHelper(String domainId)
    {
        return helpers.computeIfAbsent(domainId, DirectoryChangeHelper::new);
    }

    // ---- calls ----

    public FutureResult execute(DirName dn, FutureResultListener listener, String op, Object[] args)
    {
        return executeWithLengthyOp(dn, null, listener, op, args);
    }

    public FutureResult executeWithLengthyOp(final DirName dn, final String guid, FutureResultListener listener,
            final String op, final Object[] args)
    {
        final FutureResult fr = new FutureResult(listener);
        final Principal p = caller();
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ThreadPool.queueWork(new Runnable()
        {
            public void run()
            {
                Thread t = Thread.currentThread();
                ClassLoader oldCl = t.getContextClassLoader();
                Principal old = setThreadPrincipal(p);
                t.setContextClassLoader(cl);
                Object r = null;
                Exception ex = null;
                try
                {
                    r = call(p, dn, op, args, guid);
                }
                catch (Exception e)
                {
                    ex = e;
                }
                catch (Throwable e)
                {
                    ex = new DirectoryException("internalError", null, e);
                }
                finally
                {
                    setThreadPrincipal(old);
                    t.setContextClassLoader(oldCl);
                }
                fr.complete(r, ex);
            }
        });
        return fr;
    }

    public Object executeWait(DirName dn, String op, Object[] args, int timeoutMs) throws DirectoryException
    {
        try
        {
            return call(caller(), dn, op, args, null);
        }
        catch (DirectoryException | RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new DirectoryException("internalError", new Attribute[] { new Attribute(String.valueOf(e)) }, e);
        }
    }

    public DirectoryEnumeration search(DirName dn, boolean subtree, String[] attrs) throws DirectoryException
    {
        Principal p = caller();
        Name n = Name.parse(dn);
        DirectoryEnumeration results = new DirectoryEnumeration();
        DirectorySPI spi = n.remote ? null : providersByClass.get(n.className(0));
        if (spi == null)
        {
            LocalHost.search(p, n.remote, n.entries, results);
            return results;
        }
        DirectoryObject from = resolve(p, spi, n.entries, n.entries.size() - 1);
        spi.search(p, new SearchHelper(), from, n.entries.get(n.entries.size() - 1), results);
        return results;
    }

    public Attributes getAttributes(DirName dn) throws DirectoryException
    {
        Principal p = caller();
        Name n = Name.parse(dn);
        DirectorySPI spi = n.remote ? null : providersByClass.get(n.className(0));
        if (spi == null)
            return LocalHost.getAttributes(p, n.remote, n.entries);
        return spi.getAttributes(p, resolve(p, spi, n.entries, n.entries.size()));
    }

    public Acl getAcl(DirName dn) throws DirectoryException
    {
        Principal p = caller();
        Name n = Name.parse(dn);
        DirectorySPI spi = n.remote ? null : providersByClass.get(n.className(0));
        if (spi == null)
            return LocalHost.getAcl(p, n.remote, n.entries);
        return spi.getAcl(p, resolve(p, spi, n.entries, n.entries.size()));
    }

    private static Object call(Principal p, DirName dn, String op, Object[] args, String guid) throws Exception
    {
        Name n = Name.parse(dn);
        DirectorySPI spi = n.remote ? null : providersByClass.get(n.className(0));
        if (spi == null)
            return LocalHost.execute(p, n.remote, n.entries, op, args, guid);
        return spi.execute(p, resolve(p, spi, n.entries, n.entries.size()), op, args);
    }

    private static DirectoryObject resolve(Principal p, DirectorySPI spi, List<DirNameEntry> entries, int count)
            throws DirectoryException
    {
        DirectoryObject o = null;
        for (int i = 0; i < count; i++)
            o = spi.resolve(p, o, entries.get(i));
        return o;
    }

    // ---- listeners ----

    public void addListener(DirName dn, DirectoryListener l) throws DirectoryException
    {
        Name n = Name.parse(dn);
        String cls = n.entries.isEmpty() ? null : n.className(n.entries.size() - 1);
        listeners.add(new Object[] { cls, l, this });
        ThreadPool.setTimer(l::onConnected, CONNECT_DELAY_MS);
    }

    public void removeListener(DirectoryListener l)
    {
        for (Object[] e : listeners)
            if (e[1] == l)
                listeners.remove(e);
    }

    public void addAlertListener(DirName dn, AlertListener l) throws DirectoryException
    {
        alertListeners.add(l);
        l.onAlertListenerConnected();
    }

    /** The registered alert listeners (used by monitor.Alert to deliver alerts in process). */
    public static List<AlertListener> getAlertListeners()
    {
        return alertListeners;
    }

    static List<DirectoryListener> listenersFor(String className)
    {
        List<DirectoryListener> r = new ArrayList<DirectoryListener>();
        for (Object[] e : listeners)
            if (e[0] == null || e[0].equals(className))
                r.add((DirectoryListener) e[1]);
        return r;
    }

    public void relogin() throws DirectoryException
    {
    }

    public void logout()
    {
        for (Object[] e : listeners)
            if (e[2] == this)
                listeners.remove(e);
    }

    // ---- names ----

    /** A DirName split into its entries; "//" marks a name on a host or endpoint. */
    static final class Name
    {
        boolean remote;
        final List<DirNameEntry> entries = new ArrayList<DirNameEntry>();

        String className(int i)
        {
            return entries.get(i).getClassname();
        }

        static Name parse(DirName dn) throws DirectoryException
        {
            String s = dn.toString().trim();
            Name n = new Name();
            n.remote = s.startsWith("//");
            for (String part : split(s))
                n.entries.add(DirNameEntry.createFromString(part));
            return n;
        }

        /** Splits at the slashes that are outside quotes. */
        static List<String> split(String s)
        {
            List<String> parts = new ArrayList<String>();
            StringBuilder cur = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (c == '"')
                    quoted = !quoted;
                if (c == '\\' && quoted && i + 1 < s.length())
                {
                    cur.append(c).append(s.charAt(++i));
                    continue;
                }
                if (c == '/' && !quoted)
                {
                    if (cur.length() > 0)
                        parts.add(cur.toString());
                    cur.setLength(0);
                }
                else
                    cur.append(c);
            }
            if (cur.length() > 0)
                parts.add(cur.toString());
            return parts;
        }
    }
}
