/*
 * Renders a report-writer task's status through a FormatWriter: the custom parts add a view action
 * for the report body and a link to the task log, and the instance parts add one section per
 * transaction. Both methods first let the Formatter base class paint its own parts. They then
 * return early unless the status is a ReportWriterTaskStatus. Completed transactions get their own
 * state, elapsed time and row count lines, and any other transaction is passed back to
 * FormatWriter.paintStatus along with this formatter.
 */
package com.dallara.wf.text.formatter;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.ReportWriterConfig;
import com.dallara.wf.task.status.ReportWriterTaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

public class ReportWriterStatusFormatter extends Formatter {

    private static final Log log = LogFactory.getLog(ReportWriterStatusFormatter.class);

    @Override
    public void paintCustomParts(FormatWriter formatWriter, TaskStatus tsx, Object obj) {
        super.paintCustomParts(formatWriter, tsx, obj);
        if (!(tsx instanceof ReportWriterTaskStatus)) {
            return;
        }
        ReportWriterTaskStatus ss = (ReportWriterTaskStatus) tsx;
        if (ss.getJson() != null && !ss.getJson().isEmpty()) {
            formatWriter.addViewTextAction("Report Body", ss.getJson());
        }
        if (ss.getTaskLog() != null && !ss.getTaskLog().isEmpty()) {
            formatWriter.addViewLogAction("file://XonaServer" + ss.getTaskLog(), "UTF-8");
        }
    }

    @Override
    public void paintInstanceParts(FormatWriter formatWriter, TaskStatus tsx, Object obj) {
        super.paintInstanceParts(formatWriter, tsx, obj);
        // These casts run before the status type check, so obj must be a Workflow.TaskRef whose
        // config is a ReportWriterConfig even when the status is of another type.
        Workflow.TaskRef tr = (Workflow.TaskRef) obj;
        ReportWriterConfig tc = (ReportWriterConfig) tr.getTaskConfig();
        if (!(tsx instanceof ReportWriterTaskStatus)) {
            return;
        }
        ReportWriterTaskStatus ss = (ReportWriterTaskStatus) tsx;
        for (ReportWriterTaskStatus.TransactionStatus t : ss.getTransactions()) {
            formatWriter.addSectionTitle(t.getPath());
            try {
                // Each transaction is printed as indented JSON to standard output; a mapping
                // failure is only logged, and painting continues.
                System.out.println("PAINTING status: " + JSONUtils.convertToJSON(2, null, t));
            } catch (NoJSONMappingException ex) {
                Logger.getLogger(ReportWriterStatusFormatter.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (t.getStatus() == TaskStatus.COMPLETE) {
                formatWriter.addLabel("State:");
                formatWriter.addValue(TaskStatus.nameForStatus(t.getStatus()), null, formatWriter.getStatusForegroundColor(t.getStatus() ), 0);
                formatWriter.addLabel("Elapsed Time:");
                // Elapsed time is end minus start in milliseconds, e.g. start 1000 and end 1250
                // show 250 msec.
                formatWriter.addValue((t.getEndMsec() - t.getStartMsec()) + " msec", null, null, 0);
                // A count of -1 marks an unknown row count, so the row label is left out.
                if (t.getResultCount() != -1) {
                    formatWriter.addLabel("Rows Returned:");
                    formatWriter.addValue(t.getResultCount() + "", null, null, 0);
                }
                if (t.getExpanded() != null && !t.getExpanded().isEmpty()) {
                    formatWriter.addViewTextAction("Expanded Query", t.getExpanded());
                }
            } else {
                if (t.getExpanded() != null && !t.getExpanded().isEmpty()) {
                    formatWriter.addViewTextAction("Expanded Query", t.getExpanded());
                }
                // A transaction that is not complete is painted by the writer's generic status
                // routine, passing true as its last argument.
                formatWriter.paintStatus(this, t, obj, true);
            }
        }
    }
}
