/*
 * Sends workflow status text through a supplied publisher, rejecting a null publisher when
 * constructed and wrapping send failures in WorkflowPublisherException.
 */
package com.dallara.wf.publishing;

import com.dallara.wf.publishing.exceptions.WorkflowPublisherException;

import org.mr.api.simple.Message;
import org.mr.api.simple.Publisher;
import org.mr.api.simple.SimpleException;

/**
 *  A simple wrapper for a {@link Publisher} which allows you to publish workflow status messages
 */
public class WorkflowPublisherImpl implements WorkflowPublisher
{
    private Publisher publisher;

    public WorkflowPublisherImpl(Publisher publisher) throws WorkflowPublisherException
    {
        // Checked once here so publishStatus never needs to test the publisher for null.
        if (publisher == null)
			throw new WorkflowPublisherException("Unable to create WorkflowPublisher instance, Publisher is null");
		
        this.publisher = publisher;
    }

	public void publishStatus(String statusMessage) throws WorkflowPublisherException
	{
		// The body is the string's bytes in the platform default charset; a null status throws
		// NullPointerException here, outside the try.
		Message message = new Message(statusMessage.getBytes());
		try
		{
		    publisher.send(message);
		}
		catch(SimpleException sie)
		{
		    // The SimpleException stays attached as the cause.
		    throw new WorkflowPublisherException("Unable to publish workflow status", sie);
		}
	}
}
