// Stand-in for the platform's AlertDefinition, one entry of the alert catalogue
// (com.dallara.situate is not in the repository).
package com.dallara.situate.alert;

public class AlertDefinition
{
    private final String shortMessage;
    private final String longMessage;
    private final String description;

    public AlertDefinition(String shortMessage, String longMessage, String description)
    {
        this.shortMessage = shortMessage;
        this.longMessage = longMessage;
        this.description = description;
    }

    public String getShortMessage()
    {
        return shortMessage;
    }

    public String getLongMessage()
    {
        return longMessage;
    }

    public String getDescription()
    {
        return description;
    }
}
