package com.dallara.wf.dataset;

import java.util.Properties;

/**
 *
 * Load a properties list from a dataset directory
 *
 *
 */
public interface DatasetParser {

    /**
     * Loads a hierarchical property group from disk for the given subpath
     * @param propSet The path segments of the property set; values from later files override earlier ones
     *
     * @return The merged properties
     * @throws DatasetException Thrown if there was a problem parsing/reading a property file, or if a property file was not found
     */
    public Properties loadPropertySet(String... propSet) throws DatasetException;
}
