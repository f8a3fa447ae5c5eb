/*
 * Stores the settings of a report-template workflow task: template text, target variable name, a
 * save-to-file flag, a prior-task-log flag, an asset string, a path and a SitFile location, plus a
 * deprecated host and file path pair. The workflow engine uses it to find and rewrite asset
 * references (queryDependencies, replace, findDependencies) and to decide whether saving needs
 * approval. The same nine fields are handled in clone, encodeJSON, decodeJSON, hashCode and
 * equals, so a new field has to be added to all five to keep copies, stored JSON and equality in
 * step.
 */
package com.dallara.wf.config;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SitFile;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ApprovalRequirementFactory;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.Objects;

public class ReportTemplateTaskConfig extends WorkflowConfigObject
{
	public ReportTemplateTaskConfig()
	{
	}

	public String getTemplate()
	{
		return ( _template );
	}
	public void setTemplate( String s )
	{
		_template = s;
	}
	
	public String getVariableName()
	{
		return( _variableName );
	}
	public void setVariableName( String n )
	{
		_variableName = n;
	}
	
	@Deprecated
	public String getHost()
	{
		return ( _host );
	}
	@Deprecated
	public void setHost( String h )
	{
		_host = h;
	}
	
	@Deprecated
	public String getFilePath()
	{
		return ( _filePath );
	}
	@Deprecated
	public void setFilePath( String fp )
	{
		_filePath = fp;
	}
	
	
	public boolean isSaveToFile()
	{
		return ( _saveToFile );
	}
	public void setSaveToFile( boolean b )
	{
		_saveToFile = b;
	}

	public String getAsset()
	{
		return ( _asset );
	}
	public void setAsset( String asset )
	{
		_asset = asset;
	}
	
	public String getPath()
	{
		return ( _path );
	}
	public void setPath( String path )
	{
		_path = path;
	}
	
	/**
	 * Returns the stored file when one is set; the legacy pair is used only when _file is null and
	 * both host and filePath are non-null, otherwise the result may be null.
	 */
	public SitFile getFile()
	{
		// fall back to the legacy host and file path settings
		if ( _file == null && _host != null && _filePath != null )
		{
			// The fallback is built on each call and never stored, so edits to it do not persist;
			// for example host "srv" and filePath "/a/b" give the path "//srv/a/b".
			return ( new SitFile( null, "asset", "//" + _host + _filePath ) ); 
		}
		return ( _file );
	}
	public void setFile( SitFile f )
	{
		_file = f;
	}
	
	public boolean isMakePriorTaskLogAvailable()
	{
		return ( _makePriorTaskLogAvailable );
	}
	public void setMakePriorTaskLogAvailable( boolean b )
	{
		_makePriorTaskLogAvailable = b;
	}
	
	@Override
	protected Object clone()
	throws CloneNotSupportedException
	{
		// The setter calls after super.clone() re-assign every field, and only _file gets its own
		// clone, so the copy does not share the SitFile with this object.
		ReportTemplateTaskConfig config = (ReportTemplateTaskConfig)super.clone();
		config.setTemplate( _template );
		config.setVariableName( _variableName );
		config.setSaveToFile( _saveToFile );
		config.setMakePriorTaskLogAvailable( _makePriorTaskLogAvailable );
		if ( _file != null )
		{
			config.setFile( (SitFile)_file.clone() );
		}
		config.setAsset( _asset );
		config.setPath( _path );
		config.setHost( _host );
		config.setFilePath( _filePath );
		return ( config );
	}

    public static final String TASK_INPUT_FILE_VARNAME = "priorTaskOutput";
    /**
     * The literal reference form "${priorTaskOutput}", built from the variable name so the two
     * cannot drift apart.
     */
    public static final String TASK_INPUT_FILE_REF =  "${" + TASK_INPUT_FILE_VARNAME + "}";
    /**
     * Regular-expression form of the same reference, with the dollar sign and opening brace
     * escaped so they match literally.
     */
    public static final String TASK_INPUT_FILE_PATTERN = "\\$\\{" + TASK_INPUT_FILE_VARNAME + "}";

	@Override
	public void queryDependencies( DependencyQueryEngine e )
	{
		super.queryDependencies( e );
        // The file's asset is tested only when both the file and its asset are set.
        if ( _file != null && _file.getAsset() != null )
        {
            e.testMatch( DependencyQuery2.OBJ_ASSET, _file.getAsset() );
        }
        // The plain _asset string is tested separately, so a task that has both a file asset and
        // _asset is checked against both.
        e.testMatch( DependencyQuery2.OBJ_ASSET, _asset );
	}
	
    @Override
	public void replace( ReplaceSession e )
	{
		super.replace( e );
        _asset = e.replaceString( DependencyQuery2.OBJ_ASSET, _asset );
        // Both fields take whatever the session returns, so a replacement covers the asset string
        // and the file location together.
        _file = e.replaceSitFile( _file );
	}

