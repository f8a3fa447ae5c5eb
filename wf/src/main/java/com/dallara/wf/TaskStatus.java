/*
 * Holds the state of one step of a workflow run: a status code, progress figures, an
 * execution-model path, a task name, and a description that is either literal text or a resource
 * key with attributes. It can also hold a chain of nested causes, a snapshot of an exception's
 * cause chain and an error. Setters record which optional parts are filled by OR-ing bits into the
 * valid mask; getLocalizedDescription and toString read that mask to choose what to show. A status
 * renders as terse or verbose text, as a hand-built JSON string (toJSON), or through the JSONUtils
 * builder (encodeJSON), while both decodeJSON methods always throw. Equality ignores the status
 * code and time and compares kind flags, task name, path and error.
 */
package com.dallara.wf;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.JSONable;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.wf.WorkflowException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * isWorkflowStatus and isTriggerStatus return false in this class, so as shown a status's kind
 * comes only from the strategyFinal and edgeStatus flags.
 */
public class TaskStatus implements Serializable, Cloneable, JSONable, JSONSupport {
    /**
     * Status codes double as indexes into ss; no constant uses 5, and ss holds an empty string at
     * that index.
     */
    public static final int INITIAL = 0;

    public static final int RUNNING = 1;

    public static final int WAITING = 2;

    public static final int COMPLETE = 3;

    public static final int NOTICE = 4;

    public static final int FAILED = 6;

    public static final int CANCELED = 7;

    public static final int WARN = 8;

    public static final int CANCELING = 9;

    /**
     * Bits of the valid mask; each setter ORs in one bit and nothing shown clears one, so after
     * setDescription(String) and then setCausedBy, valid is 1 | 16 = 17.
     */
    public static final int VALID_DESCRIPTION = 1;

    public static final int VALID_PERCENT_COMPLETE = 1 << 1;

    public static final int VALID_STEP_PERCENT_COMPLETE = 1 << 2;

    public static final int VALID_DESCRIPTION_EXT = 1 << 3;

    public static final int VALID_CAUSEDBY = 1 << 4;

    public static final int VALID_EXCEPTION = 1 << 5;

    /**
     * Description keys for setDescription(String, Attribute[]). None contains a dot, so each is
     * stored as "TaskStatus." + key and looked up in the com.dallara.situate.i18n.TaskStatus bundle.
     */
    public static final String taskStatusUnknownRestarted = "taskStatusUnknownRestarted";

    public static final String taskStatusUnknownReconnect = "taskStatusUnknownReconnect";

    public static final String taskStatusUnknownRetries = "taskStatusUnknownRetries";

    public static final String taskStatusUnknownRecord = "taskStatusUnknownRecord";

    public static final String noEmail = "noEmail";

    public static final String noSuchUser = "noSuchUser";

    public static final String unableToConfigureMailProxy = "unableToConfigureMailProxy";

    public static final String unableToExpandMailConfig = "unableToExpandMailConfig";

    public static final String unableToExapandIteractTemplate = "unableToExapandIteractTemplate";

    public static final String taskStatusUnknownXona = "taskStatusUnknownXona";

    public static final String unableToSubmit = "unableToSubmit";

    public static final String unableToApproveRequirementOutstanding = "unableToApproveRequirementOutstanding";

    public static final String unableToApprove = "unableToApprove";

    public static final String fromSitEvent = "fromSitEvent";

    public static final String refinerFailed = "refinerFailed";

    public static final String noEmbeddedScript = "noEmbeddedScript";

    public static final String unableToExpandEnvironment = "unableToExpandEnvironment";

    public static final String unableToExpandCommand = "unableToExpandCommand";

    public static final String login = "login";

    public static final String unableToExpandAssetList = "unableToExpandAssetList";

    public static final String emptyAssetList = "emptyAssetList";

    public static final String emptyCommand = "emptyCommand";

    public static final String noSuchAsset = "noSuchAsset";

    public static final String precopyFailed = "precopyFailed";

    public static final String badTimeout = "badTimeout";

    public static final String timeoutTaskTimedOut = "timeoutTaskTimedOut";

    public static final String velocityUnsupported = "velocityUnsupported";

    public static final String unableToStartChildWorkflow = "unableToStartChildWorkflow";

    public static final String parameterEvalFailed = "parameterEvalFailed";

    public static final String configExpand = "configExpand";

    public static final String convertToJSON = "convertToJSON";

