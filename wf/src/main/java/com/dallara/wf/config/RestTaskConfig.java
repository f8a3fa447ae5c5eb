/*
 * Holds the settings of a REST call task: URL, request input, an operation code from the REST_*
 * constants, a result variable name, an endpoint and a timeout. Only the endpoint takes part in
 * dependency queries and replacement. encodeJSON and decodeJSON write and read the six fields
 * under matching keys and do not call the superclass methods.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

public class RestTaskConfig extends WorkflowConfigObject
{
    public RestTaskConfig()
    {
    }
    
    public String getResultVariable()
    {
        return resultVariable;
    }

    public void setResultVariable( String resultVariable )
    {
        this.resultVariable = resultVariable;
    }
    
    public String getEndpoint()
    {
		return (endpoint);
	}
	public void setEndpoint( String endpoint )
	{
		this.endpoint = endpoint;
	}

    public String getUrl() 
    {
        return ( url );
    }
    public void setUrl( String u ) 
    {
        url = u;
    }

    public String getInput() 
    {
        return ( input );
    }
    public void setInput( String i ) 
    {
        input = i;
    }

    public int getOperation()
    {
        return operation;
    }

    public void setOperation( int operation )
    {
        this.operation = operation;
    }

    @Override
    public Object clone()
    throws CloneNotSupportedException
    {
        // No field is re-assigned after super.clone(); all six fields are strings or ints.
        RestTaskConfig obj = (RestTaskConfig)super.clone();
        return ( obj );
    }

    @Override
	public void queryDependencies( DependencyQueryEngine e )
	{
		super.queryDependencies( e );
        // Endpoint is the only field reported to the dependency engine, and the only one replace()
        // rewrites.
        e.testMatch( DependencyQuery2.OBJ_ENDPOINT, endpoint );
	}
	
    @Override
	public void replace( ReplaceSession e )
	{
		super.replace( e );
        endpoint = e.replaceString( DependencyQuery2.OBJ_ENDPOINT, endpoint );
	}

    public int getTimeout() 
    {
        return ( timeout );
    }

    public void setTimeout( int t ) 
    {
        timeout = t;
    }

    public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
	throws NoJSONMappingException
	{
    	return ( b.startObject().
                   append( "url", url ).
                   append( "input", input ).
                   append( "operation", operation ).
    			   append( "resultVariable", resultVariable ).
                   append( "endpoint", endpoint ).
                   append( "timeout", timeout ).
                   endObject() );
	}

    public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
    throws JSONException
    {
        url = jb.readString( "url" );
        input = jb.readString( "input" );
    	resultVariable = jb.readString( "resultVariable" );
    	endpoint = jb.readString( "endpoint" );
    	// Stored as a plain int, expected to be one of REST_GET (0) through REST_PATCH (4).
    	operation = jb.readInt( "operation" );
    	timeout = jb.readInt( "timeout" );
    	return( jb );
    }
	
    // operations
    public static final int REST_GET = 0;
    public static final int REST_POST = 1;
    public static final int REST_PUT = 2;
    public static final int REST_DELETE = 3;
    public static final int REST_PATCH = 4;
    
    // variables
    private String url;
    private String input;
    private String resultVariable;
    private int operation;
    private String endpoint;
    /**
     * Starts at 30 for a new object.
     */
    private int timeout = 30;

    static final long serialVersionUID = -3811194529957386245L;
}
