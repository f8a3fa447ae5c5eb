/*
 * Returns scripted test modes: setAfter records changes with a call threshold and optional path,
 * and getMode counts calls per path key in callMap, returning the mode of the latest change whose
 * threshold has passed, or -1.
 */
package com.dallara.wf.config;

import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowMgrImpl;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;

// USE FOR TESTING ONLY
//
// Each instance of this class holds state for each 'edge module'.

public class TestTaskConfigRuntime
{
	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class) ;

	public TestTaskConfigRuntime setAfter(int callCount, int newMode)
	{
		TestTaskConfig.Change c = new TestTaskConfig.Change(callCount, null, newMode) ;
		changes.add(c) ;
		return this ;
	}
	
	public TestTaskConfigRuntime setAfter(int callCount, String path, int newMode)
	{
		TestTaskConfig.Change c = new TestTaskConfig.Change(callCount, path, newMode) ;
		changes.add(c) ;
		return this ;
	}

	public int getMode(String em)
	{
		// The key is the text after the first slash, so "a/b/c" gives "b/c"; strings without a
		// slash all share the empty key.
		int ix = em.indexOf("/") ;
		if (ix == -1)
			em = "" ;
		else
			em = em.substring(ix + 1) ;
		Integer c = callMap.get(em) ;
		if (c == null)
			c = Integer.valueOf(1) ;
		int calls = c.intValue() ;
		
		TestTaskConfig.Change found = null ;
		int lastCount = -1 ;
		for (TestTaskConfig.Change cx : changes)
		{
			// A null path matches every key.
			if (cx.getPath() == null ||
					cx.getPath().equals(em))
			{
				// Keeps the highest threshold below the call number: with thresholds 2 and 5, call
				// 3 gets 2 and call 6 gets 5; ties keep the earlier change.
				if (calls > cx.getAfter() && cx.getAfter() > lastCount)
				{
					found = cx ;
					lastCount = cx.getAfter() ;
				}
			}
		}
		if (found != null)
			log.info("^^^^^^ TestTask calls = " + calls + ", will use change [after = " + found.getAfter() + ", path = " + found.getPath() + ", mode = " + found.getMode() + "]") ;
		else
			log.info("^^^^^^ TestTask calls = " + calls + ", no change will be applied") ;
		// The call is counted even when no change matched.
		callMap.put(em, Integer.valueOf(calls + 1)) ;
		
		if (found != null)
			return found.getMode() ;
		return -1 ;
	}

	private HashMap<String, Integer> callMap = new HashMap<String, Integer>() ;
	ArrayList<TestTaskConfig.Change> changes = new ArrayList<TestTaskConfig.Change>() ;
}
