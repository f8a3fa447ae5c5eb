package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ApprovalRequirementFactory;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.Difference;
import com.dallara.wf.RuntimeResource;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.approval.ApprovalType;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Configuration for a workflow task that runs a command or an embedded script on a list of hosts.
 * Any field added here must also be handled in clone, getDifferences, encodeJSON, decodeJSON,
 * hashCode and equals.
 */
public class RemoteExecConfig extends WorkflowConfigObject
{

    /**
     * Changing this value makes instances serialized with the old value fail to deserialize under
     * standard Java serialization.
     */
    static final long serialVersionUID = 4564839901220620332L;

    /**
     * The user to run the command as
     */
    private String user = null;
    /**
     * The list of hosts to execute the command on
     */
    private List<String> hostList = new ArrayList<>();
    /**
     * The full path and any arguments to execute
     */
    private String command = null;
    /**
     * The codes that are considered success
     */
    private String exitCodes = "0";
    /**
     * If true, workflow will wait for the command to finish before it continues
     */
    private boolean waitComplete = true;
    /**
     * Disable stdout/stderr logging
     */
    private boolean disableLogfile = false;
    /**
     * The environment to use for this command
     */
    private String env = "";
    /**
     * The number of concurrent commands to issue.
     */
    private int concurrency = 1;
    /**
     * The number of times to retry a command if it fails
     */
    private int retries = 0;

    /**
     * The <code>id</code> of the desired script
     */
    private String scriptEntryId;

    /**
     * Either command or embedded script, see static constants
     */
    private int cmdType = CMD_STRING;

    /**
     * The arguments for the embedded script
     */
    private String embArgs = "";
    
    /**
     * The interpreter, see static constants
     */
    private int interpreterType = BASH_INTERPRETER;
     
    /** Positive: the number of days to keep logs; otherwise the number of executions to keep */
    private int daysToKeep     = 30;

    /**
     * What type of cancel behavior to use
     */
    private int initialCancelBehavior = 0;
    
    /**
     * The delay used when cancelling
     */
    private int cancelDelay = 90;

    /** The configuration of the argument builder, or null if this feature is not in use */
    private ArgBuilderConfig argBuilder = null;
    
    /**
     * Special task type, 0 for a normal command or embedded script
     */
    private int specialTaskType = 0;
    /**
     * A specialTaskType of 0 means a normal command or embedded script. Host approval requirements
     * are only built for type 0.
     */
    public final static int SPECIAL_TASK_SYSD_START = 1;
    public final static int SPECIAL_TASK_SYSD_CMD = 2;
    public final static int SPECIAL_TASK_SYSD_SIGNAL = 3;
    
    // Used by the systemd special tasks
    /** if set this is the file we're going to tail to get the output of the task */
    private String tailPath;
    /** the amount of time to wait for a start signal */
    private int waitTimeout;
    /** the minimum start time of the task */
    private int minStartTime;
    /** the pattern we're seeking in the tail file */
    private String pattern;
    /** if we're seeking a pattern, the flags to determine how we're going to search for the value */
    private int patternFlags;
    
    // The list of resources
    private boolean hasResources = false;
    /**
     * Stored and compared separately from the hasResources flag.
     */
    private String resources;

    /**
     * Bash syntax
     */
    public final static int BASH_INTERPRETER = 0;
    
    /**
     * CMD.EXE syntax
     */
    public final static int CMD_INTERPRETER = 1;
    
    /**
     * Powershell syntax
     */
    public final static int POWERSHELL_INTERPRETER = 2;
    
    /**
     * Composite syntax, tries to be compatible with both CMD.EXE and bash with limitations
     */
    public final static int COMP_CMD_INTERPRETER = 3;
     
    
    /**
     * Composite syntax, tries to be compatible with both POWERSHELL and bash with limitations
     */
    public final static int COMP_POWERSHELL_INTERPRETER = 4;
     
    /**
     * Indexed directly by interpreterType, so the order must match the constants 0 to 4.
     * getDifferences throws ArrayIndexOutOfBoundsException for any other value.
     */
    private static final String[] INTERPRETER_NAMES = 
    {
        "Bash", "CMD.EXE", "Powershell", "Composite: Bash/CMD", "Composite: Bash/PS" 
    };
    
