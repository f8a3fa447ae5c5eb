/*
 * Adds a single path setting to the settings of AbstractConcurrentTaskConfig. Each of clone,
 * encodeJSON, decodeJSON, hashCode and equals calls the superclass first and then handles _path,
 * so both levels stay in step.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.util.Objects;

public class RmConfig extends AbstractConcurrentTaskConfig
{
    public RmConfig()
    {
    }

    public String getPath() {
        return ( _path );
    }

    public void setPath( String path ) {
        _path = path;
    }

    @Override
    public RmConfig clone()
    throws CloneNotSupportedException
    {
        // The superclass copy is taken first and then _path is set on it.
        RmConfig rc = (RmConfig) super.clone();
        rc._path = _path;
        return ( rc );
    }

    @Override
    public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b )
    throws NoJSONMappingException
    {
        // Opening the object before super.encodeJSON puts the inherited fields and "path" in one
        // JSON object.
        b.startObject();
        super.encodeJSON( b );
        return ( b.append( "path", _path ).endObject() );
    }

    @Override
    public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb )
    throws JSONException
    {
        super.decodeJSON( jb );
        _path = jb.readString( "path" );
        return ( jb );
    }

	@Override
	public int hashCode()
	{
		// Folds _path into the superclass hash with multiplier 59; a null path adds 0.
		int hash = 5 + super.hashCode();
		hash = 59 * hash + Objects.hashCode(this._path);
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		if (!super.equals(obj))
		{
			return false;
		}
		final RmConfig other = (RmConfig) obj;
		if (!Objects.equals(this._path, other._path))
		{
			return false;
		}
		return true;
	}
	
    private String _path;

    /**
     * Serial version UID -- used by java serialization
     */
    static final long serialVersionUID = 714828685191485808L;

}
