// Stand-in for the platform library's log factory (com.dallara.situate is not in the repository): hands on to commons-logging.
package com.dallara.situate.log;

public class LogFactory
{
    public static Log getLog(Class<?> clazz)
    {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name)
    {
        final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(name);
        return new Log()
        {
            public boolean isDebugEnabled() { return log.isDebugEnabled(); }
            public boolean isErrorEnabled() { return log.isErrorEnabled(); }
            public boolean isFatalEnabled() { return log.isFatalEnabled(); }
            public boolean isInfoEnabled() { return log.isInfoEnabled(); }
            public boolean isTraceEnabled() { return log.isTraceEnabled(); }
            public boolean isWarnEnabled() { return log.isWarnEnabled(); }
            public void trace(Object message) { log.trace(message); }
            public void trace(Object message, Throwable t) { log.trace(message, t); }
            public void debug(Object message) { log.debug(message); }
            public void debug(Object message, Throwable t) { log.debug(message, t); }
            public void info(Object message) { log.info(message); }
            public void info(Object message, Throwable t) { log.info(message, t); }
            public void warn(Object message) { log.warn(message); }
            public void warn(Object message, Throwable t) { log.warn(message, t); }
            public void error(Object message) { log.error(message); }
            public void error(Object message, Throwable t) { log.error(message, t); }
            public void fatal(Object message) { log.fatal(message); }
            public void fatal(Object message, Throwable t) { log.fatal(message, t); }
        };
    }
}
