package com.dallara.wf;

import java.util.Properties;

/**
 * This is an interface.  It is used to support a hook that is used to
 * get access to the domain.config back.
 */
public interface DomainConfigHelper
{
    /**
     * Get the domain properties file.
     *
     * @return The domain config file.
     */
    Properties  getDomainProperties();
}
