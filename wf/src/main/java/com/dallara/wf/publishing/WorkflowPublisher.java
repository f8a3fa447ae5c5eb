/*
 * An interface that declares no methods, so implementing it requires nothing.
 */
package com.dallara.wf.publishing;

public interface WorkflowPublisher
{
}
