// Stand-in for the platform's GroupedObjectSupport (com.dallara.situate is not in the repository).
package com.dallara.situate.domain;

import java.util.List;

public interface GroupedObjectSupport<T>
{
    Object find(String name);

    List<T> getObjects(String group, String[] members);

    Object[] match(String name);
}
