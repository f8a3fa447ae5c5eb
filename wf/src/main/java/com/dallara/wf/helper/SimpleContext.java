/*
 * Declares a string-keyed store of objects with put, get and setValue.
 */
package com.dallara.wf.helper;

public interface SimpleContext {

    public void put(String key, Object value);

    public Object get(String key);

    public void setValue(String key);

}