    public static final String endpoint = "endpoint";

    public static final String endpointURL = "endpointURL";

    public static final String endpointLogin = "endpointLogin";
    
    public static final String databaseConnect = "databaseConnect";

    public static final String databaseTableInsert = "databaseTableInsert";
    
    public static final String databaseTableCreate = "databaseTableCreate";
    
    public static final String csvToDbCompleteWithErrors = "csvToDbCompleteWithErrors";
 
    public static final String databaseQuery = "databaseQuery";

    public static final String postToJSReportFailed = "postToJSReportFailed";

    public static final String postToJSReportFailedIo = "postToJSReportFailedIo";

    public static final String databasePerform = "databasePerform";
    
    public static final String unsupportedOperation = "unsupportedOperation";

    public static final String javascriptError = "javascriptError";
    
    public static final String unableToSaveFile = "unableToSaveFile";
    public static final String restResponse = "restResponse";
    public static final String restFailure = "restFailure";
    
    public static final String variableNotDefined = "variableNotDefined";
    
    public static final String dataConversion = "dataConversion";
    
    public static final String snxGeneric = "snxGeneric";
    public static final String snxBadInputs = "snxBadInputs";
    
    public static final String reportWriterFormatter = "reportWriterFormatter";

    public static final String emailRouter = "emailRouter";
    
    /**
     * Passed to toString(int); FORMAT_JSON goes to toJSON instead of the text builder.
     */
    public static final int FORMAT_TERSE = 1;

    public static final int FORMAT_VERBOSE = 2;

    public static final int FORMAT_JSON = 3;

    /**
     * Codes written as taskStatusType by encodeJSON, chosen there in the order trigger, workflow,
     * edge, strategy final, with task as the fallback.
     */
    static final int STATUS_TYPE_WORKFLOW = 1;

    static final int STATUS_TYPE_TRIGGER = 2;

    static final int STATUS_TYPE_EDGE = 3;

    static final int STATUS_TYPE_TASK = 4;
    
    static final int STATUS_TYPE_STRAGEGDY = 5;

    /**
     * Indexed by status code: COMPLETE prints as "COMPLETED" and WARN as "WARNING", and index 5 is
     * empty because no status uses it.
     */
    static final String[] ss = { "INITIAL", //$NON-NLS-1$
            "RUNNING", //$NON-NLS-1$
            "WAITING", //$NON-NLS-1$
            "COMPLETED", //$NON-NLS-1$
            "NOTICE", //$NON-NLS-1$
            "", //$NON-NLS-1$
            "FAILED", //$NON-NLS-1$
            "CANCELED", //$NON-NLS-1$
            "WARNING", //$NON-NLS-1$
            "CANCELING", //$NON-NLS-1$
    };

    // current status
    private int status;

    // description provided by the job
    private String description = null;

    /**
     * Printed by verbose toString only when VALID_PERCENT_COMPLETE is set in valid.
     */
    private float percentComplete = 0;

    private String stepName = null;

    private float stepPercentComplete = 0;

    /**
     * Bit mask of the VALID_* flags, 0 on construction and only ever widened by the setters.
     */
    private int valid;

    // execution model path
    private int[] ep = null;

    /**
     * Compared by equals and isSameStatus and hashed together with the execution model path.
     */
    private String taskName = null;

    /**
     * Grows by one element per appendChildWorkflowName call, in call order, and stays null until
     * the first call.
     */
    private String[] childWorkflowChain;

    /**
     * Set on construction, setStatus and updateTime; clone and toJSON both dereference it, so it
     * must stay non-null.
     */
    private Date time;

    private boolean hadGoal = false;

    /**
     * Read and written through getInitiatingSplits and setInitiatingSplits despite the different
     * spelling.
     */
    private String[] iteratingSplits;

    private boolean strategyFinal = false;
    
    private boolean edgeStatus = false;
    
    private String frameInfo;

    /**
     * Holds the key after setDescription(String, Attribute[]) has added the "TaskStatus." prefix
     * to keys without a dot.
     */
    private String descriptionKey;

    private Attribute[] descriptionAttributes;

    /**
     * Nested status printed under "Caused by:"; toString and toJSON recurse into it.
     */
    private TaskStatus causedBy;

    private String taskLog;

    public static final long serialVersionUID = -4678365554790924891L;

    /**
     * One entry per throwable in the cause chain given to setException, outermost first.
     */
    private ExceptionInfo[] exceptionInfo = null;

