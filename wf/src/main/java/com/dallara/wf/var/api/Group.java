/*
 * Wraps a grouping group for scripted access, passing each getter straight through; the principal
 * argument is ignored.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Principal;

import java.util.ArrayList;

public class Group {
	protected com.dallara.situate.grouping.Group g;
	public final static int objectID= 20008;

	/**
	 * Protected, so instances come only from this package or subclasses.
	 */
	protected Group( com.dallara.situate.grouping.Group g ) {
		this.g= g;
	}
	public String getName( Principal p ) { return g.getName(); }
	public String getId( Principal p ) { return g.getId(); }
	public String getParentId( Principal p ) { return g.getParentId(); }
	public String[] getMembers( Principal p ) {
		ArrayList<String> m= g.getMembers();
		// A null member list becomes an empty array, so callers never get null.
		if( m != null ) {
			return m.toArray( new String[ 0 ] );
		}
		return new String[ 0 ];
	}
}
