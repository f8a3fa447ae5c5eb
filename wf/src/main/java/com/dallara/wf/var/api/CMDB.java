/*
 * Gives workflow scripts static entry points to read and change the configuration database held by
 * the workflow manager. The static wfm field must be set before any call, and each method first
 * asks it for the CMDB. When there is none, lookups return null, export returns false, and save or
 * delete return without doing anything. Loads by id and single-result queries wrap the result as a
 * Ci, or as a Relationship with both endpoints loaded, while the other methods pass the raw CI
 * objects through.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.AnyMap;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.CMDBException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowMgrImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class CMDB {
    @SuppressWarnings("hiding")
    private static final Log log = LogFactory.getLog(CMDB.class);

    /**
     * This field is shared by every call and is never set here. While it is null, the first
     * getCMDB() call throws NullPointerException.
     */
    public static WorkflowMgrImpl wfm;
    public static final int objectID = 20016;

    public static Ci load(Principal caller, String id) throws CMDBException, PermissionDeniedException {
        if (wfm.getCMDB() == null) {
            return null;
        }
        CI ci = wfm.getCMDB().load(caller, id);
        // A relationship costs three loads: itself, then its from end and its to end, each under
        // the same caller's permissions.
        if (ci instanceof com.dallara.situate.cmdb2.Relationship) {
            com.dallara.situate.cmdb2.Relationship r = (com.dallara.situate.cmdb2.Relationship) ci;
            CI from = wfm.getCMDB().load(caller, r.getFrom());
            CI to = wfm.getCMDB().load(caller, r.getTo());
            return new Relationship(ci,from,to);
        } else {
            return new Ci(ci);
        }
    }
    
    /**
     * Unlike the load by id, this returns the raw CI without a wrapper.
     */
    public static CI  load(Principal caller, String clazz, AnyMap properties) throws CMDBException, PermissionDeniedException{
        if (wfm.getCMDB() == null) {
            return null;
        }
        return wfm.getCMDB().load(caller, clazz, properties);
    }
    
    public static void save(Principal caller, CI ci) throws CMDBException, PermissionDeniedException {
        if (wfm.getCMDB() == null) {
            return;
        }
        wfm.getCMDB().save(caller, ci);
    }
    
    public static String create(Principal caller, CI ci) throws CMDBException, PermissionDeniedException {
        if (wfm.getCMDB() == null) {
            return null;
        }
        return wfm.getCMDB().create(caller, ci);
    }

    
    public static String saveOrCreate(Principal caller, CI ci) throws CMDBException, PermissionDeniedException {
        if (wfm.getCMDB() == null) {
            return null;
        }
        return wfm.getCMDB().saveOrCreate(caller, ci);
    }

    public static void delete(Principal caller, String id) throws CMDBException, PermissionDeniedException {
        if (wfm.getCMDB() == null) {
            return;
        }
        wfm.getCMDB().delete(caller, id);
    }
    
    public static void delete(Principal caller, String clazz, AnyMap properties) throws CMDBException, PermissionDeniedException{
        if (wfm.getCMDB() == null) {
            return;
        }
        wfm.getCMDB().delete(caller, clazz,  properties);
    }
    
    public static ArrayList<CI> query(Principal caller, String query, AnyMap constraints) throws CMDBException, PermissionDeniedException{
        if (wfm.getCMDB() == null) {
            return null;
        }
        return wfm.getCMDB().query(caller, query, constraints);
        
    }
    
    public static boolean export(Principal caller, String path) {
        if (wfm.getCMDB() == null) {
            return false;
        }
        try {
            // The file is opened on the calling thread, so a bad path makes this return false. The
            // export itself runs later on the thread pool, so true means only that the work was
            // queued.
            FileOutputStream fos = new FileOutputStream(path);
            ThreadPool.queueWork(new Runnable(){
                @Override
                public void run() {
                    try{
                        // Errors here happen after export has already returned true, so they reach
                        // only the log.
                        wfm.getCMDB().exportData(caller, fos, null);
                    }catch(CMDBException|IOException ex){
                        log.error("Unable to export CMDB",ex);
                    }
                }
            });
        } catch (Throwable t) {
            log.info("Cmdb backup failed", t);
            return false;
        }
        return true;
    }

    public static Ci query(Principal caller, String query) throws CMDBException, PermissionDeniedException {
        if (wfm.getCMDB() == null) {
            return null;
        }
        // Only the first result is used: with three matches, only the first is wrapped and
        // returned. An empty or null result list gives null.
        ArrayList<CI> results = wfm.getCMDB().query(caller, query, null);
        if (results != null && results.size() > 0) {
            CI ci = results.get(0);
            if (ci instanceof com.dallara.situate.cmdb2.Relationship) {
                com.dallara.situate.cmdb2.Relationship r = (com.dallara.situate.cmdb2.Relationship) ci;
                CI from = wfm.getCMDB().load(caller, r.getFrom());
                CI to = wfm.getCMDB().load(caller, r.getTo());
                return new Relationship(ci,from,to);
            } else {
                return new Ci(ci);
            }
        }
        return null;
    }

}
