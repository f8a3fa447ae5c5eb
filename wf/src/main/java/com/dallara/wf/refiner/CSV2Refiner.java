/*
 * Turns CSV task output into workflow values along two paths. The stream refine, taken only when
 * option bit 2 is set, reads the whole result, decodes it as UTF-8 and returns what CCSVParser
 * builds, or throws with the parser's error. The file refine, taken only when bit 1 is set, parses
 * a file with CSVParserImpl, applies the configured header settings and stores the CSV object
 * under the configured name in the legacy variable set. Both accept either a CSV2RefinerConfig or
 * an older CSVRefinerConfig, which is wrapped first.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.SitFile;
import com.dallara.situate.csv.CCSVParser;
import com.dallara.situate.csv.CSV;
import com.dallara.situate.csv.CSVParser;
import com.dallara.situate.csv.CSVParserImpl;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.CSV2RefinerConfig;
import com.dallara.wf.config.CSVRefinerConfig;
import com.dallara.wf.var.VarEvalContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;

public class CSV2Refiner
    implements Refiner
{
    private static final Log logger = LogFactory.getLog(CSV2Refiner.class);
    
    
    /**
     * CSV Refiner
     *
     * @param vc The variable set over which variables should be resolved
     * @param debugObjectName A debug name describing the object being parsed
     * @param resultStream The input stream from task results
     * @param workflowOptions A bitmask of workflow options
     * @param refinerConfig The refiner config
     */
    public Any refine(VarEvalContext vc, String debugObjectName,
                      InputStream resultStream,
                      int workflowOptions,
                      WorkflowConfigObject refinerConfig)
        throws WorkflowException
    {
        // An older CSVRefinerConfig is wrapped in a CSV2RefinerConfig so the rest of the method
        // reads one config type. Any other type is cast directly and throws ClassCastException if
        // it is not a CSV2RefinerConfig.
        CSV2RefinerConfig rc;
        if (refinerConfig instanceof CSVRefinerConfig)
        {
            rc = new CSV2RefinerConfig((CSVRefinerConfig)refinerConfig);
        }
        else
        {
            rc = (CSV2RefinerConfig)refinerConfig;
        }
        
        // Only the path with option bit 2 is handled; without that bit the method throws
        // notImplemented.
        if ((workflowOptions & 2) != 0)
        {
            // Make sure to offset the header row as appropriate
            int headerRow = rc.getHeaderRow() + 1;
            
            //
            // Read all of the characters from the stream
            //
            ByteArrayOutputStream buffer = null;
            try
            {
                buffer = new ByteArrayOutputStream();
                //
                // TODO: We're defaulting to UTF-8 here, but we might want to
                // make this configurable.
                //
                String s;
                // The stream is drained in 16 KB chunks into the byte buffer and decoded only once
                // at the end, so a multi-byte UTF-8 character split across two reads still decodes
                // correctly.
                byte[] data = new byte[16384];
                int nRead;
                while ((nRead = resultStream.read(data, 0, data.length)) != -1)
                {
                    buffer.write(data, 0, nRead);
                }
                s = new String(buffer.toByteArray(), "UTF-8");
                
                // The parser receives the adjusted header row: a configured row of -1 becomes 0,
                // and row 0 becomes 1.
                CCSVParser.Result result = CCSVParser.parse(
                                                s,
                                                rc.getQuoteCharacter(),
                                                rc.getFieldSeparator(),
                                                headerRow);
                // A non-null error means there is no usable result, and the error is attached to
                // the exception as its interpreter error so it travels with it.
                if (result.error != null)
                {
                    // TODO: i18n
                    WorkflowException e;
                    e = new WorkflowException("refinerFailed", null);
                    e.setInterpreterError(result.error);
                    throw e;
                }
                // Returning from inside the try still runs the finally block, which closes the
                // byte buffer; resultStream itself is not closed by this method.
                return result.result;
            }
            catch (IOException ex)
            {
                // TODO: i18n
                throw new WorkflowException("unableToReadRefinerInputBufferFail", 
                                            null, ex);
            }
            finally
            {
                // A failure to close is only logged, so it never replaces the result or exception
                // already leaving the method.
                try {
                    if (buffer != null)
                    {
                        buffer.close();
                    }
                } catch (IOException ex) {
                    logger.warn("Unable to close input stream for refiner", ex);
                }
            }
        }
        else
        {
            // TODO: i18n
            throw new WorkflowException("notImplemented", null);
        }
    }
    
    
    /**
     * Parses inputFile only when option bit 1 is set in the execution model, and otherwise does
     * nothing. Every exception raised inside, including the logicError below and a failed config
     * cast, is rethrown as unableToReadRefinerInputFromFile carrying the file path.
     */
    public void refine(SitFile inputFile, Workflow.TaskRef task, Workflow.RefinerRef refinerRef,
                       ExecutionModel em)
        throws WorkflowException
    {
        try
        {
            WorkflowConfigObject refinerConfig = refinerRef.getRefinerConfig();
            CSV2RefinerConfig rc;
            if (refinerConfig instanceof CSVRefinerConfig)
            {
                rc = new CSV2RefinerConfig((CSVRefinerConfig)refinerConfig);
            }
            else
            {
                rc = (CSV2RefinerConfig)refinerConfig;
            }
            
            CSVParser parser = new CSVParserImpl();
            
            if ((em.getWorkflowOptions() & 1) != 0)
            {
                CSV csvObject = parser.parse(inputFile);

                // A file parsed from disk has its header on the configured row, row 0 when none is
                // configured (-1).
                if (rc != null) {
                    csvObject.setHeaderRow(Math.max(0, rc.getHeaderRow()));
                    csvObject.setContainsHeader(rc.isContainsHeader());
                }

                try
                {
                    // Without a config nothing is stored, and the parsed object is discarded.
                    if (rc != null)
                    {
                        // The CSV object is stored under the configured variable name; a read-only
                        // variable set is treated as a logic error.
                        em.getLegacyVariableSet().defineVariable(rc.getVarName(), csvObject);
                    }
                }
                catch (ReadOnlyVariableSetException ex)
                {
                    logger.error("Unexpected error assinging variable", ex);
                    // TODO: i18n
                    throw new WorkflowException("logicError", null, ex);
                }
            }
        }
        catch (Exception ex)
        {
            // TODO: i18n
            throw new WorkflowException("unableToReadRefinerInputFromFile", 
                                        new Attribute[] {
                                            new Attribute(inputFile.getPath())
                                        }, ex);
        }
    }
}
