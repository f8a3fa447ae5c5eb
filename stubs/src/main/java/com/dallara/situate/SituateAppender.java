// Stand-in for the platform library's SituateAppender (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** Routes a logger to its own log file. */
public class SituateAppender
{
    /** Adds to logger loggerName a log4j appender writing logs/logName.log (relative to the working directory, the install path). */
    public static void addLog(String loggerName, String logName)
    {
        try {
            FileAppender appender = new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%t] %c - %m%n"),
                    "logs" + File.separator + logName + ".log", true);
            appender.setName(logName);
            Logger.getLogger(loggerName).addAppender(appender);
        } catch (IOException e) {
            Logger.getLogger(SituateAppender.class).error("Unable to open log " + logName, e);
        }
    }
}