    /**
     * valid starts at 0, so no optional part shows until a setter marks it.
     */
    public TaskStatus(int status) {
        this.status = status;
        valid = 0;
        time = new Date();
    }

    /**
     * Copies only the status code and marks the copy strategy final. Every other field takes its
     * default, valid is 0 and time is now.
     */
    public TaskStatus makeStrategyFinal() {
        TaskStatus ts = new TaskStatus(status);
        ts.strategyFinal = true;
        return ts;
    }

    /**
     * Refreshes time as well, so time records the last status change rather than creation.
     */
    public void setStatus(int status) {
        this.status = status;
        this.time = new Date();
    }

    /**
     * Only COMPLETE, FAILED and CANCELED count; CANCELING, WARN and NOTICE are still in progress
     * by this test.
     */
    public boolean isFinalState() {
        return (status == COMPLETE) || (status == FAILED) || (status == CANCELED);
    }

    public float getPercentComplete() {
        return percentComplete;
    }

    public int getStatus() {
        return status;
    }

    public String getStepName() {
        return stepName;
    }

    public float getStepPercentComplete() {
        return stepPercentComplete;
    }

    public int getValid() {
        return valid;
    }

    /**
     * Keeps the caller's array itself, so later writes to that array change this status's path,
     * its hash and its equality.
     */
    public final void setExecutionModelPath(int[] ep) {
        this.ep = ep;
    }

    public final int[] getExecutionModelPath() {
        return ep;
    }

    public final void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public final String getTaskName() {
        return taskName;
    }

    /**
     * super.clone first copies every field shallowly; the steps below then give the copy its own
     * arrays and clone the attributes, exception entries, nested cause and error, while strings
     * are immutable and shared.
     */
    public Object clone() throws CloneNotSupportedException {
    	TaskStatus s = (TaskStatus) super.clone();
        
        s.status = this.status;
        s.hadGoal = this.hadGoal;

        if (this.description != null) {
            s.description = this.description;
        } else {
            s.description = null;
        }

        s.percentComplete = this.percentComplete;

        if (this.stepName != null) {
            s.stepName = this.stepName;
        } else {
            s.stepName = null;
        }

        s.stepPercentComplete = this.stepPercentComplete;

        s.valid = this.valid;

        if (this.taskName != null) {
            s.taskName = this.taskName;
        } else {
            s.taskName = null;
        }

        if (this.ep != null) {
            s.ep = new int[this.ep.length];
            for (int i = 0; i < this.ep.length; i++) {
                s.ep[i] = this.ep[i];
            }
        } else {
            this.ep = null;
        }
        
        if(frameInfo != null)
        	s.frameInfo = frameInfo;
        else
        	s.frameInfo = null;

        if (this.iteratingSplits != null) {
            s.iteratingSplits = new String[this.iteratingSplits.length];
            for (int i = 0; i < this.iteratingSplits.length; i++) {
                s.iteratingSplits[i] = this.iteratingSplits[i];
            }
        } else {
            iteratingSplits = null;
        }

        // A new Date keeps setTime on one object from moving the other's clock; a null time would
        // throw here.
        s.time = new Date(time.getTime());

        if (this.childWorkflowChain != null) {
            s.childWorkflowChain = new String[this.childWorkflowChain.length];
            for (int i = 0; i < this.childWorkflowChain.length; i++) {
                s.childWorkflowChain[i] = this.childWorkflowChain[i];
            }
        } else {
            s.childWorkflowChain = null;
        }

        s.strategyFinal = this.strategyFinal;
        s.edgeStatus = this.edgeStatus;

        if (this.descriptionKey != null) {
            s.descriptionKey = this.descriptionKey;
        }
        // Each attribute is cloned on its own, so a null element in the array would throw
        // NullPointerException.
        if (this.descriptionAttributes != null) {
            Attribute[] a = new Attribute[this.descriptionAttributes.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = (Attribute) this.descriptionAttributes[i].clone();
            }
            s.descriptionAttributes = a;
        }

        if (this.exceptionInfo != null) {
            s.exceptionInfo = new ExceptionInfo[this.exceptionInfo.length];
            for (int i = 0; i < this.exceptionInfo.length; i++) {
                s.exceptionInfo[i] = (ExceptionInfo) this.exceptionInfo[i].clone();
            }
        }

        // Recursive, so the whole cause chain is copied, each level through this same method.
        if (this.causedBy != null) {
            s.causedBy = (TaskStatus) this.causedBy.clone();
        }
        
        if(error != null) {
        	s.error = (com.dallara.situate.sel.Error) error.clone();
        }

        s.taskLog = taskLog;

        return s;
    }

