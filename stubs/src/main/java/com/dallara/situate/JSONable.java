// Stand-in for the platform library's JSONable marker (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface JSONable extends JSONSupport
{
}
