/*
 * Turns a TaskStatus and its chain of causes into plain-text lines, and can wrap those lines as
 * minimal HTML. format walks the causedBy links, writing a "Caused By: " line before each cause
 * and indenting that cause one level deeper. toLines emits a status's exception messages and then
 * its error with the traceback. formatHTML reuses format and only changes the escaping and line
 * breaks.
 */
package com.dallara.wf.text;

import com.dallara.situate.sel.Location;
import com.dallara.wf.TaskStatus;

import java.util.ArrayList;

public class TaskStatusFormatter {

    /**
     * One indent level is four spaces, so getIndent(2) gives eight spaces.
     */
    final static String ix = "    ";

    private static String getIndent(int indent) {
        String rv = "";
        for (int idx = 0; idx < indent; ++idx) {
            rv += ix;
        }
        return rv;
    }

    private static void toLines(ArrayList<String> lines, TaskStatus ts,
            int indent) {
        if ((ts.getValid() & 9) != 0) {
            // stack traces are not listed
        }
        // Exception messages and error details are both emitted only when the VALID_EXCEPTION bit
        // is set; otherwise the status adds no lines.
        if ((ts.getValid() & TaskStatus.VALID_EXCEPTION) != 0) {
            for (int idx = 0; idx < ts.getExceptionInfo().length; ++idx) {
                lines.add(getIndent(indent)
                        + ts.getExceptionInfo()[idx].getMessage());
            }
            com.dallara.situate.sel.Error ex = ts.getError();
            if (ex != null) {
                // Produces "<type>: (<code>) <message>", with each traceback location on its own
                // line one level deeper, prefixed "at ".
                String buf = getIndent(indent) + ex.getTypeAsString() + ": ("
                        + ex.getErrorCode() + ") " + ex.getMessage();
                lines.add(buf);
                for (Location location2 : ex.getTraceback()) {
                    buf = getIndent(indent + 1) + "at " + location2.toString();
                    lines.add(buf);
                }
            }
        }
    }

    public static String[] format(TaskStatus status) {
        ArrayList<String> lines = new ArrayList<String>();
        int indent = 0;
        toLines(lines, status, indent);
        TaskStatus otherStatus = status.getCausedBy();
        while (otherStatus != null) {
            // The header is written before indent grows, so it sits one level left of its cause.
            // The top status is at 0, the first header at 0 with cause lines at 1, and the next
            // header at 1.
            lines.add(getIndent(indent) + "Caused By: ");
            indent++;
            toLines(lines, otherStatus, indent);
            otherStatus = otherStatus.getCausedBy();
        }
        return lines.toArray(new String[0]);
    }

    public static String formatHTML(TaskStatus status) {
        String[] lines = format(status);
        StringBuilder rv = new StringBuilder();
        // Every line, including the last, is followed by <br>.
        rv.append("<html>");
        for (String line : lines) {
            // Spaces become &nbsp; so the indentation survives HTML whitespace collapsing. This
            // runs before the angle-bracket replacements, and the entity it produces has no
            // brackets for them to touch.
            line = line.replace(" ", "&nbsp;");
        	line = line.replace("<","&lt;");
        	line = line.replace(">","&gt;");
            rv.append(line);
            rv.append("<br>");
        }
        rv.append("</html>");
        return rv.toString();
    }
}
