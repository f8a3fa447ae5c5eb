/*
 * Configures a test task whose mode constant picks how it ends: success, failure or an exception
 * in run or in a worker, a work-item failure, or waiting for cancel. The static mode and
 * modeOnRestart are serialized to JSON. An optional transient TestTaskConfigRuntime can override
 * the mode on each getMode call, and setAfter forwards to it. Change bundles an after count, a
 * path and a mode.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgrImpl;

import java.io.Serializable;

import org.apache.commons.logging.Log;

/*
 *	Specific classes of Tasks can generate runtime errors (or not)
        in a variety of ways:
        
	    	- Exception from run()
		- Exception from run worker
		- Completion failure from run()
		- Completion failure from worker
		- Success anyway

 */
public class TestTaskConfig extends WorkflowConfigObject {
	
	
	/**
	 * Plain bean; the no-argument constructor leaves after and mode at 0 and path at null.
	 */
	static public class Change implements Serializable {

		public static final long serialVersionUID = -8389450897547170784L;
		public Change(int after,String path,int mode) {
			this.after = after;
			this.path = path;
			this.mode = mode;
		}
		public Change() {
			
		}
		public int getAfter() {
			return after;
		}
		public void setAfter(int after) {
			this.after = after;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public int getMode() {
			return mode;
		}
		public void setMode(int mode) {
			this.mode = mode;
		}

		private int after;
		private String path;
		private int mode;

	}
	

	public static final long serialVersionUID = 726847757398714437L;
	
	public static final int TEST_SUCCEED_IN_RUN = 0;
	public static final int TEST_SUCCEED_IN_WORKER = 1;
	public static final int TEST_FAIL_IN_RUN = 2;
	public static final int TEST_FAIL_IN_WORKER = 3;
	public static final int TEST_THROW_IN_RUN = 4;
	public static final int TEST_THROW_IN_WORKER = 5;
	public static final int TEST_FAIL_WI = 6;
	public static final int TEST_WAIT_CANCEL = 7;
	public static final int TEST_WAIT_CANCEL_IN_WORKER = 8;


	private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);


	public TestTaskConfig() {

	}


	/**
	 * This is the only way to attach a runtime, and setAfter calls into it, so setAfter needs an
	 * object built here.
	 */
	public TestTaskConfig(TestTaskConfigRuntime rt) {
		this.runtime = rt;
	}

        public TestTaskConfig setMode(int mode)
	{
		this.mode = mode;
		return this;
	}

	public TestTaskConfig setModeOnRestart(int mode) {
		this.modeOnRestart = mode;
		return this;
	}
        /**
	 * Set Mode after a certain number of calls to getMode()
	 * @param after Make the switch after this many calls to getMode().
	 * @param newMode
	 * @return this
	 */
	public TestTaskConfig setAfter(int after,int newMode)
	{
		runtime.setAfter(after,newMode);
		return this;
	}

	/**
	 * The runtime is asked first; a non-negative answer wins, and a negative one falls back to the
	 * static mode; for example, runtime -1 with mode 2 returns 2.
	 */
	public int getMode(String em) {
		if (runtime != null) {
			int m = runtime.getMode(em);
			if (m >= 0) 
				return m;
		} else {
			log.info("^^^^^^ TestTask: has no RuntimeConfig, static mode is: " + mode);
		}

		return mode;
	}

	public int getModeOnRestart() {
		return modeOnRestart;
	}


	@Override
    public Object clone() {
		// Only three fields are copied, and runtime is the same reference, so the copy and the
		// original share its state.
		TestTaskConfig c = new TestTaskConfig();
		c.mode = mode;
		c.runtime = runtime;
		c.modeOnRestart = modeOnRestart;
		return c;
	}



	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
		b.startObject();
		super.encodeJSON(b);
		b.append("mode",mode);
		b.append("modeOnRestart",modeOnRestart);
		return b.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
		super.decodeJSON(jb);
		// The runtime is neither encoded nor decoded, so a decoded object has none and getMode
		// returns the static mode.
		mode = jb.readInt("mode");
		modeOnRestart = jb.readInt("modeOnRestart");
		return jb;
	}



	/**
	 * Transient, so Java serialization drops it as well.
	 */
	private transient TestTaskConfigRuntime runtime = null;
	private int mode = TestTaskConfig.TEST_SUCCEED_IN_RUN;
	/**
	 * getModeOnRestart returns -1 as is when no restart mode has been set.
	 */
	private int modeOnRestart = -1;


}
