// Stand-in for the platform library's map value (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface AnyMap
{
    /** The value under name, or null when absent. */
    Any getAttribute(String name);

    void setAttribute(String name, Any value);

    void setAttribute(String name, String value);

    void setAttribute(String name, int value);

    void setAttribute(String name, boolean value);

    String[] getAttributeNames();

    int size();

    Attributes convertPersistable();

    String toJSON() throws NoJSONMappingException;
}
