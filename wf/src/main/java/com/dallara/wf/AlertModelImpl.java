package com.dallara.wf;

import com.dallara.situate.alert.Alert;
import com.dallara.situate.alert.AlertDefinition;
import com.dallara.situate.alert.AlertDefinitionManager;
import com.dallara.situate.alert.AlertModelInterface;

import java.io.File;

/**
 * This is the alert model impl - it looks up the alerts as they come in for a
 * string message and description.
 */
public class AlertModelImpl implements AlertModelInterface 
{
    /**
     * The catalog is read once, from "alertcatalog" under the install path. Definitions are not
     * reloaded afterwards.
     */
    public AlertModelImpl(String installPath) 
    {
        // Load up the alert definition catalog
        adf.load(new File(installPath + "/alertcatalog"));
    }
    
    @Override
    public String generateShortMessage(Alert alert) 
    {
        AlertDefinition ad = adf.getAlertDefinition(alert.getId());
        // A missing definition gives a placeholder text that names the id instead of throwing, so
        // callers always get a string.
        if (ad == null) {
            // This is a fallback in case we do not have an alert definition.
            // This should not happen unless a definition is missing.
            return "<no alert definition: alert is id: " + alert.getId() + ">";
        }
        String sm = ad.getShortMessage();
        // The short message is a format string filled in order from the alert arguments. A
        // placeholder with no matching argument makes String.format throw, and extra arguments are
        // ignored.
        return String.format(sm, alert.getArgs());
    }
    
    @Override
    public String generateLongMessage(Alert alert) 
    {
        AlertDefinition ad = adf.getAlertDefinition(alert.getId());
        if (ad == null) {
            // This is a fallback in case we do not have an alert definition.
            // This should not happen unless a definition is missing.
            return "<no alert definition: alert is id: " + alert.getId() + ">";
        }
        String sm = ad.getLongMessage();
        return String.format(sm, alert.getArgs());
    }
    
    @Override
    public String getDescription(Alert alert) 
    {
        AlertDefinition ad = adf.getAlertDefinition(alert.getId());
        if (ad == null) {
            // This is a fallback in case we do not have an alert definition.
            // This should not happen unless a definition is missing.
            return "<no alert definition: alert is id: " + alert.getId() + ">";
        }
        // The description is returned as stored and is not passed through String.format.
        return ad.getDescription();
    }
    // ======================================================================
    //
    //  Private Data
    //
    // ======================================================================
    private final AlertDefinitionManager adf = new AlertDefinitionManager();
}