    /** Command static int */
    public static final int CMD_STRING = 1;
    /** embedded static int */
    public static final int CMD_EMBEDDED = 2;
    /**
     * Creates a new Command object.
     */
    public RemoteExecConfig()
    {
        super();
    }

    /**
     * Gets the command attribute of the Command object
     *
     * @return The command value
     */
    public String getCommand()
    {
        return command;
    }

    /**
     * Either command string or embedded script modes
     * @return 
     */
    public int getCommandType()
    {
        return cmdType;
    }
    
    public void setCommandType( int v )
    {
        cmdType = v;
    }
    
    /**
     * Sets the command attribute of the Command object
     *
     * @param command The new command value
     */
    public void setCommand( String command )
    {
        this.command = command;
    }

    /**
     * Gets the concurrency attribute of the Command object
     *
     * @return The concurrency value
     */
    public int getConcurrency()
    {
        return concurrency;
    }

    /**
     * Sets the concurrency attribute of the Command object
     *
     * @param concurrency The new concurrency value
     */
    public void setConcurrency( int concurrency )
    {
        this.concurrency = concurrency;
    }

    /**
     * If true, workflow will not try to save the output
     *
     * @return
     */
    public boolean isDisableLogfile()
    {
        return disableLogfile;
    }

    /**
     * Sets the disableLogfile attribute of the Command object.
     *
     * @param disableLogfile
     */
    public void setDisableLogfile( boolean disableLogfile )
    {
        this.disableLogfile = disableLogfile;
    }

    /**
     * Gets the env attribute of the Command object
     *
     * @return The env value
     */
    public String getEnv()
    {
        // Never returns null, even though decodeJSON assigns env directly.
        if ( env != null )
        {
            return env;
        } else
        {
            return "";
        }
    }

    /**
     * Sets the env attribute of the Command object
     *
     * @param env The new env value
     */
    public void setEnv( String env )
    {
        // A null argument is ignored, so the previous value is kept.
        if ( env != null )
        {
            this.env = env;
        }
    }

    /**
     * Gets the hostName attribute of the Command object
     *
     * @return The hostName value
     */
    public List<String> getHostList()
    {
        return hostList;
    }

    /**
     * Sets the hostName attribute of the Command object
     *
     * @param hostname The new hostName value
     */
    public void setHostList( List<String> hostname )
    {
        this.hostList = hostname;
    }

    /**
     * Gets the user attribute of the Command object
     *
     * @return The user value
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Sets the user attribute of the Command object
     *
     * @param user The new user value
     */
    public void setUser( String user )
    {
        this.user = user;
    }

    /**
     * Gets the waitComplete attribute of the Command object
     *
     * @return The waitComplete value
     */
    public boolean isWaitComplete()
    {
        return waitComplete;
    }

    /**
     * Sets the waitComplete attribute of the Command object.
     *
     * @param waitComplete The new waitComplete value
     */
    public void setWaitComplete( boolean waitComplete )
    {
        this.waitComplete = waitComplete;
    }

    /**
     * How many times should we retry a failed remote command.
     *
     * @return
     */
    public int getRetries()
    {
        return retries;
    }

    /**
     * The number times a command should be retried if it fails
     *
     * @param retries
     */
    public void setRetries( int retries )
    {
        this.retries = retries;
    }

    /**
     * Gets the exitCodes attribute of the Command object
     *
     * @return The exitCodes value
     */
    public String getExitCodes()
    {
        return exitCodes;
    }

    /**
     * Sets the exitCodes attribute of the Command object
     *
     * @param exitCodes The new exitCodes value
     */
    public void setExitCodes( String exitCodes )
    {
        this.exitCodes = exitCodes;
    }

    /**
     * Gets the embedded script arguments
     *
     * @return The embArgs value
     */
    public String getEmbArgs()
    {
        return embArgs;
    }

    /**
     * Sets the embedded script arguments
     * @param embArgs The new embArgs value
     */
    public void setEmbArgs( String embArgs )
    {
        this.embArgs = embArgs;
    }

