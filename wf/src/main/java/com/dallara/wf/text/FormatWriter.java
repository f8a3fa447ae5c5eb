/*
 * Renders a tree of root causes and task statuses as a sequence of labels, values, boxes and
 * actions, leaving the actual output form to subclasses through abstract methods. paintRootCauses
 * walks the RootCauses given to the constructor and writes a header for each cause. paintRootCause
 * then picks a Formatter from FormatterFactory by the class name of the edge, task or trigger.
 * paintStatus writes the time, state, description, exception, error, debug and log parts, letting
 * the Formatter add its own parts between them. Causes that have causes of their own are painted
 * recursively inside a box.
 */
package com.dallara.wf.text;

import com.dallara.situate.sel.Location;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.rootcause.Entity;
import com.dallara.wf.rootcause.RootCause;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.text.SimpleDateFormat;
import java.util.List;

public abstract class FormatWriter
{
    /**
     * Takes the ids, editor type and option bits from the RootCauses and keeps it for
     * paintRootCauses and for trigger lookups.
     */
    public FormatWriter(RootCauses rc)
    {
        workflowId = rc.getWorkflowId();
        workflowInstanceId = rc.getWorkflowInstanceId();
        editorType = rc.getEditorType();
        options = rc.getOptions();
        this.rc = rc;
    }


    /**
     * Leaves rc null, so writers made this way can only use paintStatus; paintRootCauses, or a
     * trigger status in paintRootCause, would throw NullPointerException.
     */
    public FormatWriter(
        String workflowId,
        String workflowInstanceId,
        boolean debugEnabled
        )
    {
        this.workflowId = workflowId;
        this.workflowInstanceId = workflowInstanceId;
        // bit 4 of the options enables the debug action
        this.options = debugEnabled ? 4 : 0;
    }


    public void setSuppressState(boolean suppressState)
    {
        this.suppressState = suppressState;
    }


    public void paintRootCauses()
    {
        paintRootCauses(rc);
    }


    public void paintRootCause(RootCause r)
    {
        TaskStatus ts = r.getTaskStatus();
        String cn = null;
        Object obj = null;
        boolean isTrigger = false;
        boolean isEdge = false;
        // Checks the edge first, then the task, then a TriggerStatus; if none match, cn stays null
        // and the factory returns a plain Formatter.
        if (r.getEdgeRef() != null)
        {
            obj = r.getEdgeRef();
            cn = r.getEdgeRef().getEdgeClassname();
            isEdge = true;
        }
        else if (r.getTaskRef() != null)
        {
            obj = r.getTaskRef();
            cn = r.getTaskRef().getTaskClassname();
        }
        else if (ts instanceof TriggerStatus)
        {
            obj = rc.getTriggerRef();
            // The trigger reference comes from the writer's own RootCauses, not from the cause
            // being painted.
            cn = rc.getTriggerRef().getTriggerClassname();
            isTrigger = true;
        }
        entities = r.getSubEntities();
        Formatter f = FormatterFactory.create(cn, isTrigger, isEdge);
        f.setEntities(r.getSubEntities());
        paintStatus(f, ts, obj);
        String out = r.getOutput();
        if (out != null && !out.isEmpty())
        {
            addLabel("Tail:");
            // Non-empty task output is shown under Tail with STYLE_FIXED.
            addValue(out, null, null, STYLE_FIXED);
        }
        // This local shadows the rc field. Nested causes are painted inside a box, and the
        // recursion ends at causes whose getCausedBy is null.
        RootCauses rc = r.getCausedBy();
        if (rc != null)
        {
            addLabel("Caused By:");
            startBox();
            paintRootCauses(rc);
            endBox();
        }
    }


    private void paintRootCauses(RootCauses x)
    {
        for (RootCause r : x.getRootCauses())
        {
            TaskStatus ts = r.getTaskStatus();
            addCauseHeader(ts.getTaskName());
            paintRootCause(r);
        }
    }


    public void paintStatus(Formatter formatter, TaskStatus taskStatus, Object obj)
    {
        paintStatus(formatter, taskStatus, obj, false);
    }


