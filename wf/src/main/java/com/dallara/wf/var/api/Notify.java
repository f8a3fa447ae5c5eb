/*
 * Holds one workflow instance's notification context: the manager, workflow, recipient string and
 * instance given to the constructor, none of which is reassigned. getWorkflow runs a Read check on
 * the workflow's ACL before building its result. getRCA asks the manager for the instance's root
 * causes and renders them as HTML, and falls back to fixed text on any failure. The static strings
 * are inline-styled table markup fragments kept package-visible.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.rootcause.RootCauses;
import com.dallara.wf.text.HTMLFormatWriter;

import org.apache.commons.logging.Log;

public class Notify {
    @SuppressWarnings("hiding")
    private final Log log = LogFactory.getLog(Notify.class);

    /**
     * In the td2 cell styles, every variant spans the full width and they differ only in colour,
     * border or font; the _first variants use 20px top padding instead of 2px, which sets the
     * first row apart from the content above it.
     */
    static final String td2_first_black =
        "<td width=\"100%\" style=\"font-size: 14px; color: #000000; font-weight: normal; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 20px 5px 2px 2px; \">\n";
    static final String td1 =
        "<td style=\"font-size: 14px; color: #000000; font-weight: bold; text-align: right; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 2px 2px 2px 2px; \">\n";
    static final String td1_first =
        "<td style=\"font-size: 14px; color: #000000; font-weight: bold; text-align: right; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 20px 2px 2px 2px; \">\n";
    static final String td2_black =
        "<td width=\"100%\" style=\"font-size: 14px; color: #000000; font-weight: normal; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 2px 5px 2px 2px; \">\n";
    static final String td2_black_border =
        "<td width=\"100%\" style=\"border: 1px solid #d0d0F0; font-size: 14px; color: #000000; font-weight: normal; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 2px 5px 2px 2px; \">\n";
    static final String td2_red =
        "<td width=\"100%\" style=\"font-size: 14px; color: #F00; font-weight: normal; text-align: left; font-family: Arial, Helvetica, sans-serif; line-height: 20px; vertical-align: top; padding: 2px 5px 2px 2px; \">\n";

    static final String td2_out =
        "<td width=\"100%\" style=\"border: 1px solid #d0d0F0; font-size: 12px; color: #000000; font-family: monospace; font-weight: normal; text-align: left; line-height: 20px; vertical-align: top; padding: 2px 5px 2px 2px; \">\n";

    static final String ctd = "</td>";
    static final String tr = "<tr>";
    static final String dtr = "</tr>";
    static final String tb = "<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">";
    static final String tbc = "</table>";
    private String who;
    private Workflow w;
    private WorkflowMgr wm;
    private WorkflowInstance wi;
    public static final int objectID = 20011;

    public Notify(WorkflowMgr wm, Workflow w, String who, WorkflowInstance wi) {
        this.who = who;
        this.wm = wm;
        this.w = w;
        this.wi = wi;
    }

    /**
     * Returns the recipient string exactly as given to the constructor; the principal is not
     * consulted.
     */
    public String getWho(Principal principal) throws PermissionDeniedException {
        return who;
    }

    public W getWorkflow(Principal principal) throws PermissionDeniedException {
        // The ACL check runs before the W is built; the method declares PermissionDeniedException
        // for this call.
        Acl.hasPermission(principal, w.getAcl(), "Read", null, true);
        return new W(wm, w);
    }

    public String getURL(Principal principal) {
        return "HELLO! - RCA";
    }

    public String getRCA(Principal principal) {
        try {
            // Root causes are looked up by both the instance id and its workflow's id; the
            // trailing 1 is passed through unchanged.
            RootCauses rc = wm.getRootCauses(principal, wi.getId(), wi.getWorkflow().getId(), 1);
            SituateProperties situateProperties = wm.getSituateProperties();

            // The JSON dump runs only when the properties exist and the log_rca trace is on, so
            // the conversion cost is skipped otherwise.
            if (situateProperties != null && situateProperties.isTraceEnabled("log_rca")) {
                log.info("API Notify.getRCA(): System returns root cause as: " + JSONUtils.convertToJSON(2, null, rc));
            }

            HTMLFormatWriter writer = new HTMLFormatWriter(rc);
            // paintRootCauses must run before toString, which returns the HTML the writer built.
            writer.paintRootCauses();
            return writer.toString();

        } catch (Throwable ex) {
            // Catching Throwable means any lookup, logging or rendering error, Errors included, is
            // logged with its stack and turned into the fixed text below, so callers get a string
            // instead of an exception.
            log.error("Root cause could not be generated", ex);
            return "RootCause: unavailable";
        }
    }

}
