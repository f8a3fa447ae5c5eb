package com.dallara.wf.dataset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Loads a set of properties from a dataset directory
 *
 *
 */
public class DatasetParserImpl implements DatasetParser {

    /**
     * Create an instance of a DatasetParserImpl class. Validates that the dataset directory exists.
     * @param datasetPath
     * @throws  DatasetException Thrown if there was a problem finding the dataset directory
     */
    public DatasetParserImpl(String datasetPath) throws DatasetException {
        // Null and empty paths are rejected before any File is built.
        if (datasetPath == null || ("".equals(datasetPath))) {
            throw new DatasetException("Unable to instantiate DatasetParser, datasetPath is null or empty");
        }
        datasetDirectory = new File(datasetPath);
        // Only existence is checked, so the path is not verified to be a directory here.
        if (!datasetDirectory.exists()) {
            throw new DatasetException("Unable to instantiate DatasetParser, datasetPath does not exist");
        }
    }

    /* (non-Javadoc)
     * @see com.dallara.wf.dataset.DatasetParser#loadPropertySet(java.lang.String[])
     */
    @Override
    public Properties loadPropertySet(String... propSet) throws DatasetException {
        Properties defaults = new Properties();
        Properties currentProperties = new Properties();

        File parentDir = datasetDirectory;
        // Each segment descends one directory level. For ("a", "b") it reads a/a.properties, then
        // a/b/b.properties, and keys from the later file overwrite earlier ones. An empty propSet
        // returns empty properties, and any missing file fails the whole load.
        for (String name : propSet) {
            File propFile = new File(parentDir, name + File.separator + name + ".properties");
            parentDir = new File(parentDir, name);
            try {
                Reader reader = new FileReader(propFile);
                try {
                    Properties properties = new Properties(defaults);
                    properties.load(reader);
                    mergeProperties(currentProperties, properties);
                } finally {
                    reader.close();
                }
            } catch (FileNotFoundException ex) {
                throw new DatasetException("File not found: "+propFile.getAbsolutePath(), ex);
            } catch (IOException ex) {
                throw new DatasetException(ex);
            }
        }
        return currentProperties;
    }

    /**
     * Copies all properties in properties into currentProperties, overwriting existing values
     * @param currentProperties
     * @param properties
     */
    private void mergeProperties(Properties currentProperties, Properties properties) {
        // keys() lists only entries loaded into this Properties, not those from its defaults.
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            currentProperties.setProperty(key, properties.getProperty(key));
        }
    }
    private File datasetDirectory;
}
