// Part of the stand-in for the platform's host (com.dallara.situate is not in the repository): the
// endpoints //endpoint:id="E" of <install>/endpoints, acting on this machine. Their operations are
// lengthy ops: the end goes out as a SitEvent (2 done with the result, 3 failed with the error),
// named by the guid the caller passes.
//   mail (type=mail)   send(to, cc, from, subject, body, headers, guid) and send2(the same, bcc,
//                      html part, text part, n, then n pairs kind, "`kind`cid`dirname"): each message
//                      is written as a file <install>/outbox/<guid>.eml
//   ssh (type=ssh)     send / expect(session, workflowId, sessionTaskName, taskName, guid, host, port,
//                      daysToKeep, command): the command runs here with "sh -c" (no SSH connection);
//                      its output is the result, a non-zero exit fails
//   websvc (type=websvc) exec(session, instanceId, taskName, guid, url, verb, daysToKeep, inputs): the
//                      HTTP call (verb 0 GET, 1 POST, 2 PUT, 3 DELETE); the response body is the
//                      result, an HTTP status of 400 or more fails
//   mail tail          startTail(id, triggerName, filters) / stopTail(id): each message file dropped in
//                      <install>/inbox/<endpoint id>/ (header lines "Name: value", a blank line, the
//                      body) is delivered, then deleted, as an EMAIL SitEvent for the tail id, its task
//                      log the message as JSON: the headers by name, "body" and "pieces" (no MIME
//                      parts here)
package com.dallara.situate.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.dallara.situate.EndpointData;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;

public class LocalEndpoints
{
    private static final String[] VERBS = { "GET", "POST", "PUT", "DELETE" };
    /** the running mail tails by tail id */
    private static final ConcurrentHashMap<String, Thread> tails = new ConcurrentHashMap<String, Thread>();

    static Object execute(Principal caller, EndpointData e, String op, Object[] args, String guid) throws Exception
    {
        if (args == null)
            args = new Object[0];
        if (op.equals("eventGetStatus") || op.equals("eventRemove"))
            return LocalAgent.lengthyOp(op, args);
        final String g;
        Object r;
        if ("mail".equals(e.getType()) && (op.equals("send") || op.equals("send2")))
        {
            g = guid != null ? guid : args.length > 6 && args[6] != null ? (String) args[6]
                    : SituateFactory.getInstance().makeMiniGUID();
            try
            {
                r = mail(e, op, args, g);
            }
            catch (IOException ex)
            {
                LocalAgent.lengthyEvent(e.getId(), g, 3, null, ex.toString());
                throw ex;
            }
            LocalAgent.lengthyEvent(e.getId(), g, 2, r, null);
            return r;
        }
        if ("mail".equals(e.getType()) && op.equals("startTail"))
        {
            tail(e, (String) args[0], (String) args[1]);
            return null;
        }
        if ("mail".equals(e.getType()) && op.equals("stopTail"))
        {
            tails.remove((String) args[0]);
            return null;
        }
        if ("ssh".equals(e.getType()) && (op.equals("send") || op.equals("expect")))
        {
            g = guid != null ? guid : (String) args[4];
            final String cmd = (String) args[8];
            run(e, g, () -> ssh(cmd));
            return null;
        }
        if ("websvc".equals(e.getType()) && op.equals("exec"))
        {
            g = guid != null ? guid : (String) args[3];
            final String url = (String) args[4];
            final int verb = ((Number) args[5]).intValue();
            run(e, g, () -> http(url, verb));
            return null;
        }
        throw new NotImplementedException();
    }

    private interface Work
    {
        Object call() throws Exception;
    }

    /** Runs the work on its own thread and reports its end as the lengthy op's event. */
    private static void run(final EndpointData e, final String guid, final Work w)
    {
        Thread t = new Thread(() -> {
            try
            {
                LocalAgent.lengthyEvent(e.getId(), guid, 2, w.call(), null);
            }
            catch (Exception ex)
            {
                LocalAgent.lengthyEvent(e.getId(), guid, 3, null, ex.getMessage());
            }
        }, "endpoint " + e.getId() + " " + guid);
        t.setDaemon(true);
        t.start();
    }

    /** Watches the endpoint's inbox folder once a second while the tail is on. */
    private static void tail(final EndpointData e, final String id, final String triggerName)
    {
        final File inbox = new File(LocalHost.getInstallPath(), "inbox/" + e.getId());
        inbox.mkdirs();
        Thread t = new Thread(() -> {
            while (tails.get(id) == Thread.currentThread())
            {
                File[] fs = inbox.listFiles();
                if (fs != null)
                    for (File f : fs)
                        if (f.isFile())
                            try
                            {
                                SitEvent ev = new SitEvent("", null, "EMAIL", "mail", id, triggerName, null, null);
                                ev.setTaskLog(message(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                                Files.delete(f.toPath());
                                SitEventHelper.broadcastEvent(ev);
                            }
                            catch (IOException ex)
                            {
                                // not readable yet: the next round
                            }
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                    return;
                }
            }
        }, "mail tail " + id);
        t.setDaemon(true);
        tails.put(id, t);
        t.start();
    }

    @SuppressWarnings("unchecked")
    private static String message(String text)
    {
        JSONObject m = new JSONObject();
        int end = text.indexOf("\n\n");
        for (String line : (end < 0 ? text : text.substring(0, end)).split("\n"))
        {
            int i = line.indexOf(':');
            if (i > 0)
                m.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        m.put("body", end < 0 ? "" : text.substring(end + 2));
        m.put("pieces", new JSONArray());
        return m.toJSONString();
    }

    private static String mail(EndpointData e, String op, Object[] args, String guid) throws IOException
    {
        File f = new File(LocalHost.getInstallPath(), "outbox/" + guid + ".eml");
        f.getParentFile().mkdirs();
        StringBuilder b = new StringBuilder();
        String[] names = { "To", "Cc", "From", "Subject" };
        for (int i = 0; i < names.length && i < args.length; i++)
            b.append(names[i]).append(": ").append(args[i] == null ? "" : args[i]).append('\n');
        if (op.equals("send2") && args.length > 7 && args[7] != null && !args[7].toString().isEmpty())
            b.append("Bcc: ").append(args[7]).append('\n');
        b.append("Date: ").append(new Date()).append('\n');
        b.append("X-Endpoint: ").append(e.getId()).append('\n');
        if (op.equals("send2") && args.length > 10)
        {
            int n = ((Number) args[10]).intValue();
            for (int i = 0; i < n; i++)
                b.append("X-Attachment: ").append(args[12 + 2 * i]).append('\n');
        }
        if (args.length > 5 && args[5] != null && !args[5].toString().isEmpty())
            b.append(args[5]).append('\n');
        b.append('\n').append(args.length > 4 && args[4] != null ? args[4] : "").append('\n');
        if (op.equals("send2"))
            for (int i = 8; i < 10 && i < args.length; i++)
                if (args[i] != null && !args[i].toString().isEmpty())
                    b.append(args[i]).append('\n');
        Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static String ssh(String cmd) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String out = read(p.getInputStream());
        int rc = p.waitFor();
        if (rc != 0)
            throw new IOException("exit " + rc + ": " + out);
        return out;
    }

    private static String http(String url, int verb) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(verb >= 0 && verb < VERBS.length ? VERBS[verb] : "GET");
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String body = in == null ? "" : read(in);
        if (code >= 400)
            throw new IOException("HTTP " + code + ": " + body);
        return body;
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            o.write(buf, 0, n);
        in.close();
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }
}
