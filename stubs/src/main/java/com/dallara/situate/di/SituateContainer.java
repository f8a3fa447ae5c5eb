// Stand-in for the platform's SituateContainer (com.dallara.situate is not in the repository): the
// container that hands the module its host components, here a plain map from type to instance.
package com.dallara.situate.di;

import java.util.concurrent.ConcurrentHashMap;

public class SituateContainer
{
    private final ConcurrentHashMap<Class<?>, Object> components = new ConcurrentHashMap<Class<?>, Object>();

    public <T> void addComponent(Class<T> type, T component)
    {
        components.put(type, component);
    }

    public Object getComponent(Class<?> type)
    {
        return components.get(type);
    }
}
