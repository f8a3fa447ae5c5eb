// Stand-in for the message bus client's publisher (org.mr.api.simple is not in the repository): there is no bus here,
// so a sent message is written to the log.
package org.mr.api.simple;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Publisher
{
    private static final Log log = LogFactory.getLog(Publisher.class);

    public void send(Message message) throws SimpleException
    {
        if (message == null)
            throw new SimpleException("no message");
        log.info("published: " + new String(message.getBody()));
    }
}
