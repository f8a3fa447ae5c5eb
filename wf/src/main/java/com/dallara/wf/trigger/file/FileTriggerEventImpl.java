/*
 * Registers a file trigger with the trigger's directory as a rule set holding one asset and one
 * rule, and removes that rule set again on disarm. The constructor takes the config from the
 * trigger reference and makes a GUID, which is passed to both the rule set and the rule. arm adds
 * this object as a rule event monitor, builds the rule set and sends it in a "/rule:" call run
 * under the trigger's user context. disarm drops the monitor and removes the rule set the same
 * way. Call results come back through onComplete, and rule events reach handleEvent, which reads
 * the file prompts from the event's variables.
 */
package com.dallara.wf.trigger.file;

import com.dallara.situate.DirName;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.alert.Rule;
import com.dallara.situate.alert.RuleAssetEntry;
import com.dallara.situate.alert.RuleSet;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.VariableSet;
import com.dallara.wf.RuleEventMonitor;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.FileTriggerConfig;
import com.dallara.wf.trigger.FileTrigger;

import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class FileTriggerEventImpl implements FileTriggerInterface, FutureResultListener, RuleEventMonitor {
	private static final Log log = LogFactory.getLog(FileTriggerEventImpl.class);

	FileTriggerConfig config;
	private Exception guardedOpException = null;
	private Workflow.TriggerRef tr;
	private FileTrigger t;
	private String guid;
	private WorkflowContainer w;
	private RuleSet rs;
	private WorkflowMgr wm;

	public FileTriggerEventImpl(FileTrigger t, WorkflowMgr wm, WorkflowContainer w, Workflow.TriggerRef tr) {
		this.tr = tr;
		this.t = t;
		this.w = w;
		this.wm = wm;
		config = (FileTriggerConfig)tr.getTriggerConfig();

		// A new GUID is made per instance, so two triggers built from the same reference still get
		// separate rule sets.
		this.guid = SituateFactory.getInstance().makeGUID();
	}



	@Override
	public int arm() {
		// Registering here is what lets handleEvent receive events for this trigger's rule.
		wm.addRuleEventMonitor(this);
		this.rs = new RuleSet("trigger", guid, 10);
		rs.setTrans(true);

		// add our appropriate asset
		ArrayList<RuleAssetEntry> aa = new ArrayList<RuleAssetEntry>();
		RuleAssetEntry rae = new RuleAssetEntry();
		String s = config.getDirectoryName();
		if (!s.startsWith("file://")) {
			log.error("Unable to arm trigger.  Directory is not asset://");
			return 0;
		}
		String asset = s.substring(7);
		if (asset.indexOf("/") >= 0) {
			asset = asset.substring(0, asset.indexOf("/"));
		}
		rae.setName(asset);
		aa.add(rae);
		rs.setAssets(aa);

		// add our rule in
		Rule r = new Rule(guid, "file", w.getWorkflow().getName() + "/" + tr.getName(), "File trigger");
		ArrayList<Rule> ar = new ArrayList<Rule>();
		ar.add(r);
		rs.setRules(ar);

		try {
			GuardedOperation g = new GuardedOperation(t.getDirectory(), t.getUserContext()) {

				public Object run() throws Throwable {
					DirName dn = DirName.createFromString("/rule:");
					// Runs under the trigger's user context. This instance is the result listener,
					// so onComplete logs failures. A thrown exception is logged and makes arm
					// return 0.
					t.getDirectory().execute(dn, FileTriggerEventImpl.this, "setRuleSet", new Object [] { rs.getGroupCls(), rs.getGroupId(), rs });

					return null;
				}

			};
			g.execute();
		} catch (Throwable e) {
			log.error("Unable to set file trigger", e);
			return 0;
		}
		return 1;
	}


	@Override
	public void disarm() {
		// rs is only set by arm, so disarm depends on arm having run first; any failure in removal
		// is swallowed.
		wm.removeRuleEventMonitor(this);

		try {
			GuardedOperation g = new GuardedOperation(t.getDirectory(), t.getUserContext()) {

				public Object run() throws Throwable {
					DirName dn = DirName.createFromString("/rule:");
					// The rule set is removed by the same group class and id that arm sent with
					// it.
					t.getDirectory().execute(dn, FileTriggerEventImpl.this, "removeRuleSet", new Object [] { rs.getGroupCls(), rs.getGroupId() });

					return null;
				}

			};
			g.execute();
		} catch (Throwable e) {
			
		}

	}


	@Override
	public void onComplete(FutureResult future) {
		// Only errors are acted on; a successful result is ignored.
		if (future.isError()) {
			log.error("Unable to set file trigger", future.getException());
		}
	}


	@Override
	public String getGuid() {
		return guid;
	}


	@Override
	public void handleEvent(SitEvent event) {
		UserPrompt2 up = event.getVariables();
		ArrayList<UserPrompt2.UserPromptInfo> upi = up.getPrompts();
		VariableSet vs = new VariableSet();

		try {
			for (UserPrompt2.UserPromptInfo u : upi) {
				// The group prompt is read only with type code 100 and is taken as a list built
				// from its choices, while both name prompts need type code 1 and give a single
				// value.
				if (u.getPrompt().equals("fileTriggerGroup") && (u.getType() == 100)) {
					ArrayList<String> al = new ArrayList<String>();
					for (String f : u.getChoices()) {
						al.add(f);
					}
					vs.defineVariable("fileTriggerGroup", al);
				}

				if (u.getPrompt().equals("fullFileName") && (u.getType() == 1)) {
					vs.defineVariable("fullFileName", u.getValue());
				}
				
				if (u.getPrompt().equals("fileName") && (u.getType() == 1)) {
					vs.defineVariable("fileName", u.getValue());
				}

			}
		} catch (Exception e) {
			
		}
	}

}
