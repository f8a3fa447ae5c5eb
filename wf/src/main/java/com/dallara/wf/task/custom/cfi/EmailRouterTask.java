/*
 * Workflow task that decides where one email attachment should be copied. run reads the "email"
 * and "attachment" workflow variables, optionally opens the database named by the
 * email_router_database property, reloads the shared rules in EmailConfigModel, and finds the
 * matching email rule and attachment rule. With no match it completes without changing anything.
 * With a match it works out the business date and defines it as variable "t", expands the copy
 * location, computes the target file name and writes CopyTo, CopyFrom and RenameTo onto the
 * attachment map. Bad inputs publish a FAILED status with a description; set must be called before
 * run.
 */
package com.dallara.wf.task.custom.cfi;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.dbtools.EndpointTools;
import com.dallara.wf.task.status.SNXTaskStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;

public class EmailRouterTask implements WorkflowTask {

    public static Log log = LogFactory.getLog(EmailRouterTask.class);

    /**
     * SimpleDateFormat is not thread-safe, so the shared instance is only used under its own lock
     * in formatSdf.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");

    public String formatSdf(Date d) {
        synchronized (sdf) {
            return sdf.format(d);
        }
    }

    private TaskStatusPublisher publisher;
    private Workflow.TaskRef taskRef;
    private ExecutionModel execModel;
    /**
     * Built fresh at the start of each run; every publish sends a clone of it.
     */
    private TaskStatus status;

    /**
     * Workflow unique name plus task name, used as the prefix of every log line.
     */
    public String getUniqueName() {
        return execModel.getUniqueName() + "/" + taskRef.getName();
    }

    @Override
    public void cancel() {
        publisher.update(new TaskStatus(TaskStatus.CANCELED));
    }

    @Override
    public void notifyEvent(String string) {
    }

    @Override
    public void run() {

        status = new TaskStatus(TaskStatus.RUNNING);

        CAnyMap email;
        CAnyMap attachment;

        try {
            // Both variables are required; if either is undefined the task publishes FAILED with
            // "snxBadInputs" and stops.
            email = (CAnyMap) execModel.getWiVs().getVariable("email");
            attachment = (CAnyMap) execModel.getWiVs().getVariable("attachment");
        } catch (UndefinedVariableException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("snxBadInputs", null);
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException ignored) {

            }
            return;
        }

        EmailConfigModel cm = EmailConfigModel.getInstance();

        // Load the database connector
        DatabaseConnector connector = null;

        ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();

        // An unset or empty property means no database: rules then come from the config file only.
        String db = mcl.getSituateProperty("email_router_database");

        if (db != null && !db.isEmpty()) {
            // The wrapper publisher forwards only FAILED updates from the connector lookup, so
            // progress updates from it do not reach this task's publisher.
            connector = EndpointTools.getConnector(execModel.getWorkflowInstance().getManager(), null, null, new TaskStatusPublisher() {
                @Override
                public void update(TaskStatus newStatus) {
                    if (newStatus.getStatus() == TaskStatus.FAILED) {
                        // Send on the details to the publisher
                        publisher.update(newStatus);
                    }
                }
            }, db, status);
            // Returns at once without publishing anything itself; any failure report comes through
            // the wrapper above.
            if (connector == null) {
                return;
            }
        } else {
            log.info(this.getUniqueName()+": no email config database established");
        }

        // Reload the configuration from the file and the database, at most every 30 seconds
        cm.testReload(connector);

        // The connector is needed only for the reload, so it is closed before matching.
        if (connector != null) {
            connector.close();
        }

        // Attempt to find a matching configuration for the incoming email.
        EmailConfigModel.EmailConfig ec = cm.findEmailConfig(email);

        // No matching rule is not an error: the task completes and the attachment map is left
        // unchanged.
        if (ec == null) {
            // We got no route
            log.info(this.getUniqueName()+": incoming email " + this.logEmail(email) + " did not match any routing rules (subject/from)");
            try {
                status.setStatus(TaskStatus.COMPLETE);
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException ignored) {
            }
            return;
        }

        // Try to match the attachment
        EmailConfigModel.AttachConfig ac = cm.findEmailAttachConfig(ec, attachment);

        // Same outcome when the email rule matched but none of its attachment rules did.
        if (ac == null) {
            // We got no attachment rule!
            log.info(this.getUniqueName()+": incoming email " + this.logEmail(email, attachment) + " did not match any routing rules (attachment)");
            try {
                status.setStatus(TaskStatus.COMPLETE);
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException ignored) {
            }
            return;
        }

