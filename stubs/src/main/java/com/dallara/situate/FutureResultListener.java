// Stand-in for the platform library's FutureResultListener (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface FutureResultListener
{
    void onComplete(FutureResult fr);
}