	@Override
	public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
		ApprovalRequirement[] ar;
		// Approval is needed only when saving is on and _asset is non-empty; for example
		// saveToFile true with asset "" gives an empty array, and _file is not looked at here.
		if (_saveToFile && _asset != null && ! _asset.isEmpty()) {
			ar = new ApprovalRequirement[1];
			ar[0] = ApprovalRequirementFactory.buildForAsset(_asset);
		}
		else {
			ar = new ApprovalRequirement[0];
		}
		return ar;
	}

	@Override
	public Dependency[] findDependencies( String workflowName, String workflowId, String taskName, DependencyQuery query )
	{
        // The file's asset is compared directly with the query id; when it is set but differs,
        // control falls through to the _asset check below.
        if ( query.getType() == DependencyQuery2.OBJ_ASSET 
             && _file != null && _file.getAsset() != null 
             && _file.getAsset().equals( query.getId() ) )
        {
			return ( new Dependency[] { 
						new Dependency( 2, workflowName, workflowId, taskName ) 
						} );
        }
        else if ( query.getType() == DependencyQuery2.OBJ_ASSET 
                  && _asset != null )
		{
			// _asset is parsed as an AnnotatedString and its resolved value, not the raw text, is
			// compared with the query id.
			AnnotatedString as = new AnnotatedString();
			try
			{
				as.setString( _asset );
				String a = as.getValue();
				if ( a != null && a.equals( query.getId() ) )
				{
					return ( new Dependency[] { 
							new Dependency( 2, workflowName, workflowId, taskName ) 
							} );
				}
				// A non-matching asset yields null rather than an empty array, as do non-asset
				// queries at the end.
				return ( null );
			}
			catch ( AnnotatedStringException ase )
			{
				// ok invalid string, just ignore
				return ( null );					
			}
		}
		return ( null );
	}
    @Override
	public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
	throws NoJSONMappingException
	{
		// The object is opened here so the superclass fields and this class's fields are written
		// into one JSON object, closed by endObject.
		b.startObject();
		super.encodeJSON( b );
    	return ( b.append( "variableName", _variableName ).
                   append( "template", _template ).
                   append( "host", _host ).
                   append( "filePath", _filePath ).
    			   append( "saveToFile", _saveToFile ).
    			   append( "makePriorTaskLogAvailable", _makePriorTaskLogAvailable ).
    			   append( "asset", _asset ).
    			   append( "path", _path ).
    			   append( "file", _file ).
                    endObject() );
	}

    @Override
	public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
    throws JSONException
    {
        // Superclass fields are read first, then each field under the same key encodeJSON writes.
        super.decodeJSON( jb );
    	_variableName = jb.readString( "variableName" );
    	_template = jb.readString( "template" );
    	_host = jb.readString( "host" );
    	_filePath = jb.readString( "filePath" );
		_saveToFile = jb.readBoolean( "saveToFile" );
		_makePriorTaskLogAvailable = jb.readBoolean( "makePriorTaskLogAvailable" );
		_asset = jb.readString( "asset" );
		_path = jb.readString( "path" );
		_file = jb.readObject( SitFile.class, "file" );
    	return( jb );
    }

	@Override
	public int hashCode() {
		// Starts from the superclass hash and folds in each field with multiplier 47, matching the
		// fields compared in equals.
		int hash = 5 + super.hashCode();
		hash = 47 * hash + Objects.hashCode(this._variableName);
		hash = 47 * hash + Objects.hashCode(this._template);
		hash = 47 * hash + Objects.hashCode(this._host);
		hash = 47 * hash + Objects.hashCode(this._filePath);
		hash = 47 * hash + (this._saveToFile ? 1 : 0);
		hash = 47 * hash + (this._makePriorTaskLogAvailable ? 1 : 0);
		hash = 47 * hash + Objects.hashCode(this._file);
		hash = 47 * hash + Objects.hashCode(this._asset);
		hash = 47 * hash + Objects.hashCode(this._path);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Superclass state must match before any field here is compared; Objects.equals treats two
		// nulls as equal.
		if (!super.equals(obj)) {
			return false;
		}
		final ReportTemplateTaskConfig other = (ReportTemplateTaskConfig) obj;
		if (this._saveToFile != other._saveToFile) {
			return false;
		}
		if (this._makePriorTaskLogAvailable != other._makePriorTaskLogAvailable) {
			return false;
		}
		if (!Objects.equals(this._variableName, other._variableName)) {
			return false;
		}
		if (!Objects.equals(this._template, other._template)) {
			return false;
		}
		if (!Objects.equals(this._host, other._host)) {
			return false;
		}
		if (!Objects.equals(this._filePath, other._filePath)) {
			return false;
		}
		if (!Objects.equals(this._asset, other._asset)) {
			return false;
		}
		if (!Objects.equals(this._path, other._path)) {
			return false;
		}
		if (!Objects.equals(this._file, other._file)) {
			return false;
		}
		return true;
	}

	private String _template;
    private String _variableName;
    private String _host;
    private String _filePath;
    private boolean _saveToFile;
    private boolean _makePriorTaskLogAvailable;
    private SitFile _file;
    private String _asset;
    private String _path;
	static final long serialVersionUID = 6628768878575791555L;
}