    /**
     * Makes a copy of this object for the editor. The host list and the
     * argument builder are copied as well.
     *
     * @return
     * @exception CloneNotSupportedException
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // super.clone copies every field shallowly. The reassignments below make the copy
        // explicit, and only the host list and the argument builder get new instances.
        RemoteExecConfig c = ( RemoteExecConfig )super.clone();

        c.user = user;
        c.command = command;
        c.env = env;
        c.waitComplete = waitComplete;
        c.disableLogfile = disableLogfile;
        c.concurrency = concurrency;
        c.retries = retries;
        c.exitCodes = exitCodes;
        // The editor copy gets its own list, so adding or removing hosts there leaves this
        // object's list unchanged. A null list stays null.
        c.hostList = new ArrayList<>();
        if ( hostList != null )
        {
            for( String s : hostList )
            {
                c.hostList.add( s );
            }
        } else
            c.hostList = null;

        c.scriptEntryId = scriptEntryId;
        c.embArgs = embArgs;
        c.cmdType = cmdType;
        c.interpreterType = interpreterType;
        c.cancelDelay = cancelDelay;
        c.initialCancelBehavior = initialCancelBehavior;
        c.cancelDelay = cancelDelay;
        c.daysToKeep = daysToKeep;
        c.specialTaskType = specialTaskType;
        c.tailPath = tailPath;
        c.waitTimeout = waitTimeout;
        c.minStartTime = minStartTime;
        c.pattern = pattern;
        c.patternFlags = patternFlags;
        // The builder is mutable, so it is cloned rather than shared.
        if ( argBuilder != null )
            c.argBuilder = ( ArgBuilderConfig )argBuilder.clone();
        else
            c.argBuilder = null;
        
        c.hasResources = hasResources;
        c.resources = resources;
        
        return c;
    }
    
    /**
     * Find the resources that are determined at runtime. This will be invoked
     * before a condition graph is executed
     *
     * @param resources The list of resources that might be used during graph
     * execution
     */
    @Override
    public void findRuntimeResources( List<RuntimeResource> resources )
    {
        // Adds one type 1 resource per host, with duplicates added as they appear. hostList must
        // not be null here.
        for( String host : hostList )
        {
            resources.add( new RuntimeResource( 1, host ) );
        }
    }

    /**
     * Gets the resources that are required to execute this object
     *
     * @param mgr The workflow mgr
     * @return The required resources
     */
    @Override
    public ApprovalRequirement[] getApprovalRequirements( WorkflowMgr mgr )
    {
        ArrayList<ApprovalRequirement> ar = new ArrayList<>();
        // A user of exactly "*" or "+", an empty user and a null user add no user requirement.
        if ( user != null && !user.isEmpty() 
                && !"*".equals( user ) && !"+".equals( user ) )
        {
            String cleanUser = user;
            
            // A leading "+" is dropped, so "+ops" requires approval for "ops".
            if ( cleanUser.startsWith( "+" ) )
                cleanUser = cleanUser.substring( 1 );
            
            // variable or template users need administrator approval
            if ( cleanUser.startsWith( "$" ) || cleanUser.contains( "<?" ) )
                ar.add( new ApprovalRequirement( ApprovalType.GROUP, "Administrators", new String[]
                {
                    "Execute", "Read"
                } ) );
            else
                ar.add( new ApprovalRequirement( ApprovalType.USER, cleanUser, new String[]
                {
                    "Execute", "Read"
                } ) );
        }
        
        // Special tasks skip the per-host requirements and keep only the user requirement.
        if ( specialTaskType == 0 )
        {
            ApprovalRequirementFactory.buildForAssetList( ar, hostList );
        }
        return ar.toArray( new ApprovalRequirement[ 0 ] );
    }

    /**
     * Gets the scriptEntryId attribute of the Command object
     *
     * @return The scriptEntryId value
     */
    public String getScriptEntryId()
    {
        return scriptEntryId;
    }

    /**
     * Sets the scriptEntryId attribute of the Command object
     *
     * @param scriptEntryId The new scriptEntryId value
     */
    public void setScriptEntryId( String scriptEntryId )
    {
        this.scriptEntryId = scriptEntryId;
    }

