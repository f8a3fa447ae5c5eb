/*
 * Adds a REST task's request and response details to a status view, after the base Formatter's
 * custom parts. It shows the URL and operation when present, then the response code, then view
 * actions for the request and response payloads. The instance parts add nothing beyond the base
 * class.
 */
package com.dallara.wf.text.formatter;

import com.dallara.situate.log.LogFactory;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.task.status.RestTaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;

import org.apache.commons.logging.Log;

public class RestStatusFormatter extends Formatter {

    private static final Log log = LogFactory.getLog(RestStatusFormatter.class);

    @Override
    public void paintCustomParts(FormatWriter formatWriter, TaskStatus tsx, Object obj) {
        super.paintCustomParts(formatWriter, tsx, obj);
        if (!(tsx instanceof RestTaskStatus)) {
            return;
        }
        RestTaskStatus ss = (RestTaskStatus) tsx;
        if (ss.getExpandedURL() != null) {
            formatWriter.addLabel("URL: ");
            formatWriter.addValue(ss.getExpandedURL(), null, null, 0);
        }
        if (ss.getOperation() != null) {
            formatWriter.addLabel("Operation: ");
            formatWriter.addValue(ss.getOperation(), null, null, 0);
        }
        formatWriter.addLabel("Response Code: ");
        // A code of -1 means no response has arrived yet and is shown as <executing>; any other
        // value, such as 200, is printed as a number.
        if (ss.getCode() == -1) {
            formatWriter.addValue("<executing>", null, null, 0);
        } else {
            formatWriter.addValue(ss.getCode() + "", null, null, 0);
        }
        
        if (ss.getExpandedInput() != null && !ss.getExpandedInput().isEmpty()) {
            formatWriter.addViewTextAction("Request Payload", ss.getExpandedInput());
        }
        // A null result adds no action, but an empty one still gets a view action with a
        // placeholder, so an empty response can be told apart from no response.
        if (ss.getResult() != null && !ss.getResult().isEmpty()) {
            formatWriter.addViewTextAction("Response Payload", ss.getResult());
        } else if (ss.getResult() != null && ss.getResult().isEmpty()) {
            formatWriter.addViewTextAction("Response Payload", "<<no bytes returned>>");
        }
    }

    @Override
    public void paintInstanceParts(FormatWriter formatWriter, TaskStatus tsx, Object obj) {
        super.paintInstanceParts(formatWriter, tsx, obj);
    }
}