    /**
     * Filled by setError, or by setException when the outermost throwable is a WorkflowException.
     */
    private com.dallara.situate.sel.Error error;

    public com.dallara.situate.sel.Error getError() {
    	return error;
    }

    /**
     * Joins the path with slashes: {1, 4, 2} gives "1/4/2", and a null or empty path gives "".
     */
    public String getExecutionModelPathAsString() {
        String s = ""; //$NON-NLS-1$
        if (ep != null) {
            for (int i = 0; i < ep.length; i++) {
                if (s.length() > 0)
                    s = s + "/"; //$NON-NLS-1$
                s = s + ep[i];
            }
        }
        return s;
    }

    /**
     * Verbose form at indentation 0.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        toString(0, b, FORMAT_VERBOSE);
        return b.toString();
    }

    /**
     * Terse and verbose go through the StringBuilder overload; any other code than FORMAT_JSON is
     * treated as verbose beyond the header, since only FORMAT_TERSE stops early.
     */
    public String toString(int format) {
        if (format == FORMAT_JSON) {
            return toJSON();
        }
        StringBuilder b = new StringBuilder();
        toString(0, b, format);
        return b.toString();
    }

    /**
     * index is the indentation depth in spaces; a typical header reads "EDGE: >>> 1/4 {copy}
     * RUNNING [frame: f]".
     */
    public void toString(int index, StringBuilder b, int format) {
        // Strategy final wins over the kind prefixes, and a plain task status gets no prefix at
        // all.
        if (strategyFinal) {
            b.append("STRATEGY FINAL: ");
        } else {
            if (isWorkflowStatus()) {
                b.append("WORKFLOW: ");
            } else if (isTriggerStatus()) {
                b.append("TRIGGER: ");
            } else if(isEdgeStatus()){
                b.append("EDGE: ");            	
            }
        }

        b.append(">>> ");
        b.append(getExecutionModelPathAsString());
        b.append(' ');
        if (taskName != null) {
            b.append("{").append(taskName).append("} ");
        }
        // Indexes ss directly, so status must lie in 0 to 9; nameForStatus is the range-checked
        // lookup.
        b.append(ss[status]);
        
        if(frameInfo != null) {
        	b.append(" [frame: ").append(frameInfo).append("]");
        }

        // Terse output ends after the header, path, task name, status name and frame.
        if (format == FORMAT_TERSE)
            return;

        if ((valid & VALID_PERCENT_COMPLETE) != 0) {
            b.append(", Pc: ").append(percentComplete);
        }

        if ((valid & VALID_STEP_PERCENT_COMPLETE) != 0) {
            b.append(", step: ").append(stepName).append(", Sc: ").append(stepPercentComplete);
        }

        b.append(", goal = ").append(hadGoal);

        if ((valid & VALID_DESCRIPTION) != 0) {
            b.append(", description: ").append(description);
        }

        // When both description bits are set, getLocalizedDescription returns the literal
        // description, so that text is shown for both bits.
        if ((valid & VALID_DESCRIPTION_EXT) != 0) {
            b.append(", description: ").append(getLocalizedDescription());
        }

        // The nested status is indented by index spaces and given index + 5, so each deeper cause
        // moves right by five.
        if ((valid & VALID_CAUSEDBY) != 0) {
            b.append("\nCaused by:\n");
            appendSpace(b, index);
            causedBy.toString(index + 5, b, format);
        }

        // Each exception message goes on its own line at index + 5 spaces. Stack frames are
        // indented index + 10 by turning each leading tab into that many spaces; trim removes the
        // first frame's tab, so the indent is appended once by hand before the trace. At index 0,
        // messages sit at 5 spaces and frames at 10.
        if ((valid & VALID_EXCEPTION) != 0) {
            for (int i = 0; i < exceptionInfo.length; i++) {
                b.append("\n");
                appendSpace(b, index + 5);
                b.append("Caused by: ");
                b.append(exceptionInfo[i].getMessage());
                String st = exceptionInfo[i].getStackTrace();
                if (st != null) {
                    st = st.trim();
                    b.append("\n");
                    String id = "";
                    for (int k = 0; k < index + 10; k++)
                        id += ' ';
                    st = st.replace("\t", id);
                    b.append(id).append(st);
                }
            }
        }
        // The error comes last, at the same indent as the exception messages.
        if(error != null) {
        	b.append("\n");
        	appendSpace(b, index + 5);
        	b.append("Error: ").append(error.toString());
        }
    }