    public void paintStatus(
        Formatter formatter,
        TaskStatus taskStatus,
        Object obj,
        boolean statusOnly
        )
    {
        SimpleDateFormat f = getPrefTimeFormattedDateAndTimeSeconds();
        // statusOnly drops the time, the formatter's custom and instance parts and the debug
        // action, but keeps the description, exception, error and log actions; the state line is
        // dropped only by setSuppressState(true).
        if (!statusOnly)
        {
            addLabel("Time:");
            addValue(f.format(taskStatus.getTime()), null, null, 0);
        }

        if (!suppressState)
        {
            addLabel("State:");
            addValue(
                TaskStatus.nameForStatus(taskStatus.getStatus()), null,
                getStatusForegroundColor(taskStatus.getStatus()), 0
                );
        }

        if (!statusOnly)
            formatter.paintCustomParts(this, taskStatus, obj);

        // description valid bits
        if ((taskStatus.getValid()&9) != 0)
        {
            addLabel("Description:");
            addValue(taskStatus.getLocalizedDescription(), null, null, 0);
        }

        // exception valid bit
        if ((taskStatus.getValid()&TaskStatus.VALID_EXCEPTION) != 0)
        {
            addLabel("Exception:");
            StringBuilder b = new StringBuilder();
            String firstMessage = null;
            TaskStatus.ExceptionInfo[] e = taskStatus.getExceptionInfo();
            boolean first = true;
            // Joins all exceptions with newlines, each message followed by its stack trace with
            // tabs turned into six spaces; the first message becomes the value and the whole text
            // becomes the tooltip. For messages m1 with no trace and m2 with trace "\tat f", the
            // value is m1 and the tooltip is "m1\nm2\n      at f".
            for (int i = 0; i < e.length; i++)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    b.append("\n");
                }
                TaskStatus.ExceptionInfo ei = e[i];
                String mesg = ei.getMessage();
                if (firstMessage == null)
                {
                    firstMessage = mesg;
                }
                b.append(mesg);
                String st = ei.getStackTrace();
                if (st != null && !st.isEmpty())
                {
                    st = st.replace("\t", "      ");
                    b.append("\n");
                    b.append(st);
                }
            }
            addValue(firstMessage, b.toString(), null, 0);
        }

        if (taskStatus.getError() != null)
        {
            addLabel("Error:");
            com.dallara.situate.sel.Error e = taskStatus.getError();
            StringBuilder b = new StringBuilder();
            b.append(e.getTypeAsString());
            b.append(": (");
            b.append(e.getErrorCode());
            b.append(") ");
            b.append(e.getMessage());
            // Since first starts false, every traceback location, the first included, goes on its
            // own line, indented six spaces, below the "type: (code) message" line.
            boolean first = false;
            for (Location l : e.getTraceback())
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    b.append("\n");
                }
                b.append("      ");
                b.append(l.toString());
            }
            addValue(b.toString(), null, null, 0);
        }

        if (!statusOnly)
        {
            if ((options & 4) != 0)
            {
                addShowDebugAction(
                    workflowId, workflowInstanceId, taskStatus
                    );
            }

            formatter.paintInstanceParts(this, taskStatus, obj);
        }

        if (taskStatus.getTaskLog() != null)
        {
            // The view-log and quick-tail actions both get the same file URL, built from a fixed
            // prefix and the task's log path, and both read it as UTF-8.
            addViewLogAction(
                "file://" + "XonaServer" + taskStatus.getTaskLog(),
                "UTF-8"
                );
            addQuickTailAction(
                "file://" + "XonaServer" + taskStatus.getTaskLog(),
                "UTF-8"
            );
        }
    }


    // Places an Label in the output as a text property.
    abstract public void addLabel(String label);

    // Adds a value to an expectation of a Label.
    public abstract void addValue(String value, String tooltip, String color, int style);

    // Adds a section of labels/values.
    public abstract void addSectionTitle(String title);

    // Adds an actions using the URL of the log file.
    public abstract void addQuickTailAction(String url, String encoding);

    public abstract void addViewLogAction(String url, String encoding);

    public abstract void addViewLogAction(
        String url, String encoding, String title
    );

    public abstract void addViewTextAction(String url, String encoding);

    public abstract void addOpenWorkflowAction(
        String workflowName, String workflowId,
        String workflowInstanceId, boolean openInNewWindow
        );

    public abstract void addShowDebugAction(
        String workflowId,
        String workflowInstanceId,
        TaskStatus taskStatus
        );

    public abstract SimpleDateFormat getPrefTimeFormattedDateAndTimeSeconds();

    /**
     * Maps a status code to a hex color for the State value; RUNNING and COMPLETE share one color,
     * and any other code gives null.
     */
    public String getStatusForegroundColor(int status)
    {
        switch (status)
        {
            case TaskStatus.RUNNING: return "#388e3c";
            case TaskStatus.WAITING: return "#616161";
            case TaskStatus.COMPLETE: return "#388e3c";
            case TaskStatus.FAILED: return "#d32f2f";
            case TaskStatus.CANCELED: return "#ffa000";
            case TaskStatus.CANCELING: return "#f57c00";
            default: return null;
        }
    }


    // Use to end a clean text block.
    public abstract void endBox();

    // Use to begin a clean text block.
    public abstract void startBox();

    public abstract void addCauseHeader(String taskName);

    /**
     * Style value passed to addValue for the Tail output; every other addValue call here passes 0.
     */
    public static final int STYLE_FIXED = 1;

    // ---------------------------------------------------------- Private Data

    String workflowId;
    String workflowInstanceId;
    /**
     * Option bits; only the bit tested with 4 is read here.
     */
    int                     options;
    String                  editorType;
    RootCauses               rc;
    /**
     * Set to the sub-entities of the last cause painted.
     */
    List<Entity> entities = null;
    /**
     * When true, paintStatus leaves out the State line.
     */
    boolean suppressState = false;
}
