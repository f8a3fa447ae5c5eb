// Stand-in for the platform library's WorkloadItem (com.dallara.situate is not in the repository).
package com.dallara.situate;

/** A group of queued work that may use at most getMaxConcurrency() threads at once. */
public interface WorkloadItem
{
    int getMaxConcurrency();
}
