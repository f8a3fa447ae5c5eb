/*
 * Returns a task's whole output as one string value. Only the stream refine works: option bit 1
 * makes it throw notImplemented, and the file refine does nothing. The text is read by
 * AnyConverter.readFully, and resultStream is closed in the finally block whether or not reading
 * succeeded.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.AnyConverter;
import com.dallara.situate.Attribute;
import com.dallara.situate.SitFile;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.var.VarEvalContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;

public class RawTextRefiner
    implements Refiner
{
    private static final Log logger = LogFactory.getLog(RawTextRefiner.class);
    
    
    /**
     * RawText Refiner
     */
    public Any refine(VarEvalContext vc, String debugObjectName,
                     InputStream resultStream,
                     int workflowOptions,
                     WorkflowConfigObject refinerConfig)
        throws WorkflowException
    {
        InputStreamReader r = null;
        BufferedReader rr = null;
        Any ret = null;
        
        try
        {
            if ((workflowOptions & 1) != 0)
            {
                // TODO: i18n
                throw new WorkflowException("notImplemented", null);
            }
            
            // The whole stream is held in memory as one string; an IOException from reading
            // becomes refinerFailed carrying the exception text and the cause.
            String resultStr = AnyConverter.readFully(resultStream);
            ret = CAny.createString(resultStr);
            // TODO: specific refiner for each returns string type
        }
        catch (IOException ex)
        {
            // TODO: i18n
            throw new WorkflowException("refinerFailed", 
                                        new Attribute[] {
                                           new Attribute(ex.toString())
                                        }, ex);
        }
        finally
        {
            try {
                if (rr != null)
                {
                    rr.close();
                }
                if (r != null)
                {
                    r.close();
                }
                // resultStream is closed here even after the notImplemented throw, so this method
                // takes ownership of the stream.
                if (resultStream != null)
                {
                    resultStream.close();
                }
            } catch (IOException ex) {
                logger.warn("Unable to close input stream for refiner", ex);
            }
        }
        // ret is non-null only when reading succeeded, since every failure leaves through an
        // exception instead.
        return ret;
    }
    
    
    public void refine(SitFile inputFile, Workflow.TaskRef task, Workflow.RefinerRef refinerRef,
                       ExecutionModel em)
        throws WorkflowException
    {
        // Not Used
    }
}
