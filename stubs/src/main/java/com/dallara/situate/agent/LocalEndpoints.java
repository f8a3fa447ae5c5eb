// Part of the stand-in for the platform's host (com.dallara.situate is not in the repository): the
// endpoints //endpoint:id="E" of <install>/endpoints. A mail endpoint (type=mail) writes each
// message it is asked to send (send, send2) as a file in <install>/outbox; the progress of these
// lengthy ops is reported like the agent's. Other endpoint operations are not served here.
package com.dallara.situate.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import com.dallara.situate.EndpointData;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateFactory;

public class LocalEndpoints
{
    static Object execute(Principal caller, EndpointData e, String op, Object[] args, String guid) throws Exception
    {
        if (args == null)
            args = new Object[0];
        if (op.equals("eventGetStatus") || op.equals("eventRemove"))
            return LocalAgent.lengthyOp(op, args);
        if ("mail".equals(e.getType()) && (op.equals("send") || op.equals("send2")))
        {
            String id = guid != null ? guid : SituateFactory.getInstance().makeMiniGUID();
            File f = new File(LocalHost.getInstallPath(), "outbox/" + id + ".eml");
            f.getParentFile().mkdirs();
            StringBuilder b = new StringBuilder();
            String[] names = { "To", "Cc", "From", "Subject" };
            for (int i = 0; i < names.length && i < args.length; i++)
                b.append(names[i]).append(": ").append(args[i] == null ? "" : args[i]).append('\n');
            b.append("Date: ").append(new Date()).append('\n');
            b.append("X-Endpoint: ").append(e.getId()).append('\n');
            if (args.length > 5 && args[5] != null)
                b.append(args[5]).append('\n');
            b.append('\n').append(args.length > 4 && args[4] != null ? args[4] : "").append('\n');
            for (int i = 7; i < args.length; i++)
                b.append("X-Attachment: ").append(args[i]).append('\n');
            try
            {
                Files.write(f.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException ex)
            {
                if (guid != null)
                    LocalAgent.lengthyEvent(e.getId(), guid, 3, null, ex.toString());
                throw ex;
            }
            if (guid != null)
                LocalAgent.lengthyEvent(e.getId(), guid, 2, f.getPath(), null);
            return f.getPath();
        }
        throw new NotImplementedException();
    }
}
