package com.dallara.wf.io;

import com.thoughtworks.xstream.XStream;
import com.dallara.situate.DirectoryException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Storage and XML conversion for workflows and instances. Workflows are kept as separate submitted
 * and approved sets and instances as an unconfirmed set, each with its own load, save and remove.
 */
public interface WorkflowIoHelper
{

    /**
     * workflowFromString reads workflow XML text and workflowToString produces it; reading may
     * fail with DirectoryException.
     */
    public abstract Workflow workflowFromString(String xml) throws DirectoryException;

    public abstract String workflowToString(Workflow wf);

    /**
     * The load methods return a list for the given filter string.
     */
    public abstract ArrayList<Workflow> loadSubmittedWorkflows(String filter);

    public abstract ArrayList<Workflow> loadApprovedWorkflows(String filter);

    public abstract ArrayList<WorkflowInstance> loadUnconfirmedWorkflows(String filter);

    /**
     * Load workflow from an XML file.
     * @param f
     *            File to load workflow from.
     * @return workflow read from the file.
     */
    public abstract Workflow loadWorkflow(File f) throws DirectoryException;

    /**
     * Load workflow from an XML reader.
     * @param r
     *            Reader to read.
     * @return workflow read from the reader.
     */
    public abstract Workflow loadWorkflow(Reader r) throws DirectoryException;

    public abstract void saveApproved(Workflow wf);

    public abstract void saveSubmitted(Workflow wf);

    public abstract void saveUnconfirmed(WorkflowInstance wi);

    /**
     * The stream overloads write to a stream the caller supplies.
     */
    public abstract void save(Workflow workflow, OutputStream w);

    public abstract void save(WorkflowInstance workflow, OutputStream w);

    public abstract void removeSubmitted(Workflow wf);

    public abstract void removeApproved(Workflow wf);

    public abstract void removeUnconfirmed(WorkflowInstance wi);

    /**
     * Load workflow from an XML stream.
     * @param r
     *            Stream to read.
     * @return workflow read from the stream.
     */
    public abstract Workflow load(InputStream r) throws DirectoryException;

    /**
     * Reads a workflow instance back from a stream; it pairs with save(WorkflowInstance,
     * OutputStream).
     */
    public abstract WorkflowInstance loadInstance(InputStream r) throws DirectoryException;

    public abstract XStream getWorkflowCompatibleXStream();

    public abstract void fixWorkflow(Workflow w, String pathToWorkflows, String oldName);
}
