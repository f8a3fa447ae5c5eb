// Stand-in for the platform's SituatePropertiesListener (com.dallara.situate is not in the repository).
package com.dallara.situate.agent;

public interface SituatePropertiesListener
{
    void propertiesChanged();
}
