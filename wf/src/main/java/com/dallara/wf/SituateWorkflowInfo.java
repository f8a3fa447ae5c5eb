/*
 * Presents host facts from the module class loader and domain properties from the config helper as
 * a read-only variable set. The top-level names installPath, hostname, domain, authenticates and
 * auth are answered by getVariable through a fresh loader call each time, while settings is
 * reached only through getSubSet and yields the inner SettingsSpace. Every define and set throws
 * ReadOnlyVariableSetException, and unset and clear do nothing, so callers cannot change either
 * level.
 */
package com.dallara.wf;

import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;

import java.util.Properties;

/**
 * This class exposes the install path, hostname and domain that Situate is
 * running on.
 */
public class SituateWorkflowInfo extends AbstractVariableSet {

    /**
     * Its getDomainProperties result backs getSetting, the settings subset and the CSV quote flag.
     */
    private final DomainConfigHelper ch;
    private final SettingsSpace settings;
    private final ModuleClassLoader mcl;

    /**
     * How should the CSV reader deal w/ quotes?
     */
    private boolean csvRespectQuotes = true;

    private static final String SIT_INSTALL_PATH = "installPath";
    private static final String SIT_HOSTNAME = "hostname";
    private static final String SIT_DOMAIN = "domain";
    private static final String SIT_AUTHENTICATES = "authenticates";
    private static final String SIT_AUTH = "auth";
    /**
     * The only name getSubSet accepts.
     */
    public static final String SIT_SETTINGS = "settings";

    /**
     * Domain property read by isCsvRespectQuotes; it is not one of the top-level names.
     */
    private static final String SIT_CSV_PARSING_RESPECT_QUOTES = "csvRespectQuotes";

    /**
     * Get a setting that is relative to this workflow only.
     *
     * @param setting setting to obtain
     * @return value of setting or null if not found
     */
    public String getSetting(String setting) {

        // Same lookup as the settings subset, but returns null instead of throwing when the key is
        // absent.
        return ch.getDomainProperties().getProperty(setting);
    }

    public String getHostname() {

        return mcl.getHostname();
    }

    public String getDomain() {

        return mcl.getServesDomain();
    }

    public String getAuthenticates() {

        return mcl.getAuthenticates();
    }

    /**
     * Obtain a license value that is relative to this server only.
     *
     * @param key license key to look for
     * @return value of the license key or null if not found
     */
    public String getLicenseValue(String key) {

        // Falls back to the lower-cased key, so MaxAgents finds a value stored under maxagents;
        // the exact spelling wins when both exist.
        String s = mcl.getLicenseValue(key);
        if (s == null) {
            s = mcl.getLicenseValue(key.toLowerCase());
        }
        return s;
    }

    public String getInstallPath() {

        return mcl.getInstallPath();
    }

    /**
     * Inner class so it can reach ch; it calls getDomainProperties on every method call instead of
     * holding the Properties, so it sees whatever object ch returns at that moment.
     */
    public class SettingsSpace extends AbstractVariableSet {

        private Properties getProperties() {

            return ch.getDomainProperties();
        }

        public boolean isDefined(String name) {

            Properties p = getProperties();
            return p.containsKey(name);
        }

        public void defineVariable(String name, Object value)
                throws ReadOnlyVariableSetException {

            throw new ReadOnlyVariableSetException();
        }

        public void setVariable(String name, Object value)
                throws ReadOnlyVariableSetException, UndefinedVariableException {

            throw new ReadOnlyVariableSetException();
        }

        public Object getVariable(String name) throws UndefinedVariableException {

            Properties p = getProperties();
            // getProperty returns null both for absent keys and for non-String values, and either
            // case ends in UndefinedVariableException.
            Object value = p.getProperty(name);
            if (value != null) {
                return value;
            }

            throw new UndefinedVariableException();
        }

        public void unsetVariable(String name) {

            // do nothing
        }

        public AbstractVariableSet getSubSet(String name)
                throws UndefinedVariableException {

            // Domain settings are flat: no name has a subset.
            throw new UndefinedVariableException();
        }

        public void setSubSet(String name, AbstractVariableSet subSet)
                throws ReadOnlyVariableSetException, UndefinedVariableException {

            throw new ReadOnlyVariableSetException();
        }

