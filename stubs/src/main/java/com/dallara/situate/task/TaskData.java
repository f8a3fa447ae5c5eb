// Stand-in for the platform's TaskData, a process an agent runs, with its result
// (com.dallara.situate is not in the repository).
package com.dallara.situate.task;

import java.io.Serializable;
import java.util.Date;

import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class TaskData implements Cloneable, Serializable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    /**
     * Exit conditions: 0 not started, 1 running, 2 exited, 3 killed by a signal, 4 could not start;
     * 15 a supervised application that has run its minimum start time (up for good).
     */
    public static final int EC_PENDING = 0, EC_RUNNING = 1, EC_EXITED = 2, EC_SIGNALED = 3, EC_CANNOT_START = 4,
            EC_AVAILABLE = 15;
    private static final String[] EC_NAMES = { "pending", "running", "exited", "signaled", "cannotStart" };

    private String taskId;
    private String name;
    private String command;
    private String env;
    private String user;
    private String workDir;
    private boolean waitForProcess = true;
    private boolean disableLogfile;
    private int exitCondition;
    private int exitStatus;
    private int exitSignal;
    private int pid;
    private String cannotStartWhy;
    private String logfile;
    private long timeStarted;
    private long timeExited;
    private boolean canceled;
    private int daysToKeep;
    private int minStartTime;
    private String pattern;
    private int patternFlags;
    private String tailPath;
    private int waitTimeout;
    private String workflowName;

    public TaskData()
    {
    }

    public TaskData(String taskId, String name, String command, String env, String user, String workDir,
            boolean waitForProcess, boolean disableLogfile)
    {
        this.taskId = taskId;
        this.name = name;
        this.command = command;
        this.env = env;
        this.user = user;
        this.workDir = workDir;
        this.waitForProcess = waitForProcess;
        this.disableLogfile = disableLogfile;
    }

    public String getTaskId()
    {
        return taskId;
    }

    public void setTaskId(String taskId)
    {
        this.taskId = taskId;
    }

    public String getName()
    {
        return name;
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public String getEnv()
    {
        return env;
    }

    public void setEnv(String env)
    {
        this.env = env;
    }

    public String getUser()
    {
        return user;
    }

    public String getWorkDir()
    {
        return workDir;
    }

    public boolean isWaitForProcess()
    {
        return waitForProcess;
    }

    public boolean isDisableLogfile()
    {
        return disableLogfile;
    }

    public int getExitCondition()
    {
        return exitCondition;
    }

    public String getExitConditionName()
    {
        return exitCondition >= 0 && exitCondition < EC_NAMES.length ? EC_NAMES[exitCondition] : "" + exitCondition;
    }

    public void setExitCondition(int exitCondition)
    {
        this.exitCondition = exitCondition;
    }

    public int getExitStatus()
    {
        return exitStatus;
    }

    public void setExitStatus(int exitStatus)
    {
        this.exitStatus = exitStatus;
    }

    public int getExitSignal()
    {
        return exitSignal;
    }

    public void setExitSignal(int exitSignal)
    {
        this.exitSignal = exitSignal;
    }

    public int getPid()
    {
        return pid;
    }

    public void setPid(int pid)
    {
        this.pid = pid;
    }

    public String getCannotStartWhy()
    {
        return cannotStartWhy;
    }

    public void setCannotStart(String why)
    {
        cannotStartWhy = why;
        exitCondition = EC_CANNOT_START;
    }

    public void setUnexpectedFailure()
    {
        setCannotStart("Unexpected failure");
    }

    public void setUnexpectedFailure(String why)
    {
        setCannotStart(why);
    }

    public String getLogfile()
    {
        return logfile;
    }

    public void setLogfile(String logfile)
    {
        this.logfile = logfile;
    }

    public Date getTimeStarted()
    {
        return timeStarted == 0 ? null : new Date(timeStarted * 1000);
    }

    /** In seconds since the epoch. */
    public void setTimeStarted(long timeStarted)
    {
        this.timeStarted = timeStarted;
    }

    public Date getTimeExited()
    {
        return timeExited == 0 ? null : new Date(timeExited * 1000);
    }

    public void setTimeExited(long timeExited)
    {
        this.timeExited = timeExited;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public void setCanceled(boolean canceled)
    {
        this.canceled = canceled;
    }

    public int getDaysToKeep()
    {
        return daysToKeep;
    }

    public void setDaysToKeep(int daysToKeep)
    {
        this.daysToKeep = daysToKeep;
    }

    public int getMinStartTime()
    {
        return minStartTime;
    }

    public void setMinStartTime(int minStartTime)
    {
        this.minStartTime = minStartTime;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public void setPatternFlags(int patternFlags)
    {
        this.patternFlags = patternFlags;
    }

    public void setTailPath(String tailPath)
    {
        this.tailPath = tailPath;
    }

    public int getWaitTimeout()
    {
        return waitTimeout;
    }

    public void setWaitTimeout(int waitTimeout)
    {
        this.waitTimeout = waitTimeout;
    }

    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    public TaskData clone()
    {
        try
        {
            return (TaskData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The task's state as the execution log shows it. */
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("taskId", taskId).append("name", name).append("command", command)
                .append("user", user).append("exitCondition", getExitConditionName()).append("exitStatus", exitStatus)
                .append("exitSignal", exitSignal).append("pid", pid).append("cannotStartWhy", cannotStartWhy)
                .append("logfile", logfile).append("timeStarted", getTimeStarted())
                .append("timeExited", getTimeExited()).append("canceled", canceled).endObject();
    }
}
