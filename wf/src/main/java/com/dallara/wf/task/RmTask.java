package com.dallara.wf.task;

import com.dallara.situate.AssetData;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.wf.config.AbstractConcurrentTaskConfig;
import com.dallara.wf.config.RmConfig;

/**
 * Removes a path on each asset through its deploy helper.
 */
public class RmTask extends AbstractConcurrentTask 
{
    public FutureResult startTask( AssetData ad, FutureResultListener listener, AbstractConcurrentTaskConfig config ) throws DirectoryException {
        final RmConfig rc = (RmConfig)config; // this is required for getting the path
        // The removal goes to the deploy helper of the host named by the asset. Asset web1 gives
        // //host:id="web1"/deployHelper:.
        DirName dn = DirName.createFromString( "//host:id=\"" + ad.getName() + "\"/deployHelper:" );
        return em.getWorkflowInstance().getDirectory().execute( dn, listener, "remove", new Object[] { rc.getPath() } );
    }
    
    public boolean taskFailed( FutureResult fr ) 
    {
         if ( fr.isError() ) return true;
         // The error case is handled first because then there is no result. A zero Integer means
         // success.
         Integer i = (Integer)fr.getResult();
         return i.intValue()!=0; // a non-zero result means failure
    }
}
