// Stand-in for the platform library's logger (com.dallara.situate is not in the repository): a commons-logging Log.
package com.dallara.situate.log;

public interface Log extends org.apache.commons.logging.Log
{
}