    public int getInterpreterType()
    {
        return interpreterType;
    }

    public void setInterpreterType( int interpreterType )
    {
        this.interpreterType = interpreterType;
    }

    @Override
    public void queryDependencies( DependencyQueryEngine engine )
    {
        // User matching uses the same filter as replace, so a user that is queried is also
        // replaced. Users that are "*", contain "${" or "<?", or start with "+" are skipped here.
        // A "+"-prefixed user still counts toward approval requirements.
        super.queryDependencies( engine );

        // match types: 2 user, 5 script, 4 host, 14 command
        if ( user != null && !user.contains( "${" ) && !"*".equals( user )
                && !user.contains( "<?" )
                && !user.startsWith( "+" ) )
        {
            engine.testMatch( DependencyQuery2.OBJ_USER, user );
        }

        if ( scriptEntryId != null )
            engine.testMatch( DependencyQuery2.OBJ_SCRIPT, scriptEntryId );

        // hostList must not be null here.
        for( String h : hostList )
            engine.testMatch( DependencyQuery2.OBJ_ASSET, h );

        // getCommand may return null, and it is passed to the engine as is.
        engine.testMatch( DependencyQuery2.OBJ_COMMAND, getCommand() );
    }

    @Override
    public void replace( ReplaceSession session )
    {
        super.replace( session );

        // Must use the same filter as queryDependencies, so that only literal user names are
        // rewritten.
        if ( user != null && !user.contains( "${" ) && !"*".equals( user )
                && !user.contains( "<?" )
                && !user.startsWith( "+" ) )
        {
            user = session.replaceString( DependencyQuery2.OBJ_USER, user );
        }

        // scriptEntryId and command are passed to the session even when they are null.
        scriptEntryId = session.replaceString( DependencyQuery2.OBJ_SCRIPT, scriptEntryId );

        // Throws ClassCastException unless the host list is an ArrayList or null. decodeJSON and
        // the field initializer both supply ArrayLists, but setHostList accepts any List.
        hostList = session.replaceList( DependencyQuery2.OBJ_ASSET, ( ArrayList<String> )hostList );

        command = session.replaceString( DependencyQuery2.OBJ_COMMAND, command );
    }

    /**
     * Finds dependencies
     *
     * @param workflowName The workflow name
     * @param workflowId The workflow id
     * @param otherName The name of the command
     * @param query What we are querying
     * @return If found, the list of dependencies, otherwise null
     */
    @Override
    public Dependency[] findDependencies( String workflowName, String workflowId, String otherName, DependencyQuery query )
    {
        // Stays null for a null user or one containing "${", so a type 2 query can never match
        // those users.
        String u = null;
        
        if (user != null && !user.contains( "${" ))
        {
            // Throws ClassCastException unless the thread's context class loader is a
            // ModuleClassLoader.
            ModuleClassLoader mcl = ( ModuleClassLoader )Thread.currentThread().getContextClassLoader();
            // For user "ops" and a served domain "d1", the id is "ops@sit-d1/u". A type 2 query id
            // must use this exact form to match.
            u = user + "@sit-" + mcl.getServesDomain() + "/u";
        }
        
        // Query types match the codes in queryDependencies: 4 is a host, 2 a user and 5 a script.
        // Every match returns a single Dependency of type 2.
        if ( query.getType() == DependencyQuery2.OBJ_ASSET && hostList.contains( query.getId() ) )
        {
            return new Dependency[]
            {
                new Dependency( 2, workflowName, workflowId, otherName )
            };
        } 
        else if ( query.getType() == DependencyQuery2.OBJ_USER && u != null && u.equals( query.getId() ) )
        {
            return new Dependency[]
            {
                new Dependency( 2, workflowName, workflowId, otherName )
            };
        } 
        else if ( query.getType() == DependencyQuery2.OBJ_SCRIPT && scriptEntryId != null 
                && scriptEntryId.equals( query.getId() ) )
        {
            return new Dependency[]
            {
                new Dependency( 2, workflowName, workflowId, otherName )
            };
        } 

        // Null, not an empty array, signals that nothing matched.
        return null;
    }

