/*
 * Integer codes for the four kinds of file trigger filter, numbered 0 to 3.
 */
package com.dallara.wf.config;

public class FileTriggerFilterType {
    public static int AllMatch = 0;
    public static int RegexMatch = 1;
    public static int StringMatch = 2;
    public static int GroupMatch = 3;
}
