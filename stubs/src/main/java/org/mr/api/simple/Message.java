// Stand-in for the message bus client's message (org.mr.api.simple is not in the repository): a body of bytes.
package org.mr.api.simple;

public class Message
{
    private final byte[] body;

    public Message(byte[] body)
    {
        this.body = body;
    }

    public byte[] getBody()
    {
        return body;
    }
}