    public int getDaysToKeep()
    {
        return daysToKeep;
    }

    public void setDaysToKeep( int daysToKeep )
    {
        this.daysToKeep = daysToKeep;
    }

    public int getInitialCancelBehavior()
    {
        return initialCancelBehavior;
    }

    public void setInitialCancelBehavior( int initialCancelBehavior )
    {
        this.initialCancelBehavior = initialCancelBehavior;
    }

    public int getCancelDelay()
    {
        return cancelDelay;
    }

    public void setCancelDelay( int cancelDelay )
    {
        this.cancelDelay = cancelDelay;
    }

    @Override
    public void getDifferences( List<Difference> diffs, WorkflowConfigObject rhs  )
    {
        // rhs must be a RemoteExecConfig, or this throws ClassCastException. In the Difference
        // entries, 1 marks an addition, 2 a change and 3 a removal.
        RemoteExecConfig r = ( RemoteExecConfig )rhs;
        
        if ( !Objects.equals( user, r.user ) )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "User was changed", user, r.user ) );
        }
        Difference.compareStringList( diffs, "Asset list", hostList, r.hostList );
        
        if ( !Objects.equals( command, r.command ) )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Command was changed", command, r.command ) );
        }
        
        if ( !Objects.equals( exitCodes, r.exitCodes ) )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Success codes were changed", exitCodes, r.exitCodes ) );
        }
        
        if ( waitComplete != r.waitComplete )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Wait complete checkbox was changed", 
                            Difference.fromBoolean(waitComplete), Difference.fromBoolean(r.waitComplete)) );
        }
        
        if ( disableLogfile != r.disableLogfile )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Disable logfile checkbox was changed", 
                            Difference.fromBoolean(disableLogfile), Difference.fromBoolean(r.disableLogfile)) );
        }
        
        // ENV holds the .profile file and PWD the working directory
        String[] a = env.split( "\u001b" );
        String[] b = r.env.split( "\u001b" );
        
        // env holds "NAME=value" entries separated by the ESC character. An empty env splits into
        // a single entry with an empty name, which is matched like any other name.
        for( String aa : a )
        {
            String[] ax = aa.split( "=", 2 );
            
            boolean found = false;
            
            for( String bb : b )
            {
                String[] bx = bb.split( "=", 2 );
                
                // Every entry in the other env with the same name is compared. A name that appears
                // twice there can therefore report twice.
                if ( ax[0].equals( bx[0] ) )
                {
                    found = true;
                    String av = ax.length > 1 ? ax[1] : "";
                    String bv = bx.length > 1 ? bx[1] : "";
                    // The three checks are mutually exclusive, so each changed entry yields
                    // exactly one message, chosen by whether its name is ENV, PWD or neither.
                    if (!bv.equals( av ) && !ax[0].equals( "ENV" ) && !ax[0].equals( "PWD" ))
                    {
                        diffs.add(new Difference(Difference.DF_MODIFIED, "Environment variable was modified", av, bv) );
                    }
                    if (!bv.equals( av ) && ax[0].equals( "ENV" ) && !ax[0].equals( "PWD" ))
                    {
                        diffs.add(new Difference(Difference.DF_MODIFIED, ".profile file was modified", av, bv) );
                    }
                    if (!bv.equals( av ) && !ax[0].equals( "ENV" ) && ax[0].equals( "PWD" ))
                    {
                        diffs.add(new Difference(Difference.DF_MODIFIED, "Working directory was modified", av, bv) );
                    }
                }
            }
            
            // ENV and PWD are never reported as added.
            if (!found && !ax[0].equals( "ENV" ) && !ax[0].equals( "PWD" ) )
            {
                diffs.add(new Difference(Difference.DF_ADDED, "Environment variable was added", ax[0], null) );
            }
        }
        
        // Unlike additions, removals are reported for every name, including ENV and PWD.
        for ( String bb : b)
        {
            String[] bx = bb.split( "=" );
            
            boolean found = false;
            
            for ( String aa : a )
            {
                String[] ax = aa.split( "=" );
                
                if ( bx[0].equals( ax[0] ) )
                {
                    found = true;
                }
            }
            if ( !found )
            {
                diffs.add(new Difference(Difference.DF_DELETED, "Environment variable was removed", null, bx[0]) );
            }
        }
        
        if ( !env.equals( env ) )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Command was changed", user, r.user ) );
        }
        
        if ( concurrency != r.concurrency )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Concurrency was changed",
                            "" + concurrency, "" + r.concurrency) );
        }
        
        if ( retries != r.retries )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Retries were changed",
                            "" + retries, "" + r.retries ) );
        }
        
        if ( !Objects.equals( scriptEntryId, r.scriptEntryId ) )
        {
            diffs.add( new Difference( Difference.DF_MODIFIED, "Script was changed",
                            scriptEntryId, r.scriptEntryId ) );
        }
        
        if ( cmdType != r.cmdType )
        {
           diffs.add(new Difference(Difference.DF_MODIFIED, "Embedded script option was changed",
                   cmdType == (CMD_STRING)?"command":"embedded script",
                   r.cmdType == (CMD_STRING)?"command":"embedded script" ));
        }
        
        if ( !Objects.equals( embArgs, r.embArgs ) )
        {
           diffs.add(new Difference(Difference.DF_MODIFIED, "Embedded script arguments were changed",
               embArgs, r.embArgs));
        }
                
        if (interpreterType != r.interpreterType)
        {
           diffs.add(new Difference(Difference.DF_MODIFIED, "Interpreter type was changed",
                   INTERPRETER_NAMES[interpreterType], INTERPRETER_NAMES[r.interpreterType]));
        }
                
        if ( daysToKeep != r.daysToKeep )
        {
            // Positive values mean days. Zero and negative values use the executions wording, with
            // the number shown as stored.
            diffs.add( new Difference(Difference.DF_MODIFIED, "Logs to keep was changed", logsToKeepText(daysToKeep), logsToKeepText( r.daysToKeep ) ) );
        }
        
        if ( initialCancelBehavior != r.initialCancelBehavior )
        {
            diffs.add( new Difference(Difference.DF_MODIFIED, "Cancel behavior was changed", cancelBehaviorText( initialCancelBehavior), 
                    cancelBehaviorText( r.initialCancelBehavior ) ) );
        }
        
        if ( cancelDelay != r.cancelDelay )
        {
            // The message text is the same as for initialCancelBehavior, so the two can only be
            // told apart by their values.
            diffs.add( new Difference(Difference.DF_MODIFIED, "Cancel behavior was changed", ""+cancelDelay, ""+r.cancelDelay ) );
        }
        
        if ( specialTaskType != r.specialTaskType )
        {
            diffs.add( new Difference(Difference.DF_MODIFIED, "Special task type was changed", ""+specialTaskType, ""+r.specialTaskType ) );
        }
    }

    /**
     * Positive values give, for example, "keep for 30days".
     */
    private String logsToKeepText( int daysToKeep )
    {
        if ( daysToKeep > 0 )
            return "keep for " + daysToKeep + "days";
        else
            return "keep the last " + daysToKeep + " executions";
    }
    
    /**
     * Only 0 is shown as a polite cancel. Every other value is shown as forceful.
     */
    private String cancelBehaviorText( int initialCancelBehavior )
    {
        if ( initialCancelBehavior == 0 )
            return "Ask nicely";
        else
            return "Terminate forcefully";
    }


    public ArgBuilderConfig getArgBuilder()
    {
        return argBuilder;
    }

    public void setArgBuilder( ArgBuilderConfig argBuilder )
    {
        this.argBuilder = argBuilder;
    }
    
    public int getSpecialTaskType()
    {
        return specialTaskType;
    }
    
    public void setSpecialTaskType( int specialTaskType )
    {
        this.specialTaskType = specialTaskType;
    }

    public String getTailPath()
    {
        return tailPath;
    }

    public void setTailPath( String tailFile )
    {
        this.tailPath = tailFile;
    }

    public int getWaitTimeout()
    {
        return waitTimeout;
    }

    public void setWaitTimeout( int waitTimeout )
    {
        this.waitTimeout = waitTimeout;
    }

    public int getMinStartTime()
    {
        return minStartTime;
    }

    public void setMinStartTime( int minStartTime )
    {
        this.minStartTime = minStartTime;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void setPattern( String pattern )
    {
        this.pattern = pattern;
    }

    public int getPatternFlags()
    {
        return patternFlags;
    }

    public void setPatternFlags( int patternFlags )
    {
        this.patternFlags = patternFlags;
    }
    
    @Override
    public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder builder )
            throws NoJSONMappingException
    {
        // The parent's fields are written inside this same object, between startObject and
        // endObject.
        builder.startObject();
        super.encodeJSON( builder );
        // Keys must match those read in decodeJSON. The builder is stored under "argumentBuilder",
        // not under its field name.
        return builder.append( "user", user ).
                append( "hostList", hostList ).
                append( "command", command ).
                append( "exitCodes", exitCodes ).
                append( "waitComplete", waitComplete ).
                append( "disableLogfile", disableLogfile ).
                append( "env", env ).
                append( "concurrency", concurrency ).
                append( "retries", retries ).
                append( "scriptEntryId", scriptEntryId ).
                append( "cmdType", cmdType ).
                append( "embArgs", embArgs ).
                append( "interpreterType", interpreterType ).
                append( "daysToKeep", daysToKeep ).
                append( "initialCancelBehavior", initialCancelBehavior ).
                append( "cancelDelay", cancelDelay ).
                append( "argumentBuilder", argBuilder ).
                append( "specialTaskType", specialTaskType ).
                append( "tailPath", tailPath ).
                append( "waitTimeout", waitTimeout ).
                append( "minStartTime", minStartTime ).
                append( "pattern", pattern ).
                append( "patternFlags", patternFlags ).
                append( "hasResources", hasResources ).
                append( "resources", resources ).
                endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
            throws JSONException 
    {
        // The parent reads its fields first, mirroring encodeJSON.
        super.decodeJSON( jb );
        
        user = jb.readString( "user" );
        hostList = jb.readArrayList( String.class, "hostList" );
        command = jb.readString( "command" );
        exitCodes = jb.readString( "exitCodes" );
        waitComplete = jb.readBoolean( "waitComplete" );
        disableLogfile = jb.readBoolean( "disableLogfile" );
        env = jb.readString( "env" );
        concurrency = jb.readInt( "concurrency" );
        retries = jb.readInt( "retries" );
        scriptEntryId = jb.readString( "scriptEntryId" );
        cmdType = jb.readInt( "cmdType" );
        embArgs = jb.readString( "embArgs" );
        interpreterType = jb.readInt( "interpreterType" );
        daysToKeep = jb.readInt( "daysToKeep" );
        initialCancelBehavior = jb.readInt( "initialCancelBehavior" );
        cancelDelay = jb.readInt( "cancelDelay" );
        // Read back under the "argumentBuilder" key used by encodeJSON.
        argBuilder = ( ArgBuilderConfig )jb.readObject( ArgBuilderConfig.class, "argumentBuilder" );
        specialTaskType = jb.readInt( "specialTaskType" );
        tailPath = jb.readString( "tailPath" );
        waitTimeout = jb.readInt( "waitTimeout" );
        minStartTime = jb.readInt( "minStartTime" );
        pattern = jb.readString( "pattern" );
        patternFlags = jb.readInt( "patternFlags" );
        hasResources = jb.readBoolean( "hasResources" );
        patternFlags = jb.readInt( "patternFlags" );
        resources = jb.readString( "resources" );

        return jb;
    }
    
    public boolean hasResources()
    {
        return hasResources;
    }
    
    public void setHasResources( boolean hasResources )
    {
        this.hasResources = hasResources;
    }
    
    public String getResources()
    {
        return resources;
    }
    
    public void setResources( String resources )
    {
        this.resources = resources;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal objects hash equally. A field added to one of
        // the two methods must be added to the other.
        int hash = 7 + super.hashCode();
        hash = 53 * hash + Objects.hashCode( this.user );
        hash = 53 * hash + Objects.hashCode( this.hostList );
        hash = 53 * hash + Objects.hashCode( this.command );
        hash = 53 * hash + Objects.hashCode( this.exitCodes );
        hash = 53 * hash + ( this.waitComplete ? 1 : 0 );
        hash = 53 * hash + ( this.disableLogfile ? 1 : 0 );
        hash = 53 * hash + Objects.hashCode( this.env );
        hash = 53 * hash + this.concurrency;
        hash = 53 * hash + this.retries;
        hash = 53 * hash + Objects.hashCode( this.scriptEntryId );
        hash = 53 * hash + this.cmdType;
        hash = 53 * hash + Objects.hashCode( this.embArgs );
        hash = 53 * hash + this.interpreterType;
        hash = 53 * hash + this.daysToKeep;
        hash = 53 * hash + this.initialCancelBehavior;
        hash = 53 * hash + this.cancelDelay;
        hash = 53 * hash + Objects.hashCode( this.argBuilder );
        hash = 53 * hash + this.specialTaskType;
        hash = 53 * hash + Objects.hashCode( this.tailPath );
        hash = 53 * hash + this.waitTimeout;
        hash = 53 * hash + this.minStartTime;
        hash = 53 * hash + Objects.hashCode( this.pattern );
        hash = 53 * hash + this.patternFlags;
        hash = 53 * hash + ( this.hasResources ? 1 : 0 );
        hash = 53 * hash + Objects.hashCode( this.resources );
        return hash;
    }
    
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        // Uses an exact class match, so a subclass instance is never equal to a RemoteExecConfig.
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        if ( !super.equals( obj ) )
        {
            return false;
        }
        final RemoteExecConfig other = ( RemoteExecConfig )obj;
        // Primitive fields are compared first, before the null-safe object comparisons.
        if ( this.waitComplete != other.waitComplete )
        {
            return false;
        }
        if ( this.disableLogfile != other.disableLogfile )
        {
            return false;
        }
        if ( this.concurrency != other.concurrency )
        {
            return false;
        }
        if ( this.retries != other.retries )
        {
            return false;
        }
        if ( this.cmdType != other.cmdType )
        {
            return false;
        }
        if ( this.interpreterType != other.interpreterType )
        {
            return false;
        }
        if ( this.daysToKeep != other.daysToKeep )
        {
            return false;
        }
        if ( this.initialCancelBehavior != other.initialCancelBehavior )
        {
            return false;
        }
        if ( this.cancelDelay != other.cancelDelay )
        {
            return false;
        }
        if ( this.specialTaskType != other.specialTaskType )
        {
            return false;
        }
        if ( this.waitTimeout != other.waitTimeout )
        {
            return false;
        }
        if ( this.minStartTime != other.minStartTime )
        {
            return false;
        }
        if ( this.patternFlags != other.patternFlags )
        {
            return false;
        }
        if ( this.hasResources != other.hasResources )
        {
            return false;
        }
        if ( !Objects.equals( this.user, other.user ) )
        {
            return false;
        }
        if ( !Objects.equals( this.command, other.command ) )
        {
            return false;
        }
        if ( !Objects.equals( this.exitCodes, other.exitCodes ) )
        {
            return false;
        }
        if ( !Objects.equals( this.env, other.env ) )
        {
            return false;
        }
        if ( !Objects.equals( this.scriptEntryId, other.scriptEntryId ) )
        {
            return false;
        }
        if ( !Objects.equals( this.embArgs, other.embArgs ) )
        {
            return false;
        }
        if ( !Objects.equals( this.tailPath, other.tailPath ) )
        {
            return false;
        }
        if ( !Objects.equals( this.pattern, other.pattern ) )
        {
            return false;
        }
        if ( !Objects.equals( this.resources, other.resources ) )
        {
            return false;
        }
        // List equality depends on order, so the same hosts in a different order are not equal.
        if ( !Objects.equals( this.hostList, other.hostList ) )
        {
            return false;
        }
        if ( !Objects.equals( this.argBuilder, other.argBuilder ) )
        {
            return false;
        }
        return true;
    }

}
