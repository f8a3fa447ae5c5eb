/*
 * Sends an email through a directory endpoint operation on behalf of a workflow and relays the
 * outcome as task status. set supplies the execution model, task reference, config and publisher;
 * run publishes RUNNING and defers sendMail to the execution model's timer, skipping it if the
 * task was canceled by then. sendMail expands the addresses, subject and body parts, checks the
 * recipient, exposes the values as workflow variables, and invokes "send" (config versions below
 * 2) or "send2" on the endpoint as the effective user. A LengthyOperationMonitor made for each
 * send shares the guid and lom fields with lenghyUpdate, which publishes the monitor's statuses
 * and points the model's input file at the send's log.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AssetData;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.LengthyOperationListener;
import com.dallara.wf.LengthyOperationMonitor;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.EmailTaskConfig;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class EmailTask implements WorkflowTask, LengthyOperationListener {
	/**
	 * Monitor for the send in progress, read by the completion listener in sendMail.
	 */
	private LengthyOperationMonitor lom;
	/**
	 * Identifier made for each send; it names the endpoint operation and the log file built in
	 * lenghyUpdate, e.g. guid G gives a path ending in email.G.log.
	 */
	private String guid;

	/**
	 * Called back by the LengthyOperationMonitor; before forwarding its status it makes the email
	 * log asset for this guid the execution model's input file, the same file getPriorTaskOutput
	 * reads, so sendMail must have set guid first.
	 */
	@Override
	public void lenghyUpdate(TaskStatus taskStatus, Object userObject,
			Object detailStatus) {
		// write the logs to a file asset
		SitFile sf = new SitFile(this.em.getWorkflowInstance().getDirectory(), "asset", "//XonaServer/logs/tasklogs/email/email."
				+ this.guid + ".log");								
		this.em.setInputFile(sf);
		p.update(taskStatus);
	}
	
	/**
	 * See WorkflowTask.cancel
	 */
	@Override
	public void cancel() {
		// Only the timer callback in run reads this flag, so a cancel after sendMail has started
		// leaves the request running while CANCELED is published.
		canceled = true;
		p.update(new TaskStatus(TaskStatus.CANCELED));
	}

	@Override
	public void notifyEvent(String guid) {		
	}

	/**
	 * See WorkflowTask.run
	 */
	@Override
	public void run() {
		p.update(new TaskStatus(TaskStatus.RUNNING));
		// sendMail runs from the timer callback rather than inline, and the flag is checked there
		// so a cancel between run and the timer firing stops the send.
		em.setTimer(new Runnable() {
			@Override
			public void run() {
				if (!canceled) {
					sendMail();
				}
			}
		}, 1);
	}

	/** 
	 * See WorkflowTask.restart
	 */
	@Override
	public boolean restart(ExecutionModel em, int behavior) {
		return false;
	}

	public void sendMail() {
		final int version = config.getObjectVersion();
		String to = config.getTo();
		String from = config.getFrom();
		String cc = config.getCc();
		String bcc = config.getBcc();
		String subject = config.getSubject();
		String body = config.getBody();
		String addheaders = config.getAddheaders();
		String htmlPart = config.getHtmlPart();
		String textPart = config.getTextPart();
		String endpoint = config.getEndpoint();
		
		// Without the HTML flag the HTML part is dropped early, so it neither triggers the
		// prior-output read nor is expanded, and goes out as an empty string.
		if (!config.hasHtml()) {
			htmlPart = null;
		}
		
		// expand 'endpoint' first
		String ep;
		try {
			ep = em.expandString(tr.getTaskName(), "endpoint", endpoint, true);
			// An unchanged result means no expansion took place, so the raw text is parsed as an
			// annotated string and only its value is kept as the endpoint id.
			if (ep.equals(endpoint)) {
				// nothing was expanded; read it as an annotated string
				AnnotatedString as = new AnnotatedString();
				as.setString(ep);
				ep = as.getValue();
			}
		} catch (DirectoryException ex) {
			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
			s.setDescription("configExpand", new Attribute[] {new Attribute("endpoint")});
			s.setException(ex);
			p.update(s);
			return;
		}
		
		// expand the values
		try {
			// As with the endpoint, an expansion failure for to, from, cc, bcc or subject
			// publishes FAILED with "configExpand" and the field's name, and nothing is sent.
			endpoint = ep;
			to = em.expandString(tr.getTaskName(), "to", to, true);			
		} catch (DirectoryException ex) {
			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
			s.setDescription("configExpand", new Attribute[] { new Attribute("to") });
			s.setException(ex);
			p.update(s);
			return;
		}
		try {
			from = em.expandString(tr.getTaskName(), "from", from, true);
		} catch (DirectoryException ex) {
			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
			s.setDescription("configExpand", new Attribute[] { new Attribute("from") });
			s.setException(ex);
			p.update(s);
			return;
		}		
		try {
			cc = em.expandString(tr.getTaskName(), "cc", cc, true);
		} catch (DirectoryException ex) {
			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
			s.setException(ex);
			s.setDescription("configExpand", new Attribute[] { new Attribute("cc") });
			p.update(s);
			return;
		}
		// bcc is expanded only when configured; a null bcc later becomes an empty string.
		if (bcc != null) {
			try {
				bcc = em.expandString(tr.getTaskName(), "bcc", bcc, true);
			} catch (DirectoryException ex) {
				TaskStatus s = new TaskStatus(TaskStatus.FAILED);
				s.setException(ex);
				s.setDescription("configExpand", new Attribute[] { new Attribute("bcc") });
				p.update(s);
				return;
			}
		}
		try {
			subject = em.expandScriptlet(tr.getTaskName(), "subject", subject, true);			
		} catch (DirectoryException ex) {
			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
			s.setException(ex);
			s.setDescription("configExpand", new Attribute[] { new Attribute("subject") });
			p.update(s);
			return;
		}		
		// A recipient that is null or only whitespace, e.g. "  ", fails as invalidEmail before any
		// prior output is read or variables defined.
		if ((to == null) || (to.length() == 0) || (to.trim().length() == 0)) {
			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
			s.setDescription("invalidEmail", new Attribute[] { new Attribute("to")} );
			p.update(s);
			return;
		}
		
		// get the output from the prior task, if body, htmlPart or textPart contains 'priorTaskOutput'
		String priorTaskOutput = null;
		// The prior task's output is read at most once, and only when body, HTML part or text part
		// contains the literal text priorTaskOutput; otherwise the variable is defined as null.
		if (body != null && body.contains("priorTaskOutput")) {				
			priorTaskOutput = getPriorTaskOutput();	
		} else if (htmlPart != null && htmlPart.contains("priorTaskOutput")) {				
			priorTaskOutput = getPriorTaskOutput();
		} else if (textPart != null && textPart.contains("priorTaskOutput")) {				
			priorTaskOutput = getPriorTaskOutput();
		} 
									
		// compose scriptlet evaluation variables
		AbstractVariableSet absVarSet = this.em.getLegacyVariableSet();
		
		// The variables are defined before the body and parts are expanded so their scriptlets can
		// refer to _email_to, _email_subject, priorTaskOutput and the rest; a read-only set only
		// logs a warning and the send continues.
		if (absVarSet instanceof VariableSet) {
			VariableSet varSet = (VariableSet) absVarSet;
			try {
				varSet.defineVariable("_email_to", to);			
				varSet.defineVariable("_email_from", from);
				varSet.defineVariable("_email_cc", cc);			
				varSet.defineVariable("_email_bcc", bcc);
				varSet.defineVariable("_email_subject", subject);
				varSet.defineVariable("priorTaskOutput", priorTaskOutput);

			} catch (ReadOnlyVariableSetException ex) {
				log.warn("Unable to add variable to workflow variable set", ex);  //$NON-NLS-1$								
			}
		}
		Attributes a = null;
		// expand variables in body
		if (version < 2) {
			try {
				body = em.expandString(tr.getTaskName(), "body", body, false);			
			} catch (DirectoryException ex) {
				TaskStatus s = new TaskStatus(TaskStatus.FAILED);
				s.setDescription("configExpand", new Attribute[] { new Attribute("body") });
				s.setException(ex);
				p.update(s);
				return;
			}
		} else {
			if (htmlPart != null) {
				try {
					htmlPart = em.expandScriptlet(tr.getTaskName(), "htmlPart", htmlPart, false);			
				} catch (DirectoryException ex) {
					TaskStatus s = new TaskStatus(TaskStatus.FAILED);
					s.setDescription("configExpand", new Attribute[] { new Attribute("htmlPart") });
					s.setException(ex);
					p.update(s);
					return;
				}
			}
			try {
				textPart = em.expandScriptlet(tr.getTaskName(), "textPart", textPart, false);				
			} catch (DirectoryException ex) {
				TaskStatus s = new TaskStatus(TaskStatus.FAILED);
				s.setException(ex);
				s.setDescription("configExpand", new Attribute[] { new Attribute("textPart") });
				p.update(s);
				return;
			}					
		}
		
		// enforce non-null-ability
		String xto = (to == null) ? "" : to.replace(";", ","); //$NON-NLS-1$			
		String xcc = (cc == null) ? "" : cc; //$NON-NLS-1$
		String xbcc = (bcc == null ) ? "" : bcc;
		String xfrom = (from == null) ? "" : from; //$NON-NLS-1$
		String xsubject = (subject == null) ? "" : subject; //$NON-NLS-1$
		String xbody = (body == null) ? "" : body;
		
		
		String xhtmlPart = (htmlPart == null) ? "" : htmlPart;
		String xtextPart = (textPart == null) ? "" : textPart;
		String xaddheaders = (addheaders == null) ? "" : addheaders;
		String xendpoint = endpoint;
		
		// On error this listener publishes FAILED with the exception's message and tells the
		// monitor; on success it only tells the monitor and publishes nothing itself.
		final FutureResultListener lomListener = new FutureResultListener() {			
			@Override
			public void onComplete(FutureResult fr) {
				if (fr.isError()) {
					TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
					ts.setDescription(fr.getException().getMessage());
					lom.executeFailed();
					p.update(ts);
				} else {
					lom.executeSucceeded();
				}				
			}
		};
		
		// make the request
		try {
			// The request runs as the execution model's effective user against the workflow
			// instance's directory.
			GuardedOperation g = new GuardedOperation(this.em.getWorkflowInstance().getDirectory(), this.em.getEffectiveUser()) {
				@Override
				public Object run() {					
					DirName dn = null;
					try {
						// An endpoint id of smtp1 gives the name //endpoint:id="smtp1".
						dn = DirName.createFromString("//endpoint:id=\"" + xendpoint + "\"");
					} catch (Exception ex) {
						log.error("Unable to make DN for endpoint", ex);
						TaskStatus s = new TaskStatus(TaskStatus.FAILED);
						s.setDescription("Unable to make DN for endpoint");
						p.update(s);
						return null;
					}
					guid = SituateFactory.getInstance().makeGUID();
										
					// lom is assigned before the directory call below because the listener reads
					// it when the operation completes.
					lom = new LengthyOperationMonitor(em, dn, guid, "file", "remove", EmailTask.this, null);
					
					if (version < 2) {
						// Versions below 2 pass seven positional values through the
						// lengthy-operation call, with the guid last.
						EmailTask.this.em.getWorkflowInstance().getDirectory().executeWithLengthyOp(dn, guid, lomListener, "send", new Object[] { xto, xcc, xfrom, xsubject, xbody, xaddheaders, guid });
					} else {
				        // send2 takes the seven values of send followed by bcc, HTML part, text
				        // part, the attachment count and then two entries per attachment, its kind
				        // and an encoded reference; with no attachments the count is 0.
				        ArrayList<Object> args = new ArrayList<Object>();
				        args.add(xto);
				        args.add(xcc);
				        args.add(xfrom);
				        args.add(xsubject);
				        args.add(xbody);
				        args.add(xaddheaders);
				        args.add(guid);
				        args.add(xbcc);
				        args.add(xhtmlPart);
				        args.add(xtextPart);		      
				        
				        if (config.getAttachments() != null) {
				        	ArrayList<EmailTaskConfig.EmailAttachment> a = config.getAttachments();
				        	args.add(a.size());
				        	for (EmailTaskConfig.EmailAttachment at : config.getAttachments()) {
				        		args.add(at.getKind());
				        		String enc = "`";
				        		try {
				        			DirName dnx;
				        			String what = at.getWhat();
				        			// An empty what falls back to the separate asset and path
				        			// fields, each expanded; the local p in that branch is the
				        			// expanded path and hides the publisher field only within that
				        			// block.
				        			if (what == null || what.isEmpty()) {
				        				// use old attachment desc
				        				AnnotatedString as = new AnnotatedString();
				        				as.setString(at.getAsset());
				        				String assetId = as.getValue();
					        			assetId = em.expandString(tr.getTaskName(), "attachmentAsset", assetId, false);
										String p = em.expandString(tr.getTaskName(), "attachmentPath", at.getPath(), false);
										dnx = DirName.createFromAssetAndPath(assetId, p);
				        			} else {
				        				
				        				// The "asset:" prefix is optional, so both forms resolve
				        				// alike; the path part is then taken under the asset's OSS
				        				// semantics.
				        				if (what.startsWith("asset:")) {				        							        		      				
				        					what = what.substring("asset:".length());
				        				}
				        				
				        				what = em.expandString(tr.getTaskName(), "attachment", what, false);	
				        				SitFile f = new SitFile(null, "asset", what);
				        				String as = f.getAsset();
				        				AssetData ad = em.lookupAsset(as);
				        				int oss = em.getOSSSemantics(ad);				    	        		
				    	        		dnx = DirName.createFromAssetAndPath(ad.getId(), f.getPathPart(oss));
				        			}
				        			
				        			// The reference is backtick-separated: a regular attachment
				        			// becomes "`0``" followed by the directory name, and an inline
				        			// one with content id logo becomes "`1`logo`" followed by the
				        			// name; any other type leaves just "`" before the name.
				        			switch (at.getType()) {
				        			case EmailTaskConfig.TYPE_ATTACHMENT:
				        				enc += "0``";
				        				break;
				        			case EmailTaskConfig.TYPE_INLINE:
				        				// content id attachment
				        				enc += "1`";
				        				enc += at.getCid();
				        				enc += "`";				        				
				        				break;
				        			}
				        			enc += dnx.toString();
				        			args.add(enc);
				        		} catch (DirectoryException ex) {
				        			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
				    				s.setDescription("Unable to expand attachments");
				    				s.setException(ex);				    				
				    				p.update(s);
				    				return null;
				        		}
				        	}
				        } else {
				        	args.add(0);
				        }
				        
				        EmailTask.this.em.getWorkflowInstance().getDirectory().execute(
				        								dn, lomListener, "send2", args.toArray());
					}
					return 0;
				}	
			};
			
			g.execute();
		} catch (Throwable t) {
			log.error("Unable to send mail. ", t);
			TaskStatus s = new TaskStatus(TaskStatus.FAILED);
			s.setDescription("Unable to send mail");
			p.update(s);
		}
	}
	
	String priorHost = null;
	String priorPort = null;
	String priorLogin = null;
	String priorPassword = null;
	
	/**
	 * Returns the execution model's input file as text with each line ended by "\n", e.g. lines
	 * "a" and "b" give "a\nb\n", or "" when there is no input file; the read runs as the effective
	 * user.
	 */
	private String getPriorTaskOutput() {
		String taskOutput = null;
		try {						
			// read what is on the pipe
			GuardedOperation g1 = new GuardedOperation(this.em.getWorkflowInstance().getDirectory(), this.em.getEffectiveUser()) {
				@Override
				public Object run() throws Throwable {
					StringBuilder b = new StringBuilder();
					SitFile priorTaskOutput = EmailTask.this.em.getInputFile();    
					if (priorTaskOutput != null) {
						InputStreamReader r = new InputStreamReader(new SitInputStream(EmailTask.this.em.getInputFile()));
						BufferedReader rr = new BufferedReader(r);
						try {
							String line;
							while ((line=rr.readLine()) != null) {
								b.append(line);
								b.append("\n");
							}
						} finally {
							rr.close();
							r.close();
						}
					}
					return b.toString();
				}
			};
			taskOutput = (String) g1.execute();	       
		} catch (Throwable ex) {							
			// A read failure is published as WARN, not FAILED, and a placeholder text stands in
			// for the output so the email still goes out.
			TaskStatus taskStatus = new TaskStatus(TaskStatus.WARN);
			taskStatus.setDescription("Unable to get prior task output");
			log.warn("Unable to open input from prior task", ex);
			p.update(taskStatus);
			// attempt to soldier on
			taskOutput = "<no prior task output>";
		}	
		return taskOutput;
	}
	
	/**
	 * volatile so the write in cancel is seen by the timer callback, which may run on another
	 * thread.
	 */
	private volatile boolean canceled = false;
	private TaskStatusPublisher p;
	private EmailTaskConfig config;
	private ExecutionModel em;
	private Workflow.TaskRef tr;
	private static final Log log = LogFactory.getLog(EmailTask.class);

	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef,
			TaskStatusPublisher publisher) {
		// The cast throws ClassCastException for any other config type; run and sendMail use these
		// fields without null checks, so set must come first.
		this.config = (EmailTaskConfig) taskRef.getTaskConfig();
		this.p = publisher;
		this.em = em;
		this.tr = taskRef;
	}
	
}
