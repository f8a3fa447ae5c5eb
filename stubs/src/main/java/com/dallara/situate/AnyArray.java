// Stand-in for the platform library's array value (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.util.Iterator;

public interface AnyArray extends Iterable<Any>
{
    Any get(int index);

    int size();

    @Override
    Iterator<Any> iterator();

    void close();
}
