/*
 * Collects validation results for a batch of workflows. Each workflow added gets a ValidationEntry
 * holding its id, the workflow itself, a list of ValidationErrors and an optional ReplaceSession.
 * A ValidationEngine receives the session, and containsErrors reports whether any entry holds an
 * error that is not a warning. The session also carries a list of Fix objects and a tryFixes flag,
 * which it only stores and returns. encodeJSON writes the entries, with their ids and errors only,
 * and the fixes.
 */
package com.dallara.wf.validate;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Workflow;
import com.dallara.wf.dependency.ReplaceSession;

import java.io.Serializable;
import java.util.ArrayList;

public class ValidationSession implements Serializable, JSONSupport
{
    private static final long serialVersionUID = 7332959669763373148L;

    /**
     * This is an inner, non-static class: each entry keeps a reference to the session that created
     * it, so it must be built through a session instance.
     */
    public class ValidationEntry implements Serializable, JSONSupport
    {
        public static final long serialVersionUID = -5344456462736172333L;

        public ValidationEntry(Workflow workflow)
        {
            this.workflow = workflow;
            // The id is read once here and is final, so a later setWorkflow does not change it; a
            // null workflow throws NullPointerException.
            this.id = workflow.getId();
        }

        public String getId()
        {
            return id;
        }

        public Workflow getWorkflow()
        {
            return workflow;
        }

        public void setWorkflow(Workflow workflow)
        {
            this.workflow = workflow;
        }

        public ArrayList<ValidationError> getValidationErrors()
        {
            return validationErrors;
        }

        public void setValidationErrors(ArrayList<ValidationError> validationErrors)
        {
            this.validationErrors = validationErrors;
        }

        public void add(ValidationError ve)
        {
            this.validationErrors.add(ve);
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
        {
            // Only id and the error list are written; the workflow and the replace session stay
            // out of the JSON.
            return (b.startObject().append("id", id).append("validationErrors", validationErrors).endObject());
        }

        public void cleanup()
        {
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
        {
            return (jb);
        }

        private final String id;
        private Workflow workflow;
        private ArrayList<ValidationError> validationErrors = new ArrayList<ValidationError>();
        private ReplaceSession replaceSession;

        public void setReplaceSession(ReplaceSession replaceSession)
        {
            this.replaceSession = replaceSession;
        }

        public ReplaceSession getReplaceSession()
        {
            return replaceSession;
        }
    }

    public void cleanup()
    {
        for (ValidationEntry e : entries)
            e.cleanup();
    }

    public void addWorkflows(Workflow[] w)
    {
        // Each element gets a fresh entry, appended in array order, with no check for a workflow
        // that is already in the session.
        for (Workflow wx : w)
        {
            ValidationEntry ve = new ValidationEntry(wx);
            entries.add(ve);
        }
    }

    public void addWorkflow(Workflow w)
    {
        ValidationEntry ve = new ValidationEntry(w);
        entries.add(ve);
    }

    public boolean containsErrors()
    {
        // Stops at the first error that is not a warning; an empty session, or one holding only
        // warnings, yields false.
        for (ValidationEntry e : entries)
        {
            for (ValidationError ve : e.validationErrors)
            {
                if (!ve.isWarning())
                    return (true);
            }
        }
        return (false);
    }

    public void addEntry(ValidationEntry e)
    {
        entries.add(e);
    }

    public ArrayList<ValidationEntry> getEntries()
    {
        return entries;
    }

    public void setEntries(ArrayList<ValidationEntry> entries)
    {
        this.entries = entries;
    }

    public ArrayList<Fix> getFixes()
    {
        return (fixes);
    }

    public void setFixes(ArrayList<Fix> fixes)
    {
        this.fixes = fixes;
    }

    public boolean isTryFixes()
    {
        return (tryFixes);
    }

    public void setTryFixes(boolean tryFixes)
    {
        this.tryFixes = tryFixes;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return (b.startObject().append("entries", entries).append("fixes", fixes).endObject());
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        return (jb);
    }

    private ArrayList<ValidationEntry> entries = new ArrayList<ValidationEntry>();
    /**
     * Null until setFixes is called, so encodeJSON passes null for fixes until then.
     */
    private ArrayList<Fix> fixes = null;
    private boolean tryFixes = false;
}
