/*
 * Holds the email routing rules and matches incoming emails and their attachments against them.
 * One shared instance keeps a list of EmailConfig rules, each carrying its own AttachConfig rules.
 * testReload rebuilds that list from a JSON file under the module install path and from two
 * database tables, at most once every 30 seconds, and swaps it in only when neither source failed.
 * findEmailConfig returns the first rule whose from/subject filters match, and
 * findEmailAttachConfig then returns the first attachment rule in it whose wildcard name matches.
 * EmailRouterTask calls testReload before both finders on each run.
 */
package com.dallara.wf.task.custom.cfi;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.Any;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class EmailConfigModel {

    /**
     * Logs under EmailRouterTask's class, so this model's messages share the router task's log
     * category.
     */
    public static Log log = LogFactory.getLog(EmailRouterTask.class);

    /**
     * One routing rule; a from or subject filter that is null, empty or "*" matches any email. It
     * is filled either by decodeJSON from the config file or from an EmailMonitor row in
     * testReload.
     */
    public static class EmailConfig implements JSONSupport {

        private String emailSubjectContains;
        private String emailFromContains;

        public String getEmailSubjectContains() {
            return emailSubjectContains;
        }

        public void setEmailSubjectContains(String emailSubjectContains) {
            this.emailSubjectContains = emailSubjectContains;
        }

        public String getEmailFromContains() {
            return emailFromContains;
        }

        public void setEmailFromContains(String emailFromContains) {
            this.emailFromContains = emailFromContains;
        }

        public ArrayList<AttachConfig> getAttachConfigs() {
            return attachConfigs;
        }

        public void setAttachConfigs(ArrayList<AttachConfig> attachConfigs) {
            this.attachConfigs = attachConfigs;
        }
        /**
         * Starts as an empty list so the database load can add mapping rows straight into it;
         * decodeJSON replaces it with the list read from the JSON.
         */
        private ArrayList<AttachConfig> attachConfigs = new ArrayList<>();

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
            return jb;
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {

            emailSubjectContains = reader.readString("emailSubjectContains");
            emailFromContains = reader.readString("emailFromContains");
            // The JSON key is "attachments", not the field name.
            attachConfigs = reader.readArrayList(EmailConfigModel.AttachConfig.class, "attachments");

            return reader;
        }

    }

    /**
     * One attachment rule inside an EmailConfig: a wildcard attachment name plus where to copy it,
     * what to rename it to and the time at which the next business day starts.
     */
    public static class AttachConfig implements JSONSupport {

        public void setCopyLocation(String copyLocation) {
            this.copyLocation = copyLocation;
        }

        public void setTimeNextBusinessDayStarts(String timeNextBusinessDayStarts) {
            this.timeNextBusinessDayStarts = timeNextBusinessDayStarts;
        }

        public void setRenameTo(String renameTo) {
            this.renameTo = renameTo;
        }

        public void setEmailMonitorAttachmentID(int emailMonitorAttachmentID) {
            this.emailMonitorAttachmentID = emailMonitorAttachmentID;
        }

        public String getCopyLocation() {
            return copyLocation;
        }

        public String getTimeNextBusinessDayStarts() {
            return timeNextBusinessDayStarts;
        }

        public String getRenameTo() {
            return renameTo;
        }

        public int getEmailMonitorAttachmentID() {
            return emailMonitorAttachmentID;
        }

        private String copyLocation;
        private String timeNextBusinessDayStarts;
        private String renameTo;
        private int emailMonitorAttachmentID;
        private String attachmentName;

        public String getAttachmentName() {
            return attachmentName;
        }

        public void setAttachmentName(String attachmentName) {
            this.attachmentName = attachmentName;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
            return jb;
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {

            copyLocation = reader.readString("copyLocation");
            timeNextBusinessDayStarts = reader.readString("timeNextBusinessDayStarts");
            renameTo = reader.readString("renameTo");
            // findEmailAttachConfig calls toLowerCase on this value, so every rule needs an
            // attachment name.
            attachmentName = reader.readString("attachmentName");

            return reader;
        }

    }
    /**
     * The current rule set, read by both finders and replaced as a whole by testReload, never
     * edited in place.
     */
    private ArrayList<EmailConfig> emailConfigs = new ArrayList<>();

    private static EmailConfigModel instance;

    /**
     * Creates the instance on the first call; every later call returns that same object, so the
     * rules and the reload timer are shared by all tasks.
     */
    public static EmailConfigModel getInstance() {
        if (instance == null) {
            instance = new EmailConfigModel();
        }
        return instance;
    }

    private EmailConfigModel() {
    }

    /**
     * Reads the sender and subject, then walks the rules in list order and returns the first whose
     * non-wildcard filters are substrings of them, ignoring case. Example: filter "invoices"
     * matches From "Monthly-Invoices@host". When the email has no sender, any rule with a real
     * from filter is skipped, while a rule whose filters are both wildcards still matches. Returns
     * null when nothing matches.
     */
    public synchronized EmailConfig findEmailConfig(CAnyMap email) {

        String from = null;
        String subject = null;

        try {
            Any value = email.getAttribute("From");
            if (value != null && !value.isUndefined()) {
                from = value.getString();
            }
            // The lowercase key is read second, so when both "From" and "from" are present the
            // lowercase one wins; the same holds for the subject below.
            value = email.getAttribute("from");
            if (value != null && !value.isUndefined()) {
                from = value.getString();
            }

            value = email.getAttribute("Subject");
            if (value != null && !value.isUndefined()) {
                subject = value.getString();
            }

            value = email.getAttribute("subject");
            if (value != null && !value.isUndefined()) {
                subject = value.getString();
            }
        } catch (Exception ex) {
            // A decoding failure only logs; matching continues with whatever values were read
            // before the exception.
            log.info("From or subject could not be decoded from the email");
        }
        // Match the from and the subject
        for (EmailConfig c : emailConfigs) {
            if (c.getEmailFromContains() != null && !c.getEmailFromContains().isEmpty() && !c.getEmailFromContains().equals("*")) {
                if (from == null || !from.toLowerCase().contains(c.getEmailFromContains().toLowerCase())) {
                    continue;
                }
            }

            if (c.getEmailSubjectContains() != null && !c.getEmailSubjectContains().isEmpty() && !c.getEmailSubjectContains().equals("*")) {
                if (subject == null || !subject.toLowerCase().contains(c.getEmailSubjectContains().toLowerCase())) {
                    continue;
                }
            }
            return c;
        }
        return null;

    }

    /**
     * Returns the first attachment rule whose wildcard name matches the whole attachment name,
     * ignoring case, or null when the rule has no attachment rules or none match. Example:
     * "Report*.csv" becomes "report.*\.csv", which matches "REPORT_2.CSV" but not "a-report.csv",
     * because matches() must cover the entire name.
     */
    public synchronized AttachConfig findEmailAttachConfig(EmailConfig ec, CAnyMap attachment) {

        String from = null;

        for (AttachConfig at : ec.getAttachConfigs()) {
            // Turn the wildcard attachment name into a regular expression
            String ps = at.getAttachmentName();
            ps = ps.toLowerCase();
            // Dots must be escaped before "*" is turned into ".*"; in the reverse order the dot
            // inside ".*" would be escaped too and the wildcard would only match a literal dot.
            ps = ps.replace(".", "\\.");
            ps = ps.replace("$", "\\$");
            ps = ps.replace("(", "\\(");
            ps = ps.replace(")", "\\)");
            ps = ps.replace("[", "\\[");
            ps = ps.replace("]", "\\]");
            // Characters other than those escaped above, such as "?" or "+", pass through and act
            // as regular-expression syntax.
            ps = ps.replace("*", ".*");
            Pattern pattern = Pattern.compile(ps);
            String name = null;
            try {
                Any value = attachment.getAttribute("name");
                if (value != null && !value.isUndefined()) {
                    name = value.getString();
                }

            } catch (TypeException ex) {
            }
            // An attachment with no name ends the search at the first rule, returning null without
            // trying the others.
            if (name == null) {
                return null;
            }

            name = name.toLowerCase();

            Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
                return at;
            }
        }
        return null;

    }

    /**
     * Root object of email-router-config.json: a single "emailConfigs" array of EmailConfig
     * entries.
     */
    public static class Config implements JSONSupport {

        ArrayList<EmailConfig> emailConfigs = new ArrayList<>();

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {
            emailConfigs = reader.readArrayList(EmailConfig.class, "emailConfigs");
            return reader;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

    /**
     * Time of the last reload attempt in milliseconds; 0 means no load has been tried yet, which
     * forces the first call to load.
     */
    long lastReload = 0;

    /**
     * Reloads at most once per 30 seconds (1000 * 30 ms). File rules are loaded first and database
     * rules appended after them, so findEmailConfig tries file rules first. If either source
     * fails, the previous list is kept, including any file rules read successfully in this
     * attempt. With no file and a null connector, the list becomes empty.
     */
    void testReload(DatabaseConnector connector) {
        if (lastReload != 0 && (System.currentTimeMillis() - lastReload) <= 1000 * 30) {
            // No need to reload
            return;
        }

        // The timestamp is recorded before loading, so a failed load is also not retried for
        // another 30 seconds.
        lastReload = System.currentTimeMillis();

        // Requires the context class loader to be a ModuleClassLoader; the config file is looked
        // for at <installPath>/data/email-router-config.json.
        ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();

        ArrayList<EmailConfig> cfgs = new ArrayList<>();
        boolean loadFailed = false;
        File file = new File(mcl.getInstallPath() + "/data/email-router-config.json");
        if (file.exists()) {
            log.info("EmailConfigModel: found email router config in the filesystem");
            FileInputStream fis = null;
            try {

                fis = new FileInputStream(file);

                Config c = (Config) JSONUtils.convertFromJSON(Config.class, fis);
                cfgs = c.emailConfigs;

            } catch (Exception ex) {
                log.error("Unable to read email-router-config.json", ex);
                loadFailed = true;
            } finally {
                // Close the input stream
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        if (connector != null) {

            // Rules are keyed by EmailMonitorID so that the mapping rows read next can be attached
            // to their parent rule.
            HashMap<Integer, EmailConfig> emc = new HashMap<>();

            PreparedStatement ps = null;
            ResultSet rs = null;
            try {

                // Column order matters for the reads below: 1 is the ID, 2 the subject filter, 3
                // the from filter.
                ps = connector.getSimpleConnection().prepareStatement("SELECT "
                        + "    EmailMonitorID, EmailSubjectContains, EmailFromContains "
                        + "FROM "
                        + "    EmailMonitor ");

                rs = ps.executeQuery();

                while (rs.next()) {

                    EmailConfig ec = new EmailConfig();
                    ec.setEmailFromContains(rs.getString(3));
                    ec.setEmailSubjectContains(rs.getString(2));
                    emc.put(rs.getInt(1), ec);
                }

                // The first result set and statement are closed here because both variables are
                // reused for the second query, and the finally block closes only what they hold at
                // the end.
                rs.close();
                ps.close();

                ps = connector.getSimpleConnection().prepareStatement("SELECT  "
                        + "   EmailMonitorID, AttachmentName, RenameTo, CopyLocation, TimeNextBusinessDayStarts "
                        + "FROM "
                        + "    EmailMonitorAttachmentMapping ");

                rs = ps.executeQuery();

                while (rs.next()) {
                    AttachConfig ac = new AttachConfig();
                    ac.setAttachmentName(rs.getString(2));
                    ac.setRenameTo(rs.getString(3));
                    ac.setCopyLocation(rs.getString(4));
                    ac.setTimeNextBusinessDayStarts(rs.getString(5));

                    // Mapping rows whose EmailMonitorID has no EmailMonitor row are logged and
                    // dropped.
                    EmailConfig ec = emc.get(rs.getInt(1));
                    if (ec == null) {
                        log.error("EmailMonitorAttachmentMapping: EmailMonitorID " + rs.getInt(1) + " does not match an entry in EmailMonitor");
                    } else {
                        ec.getAttachConfigs().add(ac);
                    }

                }

            } catch (SQLException ex) {
                log.error("EmailConfigModel: Unexpected error loading data from the database", ex);
                loadFailed = true;
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException ignored) {
                    }
                }

                if (ps != null) {
                    try {
                        ps.close();
                    } catch (SQLException ignored) {
                    }
                }

            }

            // Add the EmailConfigs from the database to the list
            for (Map.Entry<Integer, EmailConfigModel.EmailConfig> entry : emc.entrySet()) {
                cfgs.add(entry.getValue());
            }
        }

        // Swaps in the new list only on full success; assigning a fresh list rather than editing
        // the old one means the finders never see a half-built list.
        if (!loadFailed) {
            emailConfigs = cfgs;
        }
    }

}