        Date date = null;
        String name = null;
        String uri = null;
        try {
            // xdate is read as a 64-bit value and taken as milliseconds since the epoch.
            Any value = email.getAttribute("xdate");
            if (value != null && !value.isUndefined()) {
                // Get the date
                date = new Date(value.getInt64());
            }

            value = attachment.getAttribute("name");
            if (value != null && !value.isUndefined()) {
                name = value.getString();
            }

            value = attachment.getAttribute("URI");
            if (value != null && !value.isUndefined()) {
                uri = value.getString();
            }

            log.info(this.getUniqueName()+": processing attachment: " + name + " at "+uri);

            // The URI must have at least 18 characters because the first 18 are cut off to form
            // CopyFrom below; a URI of exactly 18 gives an empty CopyFrom.
            if (date == null || uri == null || uri.length() < 18) {
                log.info(this.getUniqueName()+": email date or attachment URI is not valid");
                status.setStatus(TaskStatus.FAILED);
                status.setDescription("emailRouter", new Attribute[]{new Attribute("Email date or attachment URI is not valid")});
                try {
                    publisher.update((TaskStatus) status.clone());
                } catch (CloneNotSupportedException ignored) {
                }
                return;
            }

            // Fix the date based upon the next business day config
            String tnbd = ac.getTimeNextBusinessDayStarts();
            Calendar endOfDay = Calendar.getInstance();
            endOfDay.setTime(date);

            boolean sameTime = true;
            if (tnbd != null) {
                // 18:00:00.000

                // Strip off the fractional seconds, if there are any
                int ix = tnbd.indexOf('.');
                // Only a dot after the first character is treated as the start of fractional
                // seconds.
                if (ix > 0) {
                    tnbd = tnbd.substring(0, ix);
                }

                String[] parts = tnbd.split(":");
                // Exactly hour, minute and second are required; "18:00" fails here.
                if (parts.length != 3) {
                    log.info(this.getUniqueName()+": TimeNextBusinessDayStarts field is not valid");
                    status.setStatus(TaskStatus.FAILED);
                    status.setDescription("emailRouter", new Attribute[]{new Attribute("TimeNextBusinessDayStarts field is not valid in EmailMonitorID " + ac.getEmailMonitorAttachmentID())});
                    try {
                        publisher.update((TaskStatus) status.clone());
                    } catch (CloneNotSupportedException ignored) {
                    }
                    return;
                }

                int hour;
                int minute;
                int second;
                try {
                    // Out-of-range values such as 25 are not rejected; the Calendar from
                    // getInstance is lenient by default and rolls them into the next unit.
                    hour = Integer.parseInt(parts[0]);
                    minute = Integer.parseInt(parts[1]);
                    second = Integer.parseInt(parts[2]);
                } catch (NumberFormatException ex) {
                    log.info(this.getUniqueName()+": TimeNextBusinessDayStarts field is not valid");
                    status.setStatus(TaskStatus.FAILED);
                    status.setDescription("emailRouter", new Attribute[]{new Attribute("TimeNextBusinessDayStarts field is not valid in EmailMonitorID " + ac.getEmailMonitorAttachmentID())});
                    status.setException(ex);
                    try {
                        publisher.update((TaskStatus) status.clone());
                    } catch (CloneNotSupportedException ignored) {
                    }
                    return;
                }

                endOfDay.set(Calendar.HOUR_OF_DAY, hour);
                endOfDay.set(Calendar.MINUTE, minute);
                endOfDay.set(Calendar.SECOND, second);

                // Midnight means the business day starts with the calendar day, so no comparison
                // is needed.
                sameTime = hour == 0 && minute == 0 && second == 0;

                log.info(this.getUniqueName()+": EOD time is: " + formatSdf(endOfDay.getTime()));

            }

            // The shift is done on a separate calendar so endOfDay keeps the comparison time.
            Calendar now = Calendar.getInstance();
            now.setTime(date);

            if (!sameTime) {
                // Compare dates
                if (date.getTime() < endOfDay.getTime().getTime()) {
                    log.info("subtracting a biz day");
                    // we subtract a day
                    now.add(Calendar.DAY_OF_MONTH, -1);
                    date = now.getTime();
                }
            }
            // Define "t", the appropriate business day
            log.info(this.getUniqueName()+": time, t, is defined as: " + formatSdf(date));
            // Defined before the CopyLocation expansion below.
            execModel.getWiVs().defineVariable("t", date);

            String copyLocation = execModel.expandString(taskRef.getName(), "CopyLocation", ac.getCopyLocation(), false);
            // Keeps only the last path segment of the attachment name, so the name carries no
            // directories.
            name = fileNameOf(name);
            String renameTo = ac.getRenameTo();
            // Each "*" in renameTo is replaced by the original name: "archive_*" with "report.csv"
            // gives "archive_report.csv". A renameTo without "*" replaces the name entirely, while
            // an empty one or "*" keeps it.
            if (renameTo != null && !renameTo.isEmpty() && !renameTo.equals("*")) {
                log.info(this.getUniqueName()+": will rename to: " + renameTo);
                name = renameTo.replace("*", name);
            }

            // "." and ".." are rejected because, used as a file name, they would refer to a
            // directory rather than a file.
            if (".".equals(name) || "..".equals(name)) {
                log.info(this.getUniqueName()+": attachment name is not valid");
                status.setStatus(TaskStatus.FAILED);
                status.setDescription("emailRouter", new Attribute[]{new Attribute("Attachment name is not valid")});
                try {
                    publisher.update((TaskStatus) status.clone());
                } catch (CloneNotSupportedException ignored) {
                }
                return;
            }

            String to = copyLocation;
            // CopyFrom is the URI with its first 18 characters removed.
            String from = uri.substring(18);

            // The routing result is passed on only through these attributes on the attachment map.
            attachment.setAttribute("CopyTo", to);
            attachment.setAttribute("CopyFrom", from);
            attachment.setAttribute("RenameTo", name);

            log.info(this.getUniqueName()+": Will copy " + this.logEmail(email, attachment) + " from " + from + ", to " + to + "\\" + name);

        } catch (ReadOnlyVariableSetException ex) {
            // Both catch branches publish the same FAILED description and attach the exception.
            log.info(this.getUniqueName()+": Unexpected failure processing attachment", ex);
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("emailRouter", new Attribute[]{new Attribute("Unexpected error processing attachment")});
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException ignored) {
            }
            return;

        } catch (DirectoryException ex) {
            log.info(this.getUniqueName()+": Unexpected failure processing attachment", ex);
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("emailRouter", new Attribute[]{new Attribute("Unexpected error processing attachment")});
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException ignored) {
            }
            return;

        }

        try {
            // Reached only after all three attributes were written.
            status.setStatus(TaskStatus.COMPLETE);
            publisher.update((TaskStatus) status.clone());
        } catch (CloneNotSupportedException ignored) {
        }


    }

    /**
     * Must run before run(), which relies on the publisher, task reference and execution model
     * stored here.
     */
    @Override
    public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
        this.taskRef = taskRef;
        this.publisher = publisher;
        this.execModel = em;
    }

    @Override
    public boolean restart(ExecutionModel em, int behavior) {
        // Always declines a restart.
        return false;
    }

    /**
     * Adds a closing bracket to the text from _logEmail.
     */
    public String logEmail(CAnyMap email) {
        return this._logEmail(email) + "]";
    }

    /**
     * Cuts at the last "/" or "\", whichever is later: "dir\\sub/file.pdf" gives "file.pdf". With
     * neither separator the index is -1 and the whole name is returned.
     */
    private static String fileNameOf(String name) {
        if (name == null) {
            return null;
        }
        int ix = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(ix + 1);
    }

    /**
     * A TypeException while reading the attachment name gives an empty string instead of
     * propagating, so logging cannot end the run.
     */
    public String logEmail(CAnyMap email, CAnyMap attachment) {
        try {

            String name = null;
            Any value = attachment.getAttribute("name");
            if (value != null && !value.isUndefined()) {
                name = value.getString();
            }

            return this._logEmail(email) + ", attachment = " + name + "]";

        } catch (TypeException ignored) {
        }
        return "";
    }

    /**
     * Reads only the capitalised "From" and "Subject" keys, unlike findEmailConfig, which also
     * checks the lowercase ones.
     */
    public String _logEmail(CAnyMap email) {
        try {

            String from = null;
            Any value = email.getAttribute("From");
            if (value != null && !value.isUndefined()) {
                from = value.getString();
            }

            String subject = null;
            value = email.getAttribute("Subject");
            if (value != null && !value.isUndefined()) {
                subject = value.getString();
            }

            return "[ from = " + from + ", subject = " + subject + "]";

        } catch (TypeException ignored) {
        }
        return "";
    }

}