    /**
     * Writes i spaces; zero or a negative count writes none.
     */
    private void appendSpace(StringBuilder b, int i) {
        while (i-- > 0)
            b.append(' ');
    }

    /**
     * Copies into an array one longer each time, so the chain keeps call order and appending n
     * names costs O(n²) copies in total.
     */
    public void appendChildWorkflowName(String childWorkflow) {
        if (childWorkflowChain == null) {
            childWorkflowChain = new String[1];
            childWorkflowChain[0] = childWorkflow;
        } else {
            String[] cw = new String[childWorkflowChain.length + 1];
            for (int i = 0; i < childWorkflowChain.length; i++) {
                cw[i] = childWorkflowChain[i];
            }
            cw[childWorkflowChain.length] = childWorkflow;
            childWorkflowChain = cw;
        }
    }

    public final void setUserMessageKey(String userMessageKey) {
    }

    public String getLocalizedDescription() {
        return getLocalizedDescription(null);
    }

    /**
     * Literal description wins, then the key lookup; with neither bit set the result is null.
     */
    public String getLocalizedDescription(Locale locale) {
        if ((valid & VALID_DESCRIPTION) != 0) {
            return description;
        } else if ((valid & VALID_DESCRIPTION_EXT) != 0) {
            // The bundle is looked up with the given locale, or the default locale when none is
            // given. A key missing from the bundle makes getString throw MissingResourceException.
            ResourceBundle r = locale == null ? ResourceBundle.getBundle("com.dallara.situate.i18n.TaskStatus")
                    : ResourceBundle.getBundle("com.dallara.situate.i18n.TaskStatus", locale);
            String rk = r.getString(descriptionKey);
            // An empty pattern yields a visible placeholder naming the key instead of an empty
            // description.
            if (rk == null || rk.length() == 0) {
                return "<bad resource mapping for: " + descriptionKey + ">";
            }
            // The pattern's {0}, {1} placeholders are filled from the attributes' user objects in
            // order, so "Cannot read {0}" with "a.txt" gives "Cannot read a.txt".
            MessageFormat formatter = new MessageFormat("");
            formatter.applyPattern(rk);
            return formatter.format(DirectoryException.getUserObjectsAsArray(descriptionAttributes));
        } else {
            return null;
        }
    }

