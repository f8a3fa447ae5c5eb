/*
 * Converts JSON text into workflow values. The stream refine, run only when option bit 2 is set,
 * reads all characters, parses them in the expression Parser's JSON mode, optionally logs the
 * result, and returns the parsed value or throws with the first parse error. The file refine, run
 * only when bit 1 is set, parses the file with json-simple and stores the converted Attributes in
 * the legacy variable set. toArray and toAttributes call each other to turn json-simple arrays and
 * objects into AttributeArray and Attributes trees, with scalar values stored as strings.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.AttributeArray;
import com.dallara.situate.Attributes;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.Result;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.CSVRefinerConfig;
import com.dallara.wf.config.JSONRefinerConfig;
import com.dallara.wf.var.VarEvalContext;
import com.dallara.wf.var.log.ResultRecordEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

// TODO: we're buffering the whole input at once, which could run out of
// memory on large inputs
public class JSONRefiner
    implements Refiner
{
    private static final Log logger = LogFactory.getLog(JSONRefiner.class);
    
    
    
    /**
     * Each element adds exactly one entry, so positions match the JSON array, and a null element
     * or an object that fails to convert adds a null attribute. A nested JSONArray is not recursed
     * into and is stored as its toString text, so [[1,2]] yields one string entry "[1,2]".
     */
    public AttributeArray toArray(JSONArray array)
    {
        AttributeArray aa = new AttributeArray();
        for (Iterator iterator = array.iterator(); iterator.hasNext();)
        {
            Object o = iterator.next();
            
            Attribute at = null;
            if (o instanceof JSONObject)
            {
                try
                {
                    at = new Attribute(toAttributes((JSONObject)o));
                }
                catch (NotSerializableException e)
                {
                    // TODO: need to recover better than this
                }
            }
            else if (o != null)
            {
                at = new Attribute(o.toString());
            }
            aa.add(at);
        }
        return aa;
    }
    
    
    /**
     * Arrays and objects are converted recursively, and other values are stored through toString,
     * so the number 3 becomes the string "3". A key whose value is null, or whose nested value
     * fails to convert, is left out of the result.
     */
    public Attributes toAttributes(JSONObject obj)
    {
        Iterator keys = obj.keySet().iterator();
        Attributes aa = new Attributes();
        while (keys.hasNext())
        {
            String k = (String)keys.next();
            Object v = obj.get(k);
            if (v instanceof JSONArray)
            {
                try
                {
                    aa.setAttribute(k, new Attribute(
                                            toArray((JSONArray)v)));
                }
                catch (NotSerializableException e)
                {
                    // TODO: need to recover better than this
                }
            }
            else if (v instanceof JSONObject)
            {
                try
                {
                    aa.setAttribute(k, new Attribute(
                                            toAttributes((JSONObject)v)));
                }
                catch (NotSerializableException e)
                {
                    // TODO: need to recover better than this
                }
            }
            else if (v != null)
            {
                aa.setAttribute(k, v.toString());
            }
        }
        return aa;
    }
    
    
    /**
     * With useLegacy the text goes through json-simple, must have an object at its root or the
     * cast throws ClassCastException, and is returned wrapped in an Attribute. Otherwise the
     * expression Parser reads it against rvs and returns its value, or throws an Exception
     * carrying the first error's text.
     */
    public Any toAttributes(String s, AbstractVariableSet rvs, boolean useLegacy)
        throws Exception
    {
        if (useLegacy)
        {
            StringReader r = new StringReader(s);
            JSONParser parser = new JSONParser();
            Object obj = parser.parse(r);
            Attributes a = toAttributes((JSONObject)obj);
            return new Attribute(a);
        }
        
        Parser p = new Parser("JSON_Refiner", s, rvs);
        Result r = p.parseJSON();
        if (r.isSuccessful())
        {
            return r.getExpressionResult();
        }
        else
        {
            throw new Exception (r.getFirstError().toString());
        }
    }
    
    
    /**
     * Takes the same json-simple path as the legacy branch above but returns the Attributes
     * unwrapped; the root must again be a JSON object.
     */
    public Attributes toAttributes(String s)
        throws Exception
    {
        StringReader r = new StringReader(s);
        JSONParser parser = new JSONParser();
        Object obj = parser.parse(r);
        return toAttributes((JSONObject)obj);
    }
    
    
     /**
      * JSON Refiner.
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
        InputStreamReader r = null;
        
        // Without option bit 2 the method throws notImplemented.
        if ((workflowOptions & 2) != 0)
        {
            try
            {
                JSONRefinerConfig rc;
                if (refinerConfig instanceof CSVRefinerConfig)
                {
                    rc = new JSONRefinerConfig((CSVRefinerConfig)refinerConfig);
                }
                else
                {
                    rc = (JSONRefinerConfig)refinerConfig;
                }
                
                // No charset is given, so the stream is decoded with the platform default.
                r = new InputStreamReader(resultStream);
                StringBuilder b = new StringBuilder();
                int len;
                char[] buf = new char[40960];
                // read returns -1 at end of stream, and the loop stops on any count that is not
                // positive.
                while ((len = r.read(buf)) > 0)
                {
                    b.append(buf, 0, len);
                }
                // A fresh root variable set is built here, so the JSON is parsed without the
                // variables of the caller's context.
                Parser p = new Parser("<input>", b.toString(),
                                      Parser.buildRootVarSet());
                p.setLogLevel(vc.getLogLevel());
                Result result = p.parseJSON();
                // Record the parse result when result logging is requested
                if ((workflowOptions & 0xc) != 0)
                {
                    ResultRecordEntry rr;
                    rr = new ResultRecordEntry(debugObjectName, b.toString(), result);
                    vc.log(rr);
                }
                if (!result.isSuccessful())
                {
                    // TODO: i18n
                    WorkflowException ex = 
                        new WorkflowException("refinerFailedNoArg", null);
                    ex.setInterpreterError(result.getFirstError());
                    throw ex;
                }
                else
                {
                    return result.getExpressionResult();
                }
            }
            catch (IOException ex)
            {
                // TODO: i18n
                throw new WorkflowException("unableToReadRefinerInputBufferFail", 
                                            null, ex);
            }
            finally
            {
                // Closing the reader also closes resultStream beneath it, so this method consumes
                // the stream.
                try {
                    if (r != null)
                    {
                        r.close();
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
    
    
    public void refine(SitFile inputFile, Workflow.TaskRef task, Workflow.RefinerRef refinerRef,
                       ExecutionModel em)
        throws WorkflowException
    {
        InputStream is = null;
        
        try
        {
            is = new SitInputStream(inputFile);
            
            // A CSVRefinerConfig is wrapped in a JSONRefinerConfig; any other type is cast and
            // throws ClassCastException if it does not match.
            JSONRefinerConfig rcc = null;
            if (refinerRef.getRefinerConfig() instanceof CSVRefinerConfig)
            {
                rcc = new JSONRefinerConfig((CSVRefinerConfig)refinerRef.getRefinerConfig());
            }
            else
            {
                rcc = (JSONRefinerConfig)refinerRef.getRefinerConfig();
            }
            
            // With option bit 1 clear the file is opened and closed but never parsed, and no
            // variable is set.
            if ((em.getWorkflowOptions() & 1) != 0)
            {
                InputStreamReader r = null;
                BufferedReader rr = null;
                try
                {
                    r = new InputStreamReader(is);
                    JSONParser parser = new JSONParser();
                    // json-simple reads straight from the reader; the root must be a JSON object,
                    // or the cast below throws ClassCastException, which none of these catch
                    // blocks handle.
                    Object obj = parser.parse(r);
                    Attributes a = toAttributes((JSONObject)obj);

                    try
                    {
                        // A read-only variable set is treated as a logic error and fails the
                        // refine.
                        em.getLegacyVariableSet().defineVariable(rcc.getVarName(), a);
                    }
                    catch (ReadOnlyVariableSetException ex)
                    {
                        logger.error("Unexpected error assinging result", ex);
                        // TODO: i18n
                        throw new WorkflowException("logicError", null, ex);
                    }
                }
                catch (IOException ex)
                {
                    // TODO: i18n
                    throw new WorkflowException("unableToReadRefinerInputBufferFail", 
                                                null, ex);
                }
                catch (ParseException ex)
                {
                    // TODO: i18n
                    throw new WorkflowException("refinerFailed", 
                                                new Attribute[] {
                                                   new Attribute(ex.toString())
                                                });
                }
                finally
                {
                    // Closing r also closes the file stream, which the outer finally closes again.
                    try {
                        if (rr != null)
                        {
                            rr.close();
                        }
                        if (r != null)
                        {
                            r.close();
                        }
                    } catch (IOException ex) {
                        logger.warn("Unable to close input stream for refiner", ex);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            // TODO: i18n
            throw new WorkflowException("unableToReadRefinerInputFromFile", 
                                        new Attribute[] {
                                            new Attribute(inputFile.getPath())
                                        }, ex);
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (IOException ex)
            {
                logger.warn("Unable to close input stream in refiner", ex);
            }
        }
    }
}
