// Stand-in for the platform library's TimeFormatter (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.text.SimpleDateFormat;

/** Shared 12-hour formats (a SimpleDateFormat is not thread-safe: callers format under their own care). */
public class TimeFormatter
{
    /** e.g. 3:05 PM */
    public static final SimpleDateFormat TIME_FORMAT_12_HOUR = new SimpleDateFormat("h:mm a");

    /** e.g. 01/19/2018 3:05:09 PM */
    public static final SimpleDateFormat DATE_TIME_SEC_FORMAT_12_HOUR = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");
}