    public String[] getChildWorkflowChain() {
        return childWorkflowChain;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * Sets VALID_DESCRIPTION, which takes precedence in getLocalizedDescription over any key set
     * earlier.
     */
    public void setDescription(String descr) {
        this.description = descr;
        this.valid |= TaskStatus.VALID_DESCRIPTION;
    }

    /**
     * key must be non-null because contains is called on it; "noEmail" is stored as
     * "TaskStatus.noEmail", while a key with a dot such as "Other.msg" is kept as given.
     */
    public void setDescription(String key, Attribute[] attributes) {

        this.descriptionKey = key;

        if(key.contains("."))
        	descriptionKey = key;
        else
        	descriptionKey = "TaskStatus." + key;
        
        this.descriptionAttributes = attributes;

        this.valid |= TaskStatus.VALID_DESCRIPTION_EXT;
    }
    
    /**
     * Range-checked name lookup: 3 gives "COMPLETED", 5 gives "", and 10 or -1 give "undefined".
     */
    public static String nameForStatus(int status) {
        if (status < 0 || status >= ss.length)
            return "undefined";
        return ss[status];
    }

    public boolean hadGoal() {
        return this.hadGoal;
    }

    public void setHadGoal(boolean hadGoal) {
        this.hadGoal = hadGoal;
    }

    /**
     * Unlike setStatus, moves only the timestamp.
     */
    public void updateTime() {
        this.time = new Date();
    }

    public final String[] getInitiatingSplits() {
        return iteratingSplits;
    }

    public final void setInitiatingSplits(String[] initiatingSplit) {
        this.iteratingSplits = initiatingSplit;
    }

    public boolean isStrategyFinal() {
        return strategyFinal;
    }

    public void setStrategyFinal(boolean strategyFinal) {
        this.strategyFinal = strategyFinal;
    }

    /**
     * Read by toString, toJSON, encodeJSON, equals and isSameStatus to pick and compare the kind.
     */
    public boolean isWorkflowStatus() {
        return false;
    }

    public boolean isTriggerStatus() {
        return false;
    }

    /**
     * The edge flag is one of the fields equals compares, so an edge status never equals a
     * non-edge status with the same path.
     */
    public boolean isEdgeStatus() {
        return edgeStatus;
    }

    public void setEdgeStatus(boolean edgeStatus) {
        this.edgeStatus = edgeStatus;
    }

    public String getFrameInfo() {
		return frameInfo;
	}

    public void setFrameInfo(String s) {
		this.frameInfo = s;
	}
    
    /**
     * Snapshot of one throwable that survives serialization: either a message key with attributes,
     * localized when read, or a fixed "ClassName: message" string, plus the stack as text with one
     * tab-led line per frame.
     */
    public static class ExceptionInfo implements Serializable, Cloneable, JSONSupport {
        private String userMessageKey;

        private Attribute[] userObjects;

        private String stackTrace;

        private String exceptionAsString;

        public static final long serialVersionUID = -8186504200503005552L;

        /**
         * An IOException with message "disk full" gives "IOException: disk full"; a null or empty
         * message leaves only "IOException".
         */
        public ExceptionInfo(Throwable t) {
            exceptionAsString = t.getMessage();
            String c = t.getClass().getSimpleName();
            if (exceptionAsString != null && ! exceptionAsString.isEmpty()) {
                exceptionAsString = c + ": " + exceptionAsString;
            } else {
                exceptionAsString = c;
            }
            setStackTrace(t.getStackTrace());
        }

        public ExceptionInfo(String userMessageKey, Attribute[] userObjects, StackTraceElement[] stack) {
            this.userMessageKey = userMessageKey;
            this.userObjects = userObjects;
            setStackTrace(stack);
        }

        /**
         * A null stack yields an empty string, not null.
         */
        private void setStackTrace(StackTraceElement[] stack) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintWriter writer = new PrintWriter(bos);
                for (int i = 0; (stack != null) && (i < stack.length); i++) {
                    writer.write("\t" + stack[i].toString() + "\n");
                }

                // The writer is closed before reading the buffer so its buffered characters reach
                // bos; reading first could return a partial trace.
                writer.close();
                stackTrace = bos.toString();
                bos.close();
            } catch (IOException e) {
            }
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public String getUserMessageKey() {
            return userMessageKey;
        }

        public Attribute[] getUserObjects() {
            return userObjects;
        }

        /**
         * Leaves every field null; clone fills in what it needs.
         */
        public ExceptionInfo() {
        }

        /**
         * A message key wins over the stored string and is formatted for the given locale on every
         * call.
         */
        public String getLocalizedMessage(Locale locale) {
            if (userMessageKey != null) {
                return DirectoryException.buildLocalizedMessage(locale, userMessageKey, userObjects);
            }
            return exceptionAsString;
        }

        /**
         * Same as getLocalizedMessage with a null locale handed to buildLocalizedMessage.
         */
        public String getMessage() {
            if (userMessageKey != null) {
                return DirectoryException.buildLocalizedMessage(null, userMessageKey, userObjects);
            }
            return exceptionAsString;
        }

        public String toString() {
            String s = getMessage();
            s = s + "\n" + stackTrace;
            return s;
        }

        /**
         * Rebuilds the entry instead of calling super.clone: the key form passes a null stack and
         * then copies the trace text, and the userObjects array reference is shared with the copy.
         */
        public Object clone() {
            if (userMessageKey != null) {
                ExceptionInfo info = new ExceptionInfo(userMessageKey, userObjects, (StackTraceElement[]) null);
                info.stackTrace = stackTrace;
                return info;
            } else {
                ExceptionInfo info = new ExceptionInfo();
                info.exceptionAsString = exceptionAsString;
                info.stackTrace = stackTrace;
                return info;
            }
        }

        /**
         * The message is localized with the builder's locale, so one status can encode differently
         * per client.
         */
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            return b.startObject()
                .append("message", getLocalizedMessage(b.getLocale()))
                .append("stackTrace", stackTrace)
            .endObject();
        }