        public void defineSubSet(String name, AbstractVariableSet subSet)
                throws ReadOnlyVariableSetException {

            throw new ReadOnlyVariableSetException();
        }

        public String[] getLocalVariables() {

            Properties p = getProperties();
            return p.keySet().toArray(new String[0]);
        }

        public void clear() {
            // not allowed to modify, do nothing.
        }
    }

    /**
     * Six names count as defined, settings included, although getVariable does not answer
     * settings; that name is only served by getSubSet.
     */
    public boolean isDefined(String name) {

        if (name.equals(SIT_INSTALL_PATH)) {
            return true;
        }
        if (name.equals(SIT_DOMAIN)) {
            return true;
        }
        if (name.equals(SIT_HOSTNAME)) {
            return true;
        }
        if (name.equals(SIT_AUTHENTICATES)) {
            return true;
        }
        if (name.equals(SIT_AUTH)) {
            return true;
        }
        if (name.equals(SIT_SETTINGS)) {
            return true;
        }
        return false;
    }

    public void defineVariable(String name, Object value)
            throws ReadOnlyVariableSetException {

        throw new ReadOnlyVariableSetException();
    }

    public void setVariable(String name, Object value)
            throws ReadOnlyVariableSetException, UndefinedVariableException {

        throw new ReadOnlyVariableSetException();
    }

    public Object getVariable(String name) throws UndefinedVariableException {

        if (name.equals(SIT_INSTALL_PATH)) {
            return mcl.getInstallPath();
        }
        if (name.equals(SIT_HOSTNAME)) {
            return mcl.getHostname();
        }
        if (name.equals(SIT_DOMAIN)) {
            return mcl.getServesDomain();
        }
        if (name.equals(SIT_AUTHENTICATES)) {
            return mcl.getAuthenticates();
        }
        if (name.equals(SIT_AUTH)) {
            return mcl.getLocalAuthServices();
        }

        // settings and any unknown name end here.
        throw new UndefinedVariableException();
    }

    public void unsetVariable(String name) {

        // not allowed to unset
    }

    public AbstractVariableSet getSubSet(String name)
            throws UndefinedVariableException {

        if (name.equals(SIT_SETTINGS)) {
            return settings;
        }
        throw new UndefinedVariableException();
    }

    public void setSubSet(String name, AbstractVariableSet subSet)
            throws ReadOnlyVariableSetException, UndefinedVariableException {

        throw new ReadOnlyVariableSetException();
    }

    public void defineSubSet(String name, AbstractVariableSet subSet)
            throws ReadOnlyVariableSetException {

        throw new ReadOnlyVariableSetException();
    }

    public String[] getLocalVariables() {

        // The same six names isDefined accepts, in a fixed order.
        return new String[]{SIT_INSTALL_PATH, SIT_HOSTNAME, SIT_DOMAIN,
                    SIT_AUTHENTICATES, SIT_AUTH, SIT_SETTINGS};
    }

    /**
     * Construct a SituateWorkflowInfo object.
     */
    public SituateWorkflowInfo(ModuleClassLoader mcl, DomainConfigHelper ch) {

        // Checked only when assertions are enabled; mcl is not checked.
        assert ch != null;

        this.mcl = mcl;
        this.ch = ch;
        // Created once here and returned by each getSubSet(settings) call, so callers share one
        // instance.
        this.settings = new SettingsSpace();
    }

    /**
     * Will do nothing.
     */
    public void clear() {

        // not allowed to clear
    }

    /**
     * How do we deal with quotes in csv operations? Default to true.
     */
    public boolean isCsvRespectQuotes() {

        // Starts from the field default true; a csvRespectQuotes domain property overrides it
        // through Boolean.parseBoolean, so TRUE or true gives true while yes or 1 gives false. An
        // absent property keeps the default.
        boolean res = csvRespectQuotes;

        // settings is final and assigned in the constructor, so this check always passes.
        if (settings != null) {
            try {
                Object value = settings.getVariable(SIT_CSV_PARSING_RESPECT_QUOTES);

                if (value != null) {
                    if (value instanceof String) {
                        String strValue = (String) value;
                        res = Boolean.parseBoolean(strValue);
                    }
                }
            } catch (UndefinedVariableException e) {
                // ignore
            }
        }

        return res;
    }
}