        /**
         * Always throws; entries can be written as JSON but not read back.
         */
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            throw new JSONException("Cannot currently deserialize");
        }
    }

    /**
     * Two passes: the first counts the cause chain to size the array, the second fills it. A
     * RuntimeException caused by an IOException gives two entries, the RuntimeException at index
     * 0. A null argument gives an empty array but still sets VALID_EXCEPTION.
     */
    public void setException(Throwable ex) {
        // count the cause chain
        Throwable t = ex;
        int n = 0;
        while (t != null) {
            n++;
            t = t.getCause();
        }

        exceptionInfo = new ExceptionInfo[n];

        t = ex;
        n = 0;
        while (t != null) {
            // A DirectoryException with a user message key keeps the key and objects so the text
            // can be localized later; any other throwable keeps its class name and message.
            if (t instanceof DirectoryException) {
                if (((DirectoryException) t).getUserMessageKey() != null) {
                    DirectoryException de = (DirectoryException) t;
                    exceptionInfo[n++] = new ExceptionInfo(de.getUserMessageKey(), de.getUserObjects(), de
                            .getStackTrace());

                } else {
                    exceptionInfo[n++] = new ExceptionInfo(t);
                }
            } else {
                exceptionInfo[n++] = new ExceptionInfo(t);
            }
            t = t.getCause();
        }

        valid |= VALID_EXCEPTION;

        // Only the outermost throwable is checked for an error; causes further down are not.
        if(ex instanceof WorkflowException) {
        	WorkflowException e = (WorkflowException)ex;
        	setError(e.getError());
        }
    }
    
    public void setError(com.dallara.situate.sel.Error error) {
    	this.error = error;
    }

    public ExceptionInfo[] getExceptionInfo() {
        return exceptionInfo;
    }

    /**
     * The bit is set whatever the argument, so toString will follow causedBy once this has been
     * called.
     */
    public void setCausedBy(TaskStatus taskStatus) {
        causedBy = taskStatus;
        valid |= VALID_CAUSEDBY;
    }

    public TaskStatus getCausedBy() {
        return causedBy;
    }
    
    /**
     * Builds JSON by string concatenation rather than through JSONUtils; kind is an empty string
     * for a plain task, and a null string field appears as the text null inside quotes.
     */
    public String toJSON() {
        StringBuilder b = new StringBuilder();
        b.append("{");

        b.append(" \"kind\": \"");
        if (strategyFinal) {
            b.append("STRATEGY_FINAL");
        } else {
            if (isWorkflowStatus()) {
                b.append("WORKFLOW");
            } else if (isTriggerStatus()) {
                b.append("TRIGGER");
            } else if (isEdgeStatus()) {
                b.append("EDGE");
            }
        }
        b.append("\", \"status\": ").append(status);

        b.append(", \"descriptionKey\": \"").append(descriptionKey).append("\"");

        b.append(", \"descriptionAttributes\": \"").append(descriptionAttributes).append("\"");

        b.append(", \"percentComplete\": ").append(percentComplete);

        b.append(", \"stepName\": \"").append(stepName).append("\"");

        b.append(", \"stepPercentComplete\": ").append(stepPercentComplete);

        b.append(", \"valid\": ").append(valid);

        b.append(", \"ep\": \"").append(getExecutionModelPathAsString()).append("\"");

        b.append(", \"taskName\": \"").append(taskName).append("\"");

        // time is written in whole seconds, so 61500 ms becomes 61.
        b.append(", \"time\": ").append((time.getTime() / 1000));

        b.append(", \"hadGoal\": ").append(hadGoal);

        b.append(", \"strategyFinal\": ").append(strategyFinal);

        b.append(", \"edgeStatus\": ").append(edgeStatus);

        b.append(", \"taskLog\": \"").append(taskLog).append("\"");

        b.append(", \"frameInfo\": \"").append(frameInfo).append("\"");

        b.append(", \"initiatingSplits\": [ ");
        for (int i = 0; (iteratingSplits != null) && (i < iteratingSplits.length); i++) {
            if (i > 0)
                b.append(", ");
            b.append("\"").append(iteratingSplits[i]).append("\"");
        }
        b.append("]");
        // Only the nested cause is written recursively; exception entries, error and child
        // workflow chain are left out of this form.
        if (causedBy != null) {
            b.append(", \"causedBy\": ");
            b.append(causedBy.toJSON());
        }

        b.append("}");
        return b.toString();
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    /**
     * Uses only the path and task name; equals compares both, so equal statuses always hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 53 * hash + Arrays.hashCode(this.ep);
        hash = 53 * hash + Objects.hashCode(this.taskName);
        return hash;
    }

    /**
     * Same tests as equals without the class check and the error comparison; an argument that is
     * not a TaskStatus throws ClassCastException rather than returning false.
     */
    public boolean isSameStatus(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        final TaskStatus other = (TaskStatus) obj;
        if (this.isEdgeStatus() && ! other.isEdgeStatus()) {
            return false;
        } else if (! this.isEdgeStatus() && other.isEdgeStatus()) {
            return false;
        }
        if (this.isWorkflowStatus() && ! other.isWorkflowStatus()) {
            return false;
        } else if (! this.isWorkflowStatus() && other.isWorkflowStatus()) {
            return false;
        }
        if (this.isTriggerStatus() && ! other.isTriggerStatus()) {
            return false;
        } else if (! this.isTriggerStatus() && other.isTriggerStatus()) {
            return false;
        }
        if (this.isStrategyFinal() && ! other.isStrategyFinal()) {
            return false;
        } else if (! this.isStrategyFinal() && other.isStrategyFinal()) {
            return false;
        }
        if (! Objects.equals(this.taskName, other.taskName)) {
            return false;
        }
        if (! Arrays.equals(this.ep, other.ep)) {
            return false;
        }

        return true;
    }

    /**
     * Status code, description, progress and time are not compared, so two statuses for the same
     * task and path in different states are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TaskStatus other = (TaskStatus) obj;
        if (this.isEdgeStatus() && ! other.isEdgeStatus()) {
            return false;
        } else if (! this.isEdgeStatus() && other.isEdgeStatus()) {
            return false;
        }
        if (this.isWorkflowStatus() && ! other.isWorkflowStatus()) {
            return false;
        } else if (! this.isWorkflowStatus() && other.isWorkflowStatus()) {
            return false;
        }
        if (this.isTriggerStatus() && ! other.isTriggerStatus()) {
            return false;
        } else if (! this.isTriggerStatus() && other.isTriggerStatus()) {
            return false;
        }
        if (this.isStrategyFinal() && ! other.isStrategyFinal()) {
            return false;
        } else if (! this.isStrategyFinal() && other.isStrategyFinal()) {
            return false;
        }
        if (! Objects.equals(this.taskName, other.taskName)) {
            return false;
        }
        if(!Objects.equals(this.error, other.error)) {
        	return false;
        }
        if (! Arrays.equals(this.ep, other.ep)) {
            return false;
        }
        return true;
    }

    public String getTaskLog() {
        return taskLog;
    }

    public void setTaskLog(String taskLog) {
        this.taskLog = taskLog;
    }

    /**
     * The type is chosen as trigger, then workflow, then edge, then strategy final, which differs
     * from toString where strategy final comes first: a strategy-final edge status encodes as 3
     * (EDGE) but prints with the "STRATEGY FINAL" prefix.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        int xs = STATUS_TYPE_TASK;
        if (this.isTriggerStatus()) {
            xs = STATUS_TYPE_TRIGGER;
        } else if (this.isWorkflowStatus()) {
            xs = STATUS_TYPE_WORKFLOW;
        } else if (this.isEdgeStatus()) {
            xs = STATUS_TYPE_EDGE;
        } else if (this.isStrategyFinal()) {
            xs = STATUS_TYPE_STRAGEGDY;
        }

        // Resolved with the builder's locale; null when neither description bit is set.
        String s = getLocalizedDescription(b.getLocale());
        return b
            .startObject()
                .append("status", status)
                .append("description", s)
                .append("percentComplete", percentComplete)
                .append("stepName", stepName)
                .append("stepPercentComplete", stepPercentComplete)
                .append("valid", valid)
                .append("ep", ep)
                .append("taskName", taskName)
                .append("childWorkflowChain", childWorkflowChain)
                .append("taskLog", taskLog)
                .append("time", time)
                .append("hadGoal", hadGoal)
                .append("iteratingSplits", iteratingSplits)
                .append("strategyFinal", strategyFinal)
                .append("edgeStatus", edgeStatus)
                .append("frameInfo", frameInfo)
                .append("causedBy", causedBy)
                .append("taskStatusType", xs)
                .append("error", error)
                .append("exception", exceptionInfo)
            .endObject();
    }

    /**
     * Always throws; statuses are written to JSON but never read back.
     */
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        throw new JSONException("Illogical to write a TaskStatus");
    }
}
