/*
 * Reads and writes workflow definitions and running workflow instances as XML through one shared
 * XStream instance, and runs fixWorkflow on each workflow a loader returns. init builds that
 * XStream with aliases and a custom converter for file-operation task configs. Each constructor
 * call rebuilds it, and the load methods also build it if it is still null. fixWorkflow upgrades
 * older documents: it fills defaults, rewrites date placeholders, remaps CI ids through a static
 * map set by setCMDBUpgradeMap, can replace hyphens in names, and repoints references to renamed
 * objects. Queue storage keeps submitted, approved and unconfirmed XML files under a per-queue
 * directory and replaces each file by a .new/.old rename sequence while holding the workflow's
 * monitor.
 */
package com.dallara.wf.io;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.SitOutputStream;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.situate.di.SituateContainer;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Queue;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.FileOperationTaskConfig;
import com.dallara.wf.config.FileTriggerConfig;
import com.dallara.wf.config.FileTriggerFilter;
import com.dallara.wf.config.JoinConfig;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.SplitConfig;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.config.WaitTaskConfig;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.config.WorkflowTriggerConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

/**
 * Default implementation for loading and saving workflows.
 */
public class WorkflowIoHelperImpl implements WorkflowIoHelper {

	/**
	 * Used only to look up SituateProperties for the fix_hyphens flag; it is null with the
	 * no-argument constructor, and then hyphen fixing stays off.
	 */
	private final SituateContainer situateContainer;

	/**
	 * Shared by every instance and by the static store methods, and replaced wholesale by each
	 * init call; volatile so that a rebuilt instance is seen by other threads. The private
	 * loadInstance/storeInstance and the save methods use it without a null check, so they rely on
	 * a constructor having run init.
	 */
	private static volatile XStream xstream = null;

	private static final Log log = LogFactory.getLog(WorkflowIoHelperImpl.class);

	/**
	 * Writes FileOperationTaskConfig as named child elements and reads them back by name, so
	 * element order on input does not matter and the older path and targetFile forms still load.
	 */
	public static class FileOperationTaskConfigConverter implements Converter {

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class clazz) {
			return clazz.equals(FileOperationTaskConfig.class);
		}

		@Override
		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
			// The six scalar fields are always written; the reference fields below are written
			// only when non-null, so a missing element on read leaves that field as the
			// no-argument constructor set it.
			FileOperationTaskConfig v = (FileOperationTaskConfig) value;
			writer.startNode("action");
			context.convertAnother(v.getAction());
			writer.endNode();
			writer.startNode("recursive");
			context.convertAnother(v.isRecursive());
			writer.endNode();
			writer.startNode("ignoreAlreadyExists");
			context.convertAnother(v.isIgnoreAlreadyExists());
			writer.endNode();
			writer.startNode("fixPermissions");
			context.convertAnother(v.isFixPermissions());
			writer.endNode();
			writer.startNode("followlinks");
			context.convertAnother(v.isFollowlinks());
			writer.endNode();
			writer.startNode("mask");
			context.convertAnother(v.getMask());
			writer.endNode();
			// The SitFile-valued deprecated path is written as path while the string path is
			// written as newPath; unmarshal maps these two names back the same way.
			if (v.getDeprecatedPath() != null) {
				writer.startNode("path");
				context.convertAnother(v.getDeprecatedPath());
				writer.endNode();
			}
			if (v.getPath() != null) {
				writer.startNode("newPath");
				context.convertAnother(v.getPath());
				writer.endNode();
			}
			if (v.getAsset() != null) {
				writer.startNode("asset");
				context.convertAnother(v.getAsset());
				writer.endNode();
			}
			if (v.getLinkTarget() != null) {
				writer.startNode("linkTarget");
				context.convertAnother(v.getLinkTarget());
				writer.endNode();
			}
			if (v.getVariable() != null) {
				writer.startNode("variable");
				context.convertAnother(v.getVariable());
				writer.endNode();
			}
			if (v.getPrincipalName() != null) {
				writer.startNode("principalName");
				context.convertAnother(v.getPrincipalName());
				writer.endNode();
			}
			if (v.getRenameTo() != null) {
				writer.startNode("renameTo");
				context.convertAnother(v.getRenameTo());
				writer.endNode();
			}
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			FileOperationTaskConfig v = new FileOperationTaskConfig();
			// Every child is entered with moveDown and left with moveUp whatever its name, so an
			// unrecognised element is skipped and the loop carries on.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				if ("action".equals(reader.getNodeName())) {
					Integer i = (Integer) context.convertAnother(v, Integer.class);
					v.setAction(i);
				} else if ("mask".equals(reader.getNodeName())) {
					Integer i = (Integer) context.convertAnother(v, Integer.class);
					v.setMask(i);

				} else if ("recursive".equals(reader.getNodeName())) {
					Boolean i = (Boolean) context.convertAnother(v, Boolean.class);
					v.setRecursive(i);

				} else if ("followlinks".equals(reader.getNodeName())) {
					Boolean i = (Boolean) context.convertAnother(v, Boolean.class);
					v.setFollowlinks(i);

				} else if ("ignoreAlreadyExists".equals(reader.getNodeName())) {
					Boolean i = (Boolean) context.convertAnother(v, Boolean.class);
					v.setIgnoreAlreadyExists(i);

				} else if ("fixPermissions".equals(reader.getNodeName())) {
					Boolean i = (Boolean) context.convertAnother(v, Boolean.class);
					v.setFixPermissions(i);

				} else if ("path".equals(reader.getNodeName())) {
					SitFile i = (SitFile) context.convertAnother(v, SitFile.class);
					v.setDeprecatedPath(i);
				} else if ("linkTarget".equals(reader.getNodeName())) {
					String i = (String) context.convertAnother(v, String.class);
					v.setLinkTarget(i);
				} else if ("asset".equals(reader.getNodeName())) {
					String i = (String) context.convertAnother(v, String.class);
					v.setAsset(i);
				} else if ("newPath".equals(reader.getNodeName())) {
					String i = (String) context.convertAnother(v, String.class);
					v.setPath(i);
				} else if ("principalName".equals(reader.getNodeName())) {
					String i = (String) context.convertAnother(v, String.class);
					v.setPrincipalName(i);
				} else if ("renameTo".equals(reader.getNodeName())) {
					String i = (String) context.convertAnother(v, String.class);
					v.setRenameTo(i);
				} else if ("variable".equals(reader.getNodeName())) {
					String i = (String) context.convertAnother(v, String.class);
					v.setVariable(i);
				} else if ("linkTarget".equals(reader.getNodeName())) {
					String i = (String) context.convertAnother(v, String.class);
					v.setLinkTarget(i);
				} else if ("targetFile".equals(reader.getNodeName())) {
					// Legacy form: a targetFile element was written for the store action.
					String i = (String) context.convertAnother(v, String.class);
					// The legacy element always sets action 0 and becomes a deprecated path.
					// Example: targetFile reports/a.txt becomes /reports/a.txt, is appended to the
					// fixed prefix below, and is wrapped in a SitFile in the asset area of the
					// factory's initial directory.
					v.setAction(0);
					if (!i.startsWith("/")) {
						i = "/" + i;
					}
					v.setDeprecatedPath(
							new SitFile(SituateFactory.getInstance().getInitialDirectory(), "asset", "//XonaServer" + i));
				}
				reader.moveUp();
			}
			return v;
		}

	}

	/**
	 * Rewrites bare date placeholders to the date-qualified form; for example ${NOW} becomes
	 * ${date.NOW} and ${TODAY+1} becomes ${date.TODAY+1}. Text already in the ${date. form
	 * contains none of the searched prefixes, so a second run changes nothing, and null is
	 * returned as null.
	 */
	private static String fixDateTime(String dt) {
		if (dt == null) {
			return null;
		}
		dt = dt.replace("${NOW", "${date.NOW");
		dt = dt.replace("${TODAY", "${date.TODAY");
		dt = dt.replace("${TOMORROW", "${date.TOMORROW");
		dt = dt.replace("${YESTERDAY", "${date.YESTERDAY");
		return dt;
	}

	/**
	 * Normalises the workflow first, then binds it to the queue and group. A workflow in the
	 * builtin queue (case-insensitive) is always typed -1; in any other queue a type of -1 is
	 * raised to 1 and other types are kept. queueName must not be null because equalsIgnoreCase is
	 * called on it.
	 */
	@Override
	public void fixWorkflow(Workflow w, String queueName, String groupName) {
		fixWorkflow(w);
		w.setQueueName(queueName);
		w.setGroup(groupName);
		if ((w.getType() == -1) && (!queueName.equalsIgnoreCase("builtin"))) {

			w.setType(1);
		} else if (queueName.equalsIgnoreCase("builtin")) {
			w.setType(-1);

		}
	}

	/**
	 * Context-free hyphen replacement, used for names that are not checked against this workflow's
	 * objects: the workflow's own name, called workflow and trigger names, and notify targets. A
	 * UUID-shaped name of 8-4-4-4-12 letters and digits keeps its hyphens. Any other name has
	 * every hyphen changed to an underscore, e.g. order-import becomes order_import, with no
	 * uniqueness check and no entry in the rename map.
	 */
	private static String fixHyphen(String x) {

		if (x.contains("-")) {

			if (x.matches("[a-zA-Z0-9]{8,8}\\-[a-zA-Z0-9]{4,4}\\-[a-zA-Z0-9]{4,4}\\-[a-zA-Z0-9]{4,4}\\-[a-zA-Z0-9]{12,12}")) {
				return x;
			}

			String candidate = x.replace('-', '_');

			log.info("   renaming object, old = " + x + ", new = " + candidate);
			return candidate;
		}

		return x;
	}

	/**
	 * Replaces hyphens with underscores, then makes the result unique among the workflow's edge,
	 * trigger and task names, skipping wfObj itself by identity. Example: a-b gives a_b; if a task
	 * is already called a_b, the next tries are a_b1, a_b2 and so on until no object matches. The
	 * chosen name is stored under the old name in nameReplace, so edges, groups, joins and wait
	 * conditions can be repointed later. A name without a hyphen comes back unchanged and is not
	 * recorded.
	 */
	private static String fixHyphen(String input, Object wfObj, Workflow w, HashMap<String, String> nameReplace) {
		if (!input.contains("-")) {
			return input;
		}

		int n = 0;
		String candidate = input.replace('-', '_');
		// Each pass scans all three lists in full and the loop ends at the first candidate no
		// other object uses. The numeric suffix is always appended to the base name, so digits
		// never pile up.
		for (;;) {
			boolean found = false;
			log.info("   testing candidate: " + candidate);
			if (w.getEdges() != null) {
				for (Workflow.EdgeRef e : w.getEdges()) {
					if (e == wfObj) {
						continue;
					}
					if (e.getEdgeName().equals(candidate)) {
						found = true;
						log.info("   edge was found");
					}
				}
			}
			if (w.getTriggers() != null) {
				for (Workflow.TriggerRef e : w.getTriggers()) {
					if (e == wfObj) {
						continue;
					}
					if (e.getTriggerName().equals(candidate)) {
						found = true;
						log.info("   trigger was found");
					}
				}
			}
			if (w.getTasks() != null) {
				for (Workflow.TaskRef e : w.getTasks()) {
					if (e == wfObj) {
						continue;
					}
					if (e.getTaskName().equals(candidate)) {
						found = true;
						log.info("   task was found");
					}
				}
			}
			if (!found) {
				break;
			}
			n++;
			candidate = input.replace('-', '_') + n;
		}

		log.info("   renaming object, old = " + input + ", new = " + candidate);
		nameReplace.put(input, candidate);
		return candidate;
	}

	/**
	 * Static and shared by all instances; it stays null until setCMDBUpgradeMap is called, and
	 * while it is null upgradeCmdb changes nothing.
	 */
	private static HashMap<String, String> cmdbUpgradeMap = null;

	/**
	 * Set a map of node IDs that require upgrading after import
	 * 
	 * @param map old node ID to new node ID
	 */
	public static void setCMDBUpgradeMap(HashMap<String, String> map) {
		cmdbUpgradeMap = map;
	}

	/**
	 * If method is a CMDB node, and the map exists, then do the conversion
	 * 
	 * @param tvm
	 * @return true if a CMDB entry was found
	 */
	public static boolean upgradeCmdb(TriggerVarMap tvm) {
		if ((cmdbUpgradeMap == null) || (tvm == null)) {
			return false;
		}

		// Only entries whose method is METHOD_CI are touched, and value2 is swapped only when the
		// map holds a replacement id. The result is true as soon as any CI entry exists, even if
		// none of its ids was in the map.
		boolean modified = false;
		for (TriggerVarMap.TriggerVarEntry e : tvm.getList()) {
			if (e.getMethod() == TriggerVarMap.METHOD_CI) {
				String id = e.getValue2();
				String xid = cmdbUpgradeMap.get(id);
				if (xid != null) {
					e.setValue2(xid);
				}
				modified = true;
			}
		}

		return modified;
	}

	public void fixWorkflow(Workflow w) {

		// Collects old-to-new names from the uniqueness-checking fixHyphen so that later passes
		// can repoint references; it stays empty when fix_hyphens is off, and those lookups then
		// change nothing.
		HashMap<String, String> nameReplace = new HashMap<String, String>();

		// Global variables get the CI remap on every call, whatever the hyphen flag says.
		upgradeCmdb(w.getGlobalVars());

		boolean fh = false;

		if (situateContainer != null) {
			SituateProperties situateProperties = (SituateProperties) situateContainer.getComponent(SituateProperties.class);
			if (situateProperties != null) {
				// Hyphen fixing is opt-in through the fix_hyphens property and stays false when
				// there is no container or no properties component.
				fh = situateProperties.getBooleanProperty("fix_hyphens", false);
			}
		}

		if (fh) {
			log.info("*** Fixing hyphens in workflow: " + w.getId() + ", name = " + w.getName());
		}

		if (fh) {
			w.setName(fixHyphen(w.getName()));
			log.info("   New name = " + w.getName());
		}

		// A missing time zone becomes the JVM's default zone id, so the stored value depends on
		// the server that loads the document.
		if (w.getTimeZone() == null) {
			w.setTimeZone(TimeZone.getDefault().getID());
		}

		if (w.getEditorType() == null) {
			w.setEditorType("x-workflow");
		}

		// following will ensure keep instances is set-up.

		if (w.getWorkflowDocumentVersion() <= 5) {
			// An options value of zero becomes 1 for documents of version 5 or below and 2 for
			// newer ones; any non-zero value is left as it is.
			if (w.getOptions() == 0) {
				w.setOptions(1);
			}
		} else {
			if (w.getOptions() == 0) {
				w.setOptions(2);
			}
		}

		if (w.getEdges() != null) {
			for (Workflow.EdgeRef e : w.getEdges()) {
				WorkflowConfigObject wc = e.getEdgeConfigObject();
				if (fh) {
					e.setEdgeName(fixHyphen(e.getEdgeName(), e, w, nameReplace));
				}
				// Expression edges from documents of version 5 or below are switched to the
				// template method.
				if ((wc != null) && (wc instanceof ExpressionEdgeConfig)) {
					ExpressionEdgeConfig ee = (ExpressionEdgeConfig) wc;
					if (w.getWorkflowDocumentVersion() <= 5) {
						ee.setMethod(TriggerVarMap.METHOD_TEMPLATE);
					}
				}
			}
		}

		// Task renaming happens only inside this version check, so with fix_hyphens on, tasks in
		// newer documents keep their names while edges and triggers are still renamed. Split tasks
		// from these documents are marked to use legacy behaviour.
		if (w.getWorkflowDocumentVersion() <= 5) {
			if (w.getTasks() != null) {
				for (Workflow.TaskRef t : w.getTasks()) {
					if (fh) {
						t.setTaskName(fixHyphen(t.getTaskName(), t, w, nameReplace));
					}

					WorkflowConfigObject wc = t.getTaskConfig();
					if ((wc != null) && (wc instanceof SplitConfig)) {
						SplitConfig fc = (SplitConfig) wc;
						fc.setUseLegacy(true);
					}
				}
			}
		}

		if (w.getTasks() != null) {
			for (Workflow.TaskRef t : w.getTasks()) {
				WorkflowConfigObject wc = t.getTaskConfig();
				if ((wc != null) && (wc instanceof WorkflowExecTaskConfig)) {
					WorkflowExecTaskConfig fc = (WorkflowExecTaskConfig) wc;
					if (fc.getParameters() != null) {
						// parameters left with method 0 are reset to method 1
						for (WorkflowExecTaskConfig.Parameter p : fc.getParameters()) {
							if (p.getMethod() == 0) {
								p.setMethod(TriggerVarMap.METHOD_TEMPLATE);
							}
						}
					}
				}
			}
		}

		if (w.getTriggers() != null) {
			for (Workflow.TriggerRef t : w.getTriggers()) {
				if (fh) {
					t.setTriggerName(fixHyphen(t.getTriggerName(), t, w, nameReplace));
				}
				WorkflowConfigObject wc = t.getTriggerConfig();

				if (wc != null) {
					// Each trigger that has a config gets the CI remap on its variable map,
					// whether or not hyphens are being fixed.
					upgradeCmdb(wc.getTriggerVarMap());
				}

				// File triggers have their directory, file pattern and each filter pattern moved
				// to the date-qualified placeholders; getFilters is iterated directly, so it must
				// return a non-null list.
				if ((wc != null) && (wc instanceof FileTriggerConfig)) {
					FileTriggerConfig fc = (FileTriggerConfig) wc;
					fc.setDirectoryName(fixDateTime(fc.getDirectoryName()));
					fc.setFileRegex(fixDateTime(fc.getFileRegex()));

					for (FileTriggerFilter flt : fc.getFilters()) {
						flt.setPattern(fixDateTime(flt.getPattern()));
					}
				}
				// A trigger stored without a config gets an empty one when its class name ends in
				// ManualTrigger or WorkflowTrigger; any other trigger without a config keeps none.
				if ((wc == null) && (t.getTriggerClassname().endsWith("ManualTrigger"))) {
					t.setTriggerConfig(new ManualTriggerConfig());
				}
				if ((wc == null) && (t.getTriggerClassname().endsWith("WorkflowTrigger"))) {
					t.setTriggerConfig(new WorkflowTriggerConfig());
				}
			}
		}

		// Edge variable maps are remapped only when fix_hyphens is on. The same pass rewrites the
		// from and to task names through nameReplace, so it must come after the edges, tasks and
		// triggers above have been renamed.
		if (fh && (w.getEdges() != null)) {
			for (Workflow.EdgeRef e : w.getEdges()) {
				WorkflowConfigObject wc = e.getEdgeConfigObject();

				if ((wc != null) && (wc instanceof BasicEdgeConfig)) {
					BasicEdgeConfig fc = (BasicEdgeConfig) wc;
					upgradeCmdb(fc.getTriggerVarMap());
				}

				if ((wc != null) && (wc instanceof ExpressionEdgeConfig)) {
					ExpressionEdgeConfig fc = (ExpressionEdgeConfig) wc;
					upgradeCmdb(fc.getTriggerVarMap());
				}

				if (e.getFromTask() != null) {
					if (nameReplace.containsKey(e.getFromTask())) {
						e.setFromTask(nameReplace.get(e.getFromTask()));
					}
				}

				if (e.getToTask() != null) {
					if (nameReplace.containsKey(e.getToTask())) {
						e.setToTask(nameReplace.get(e.getToTask()));
					}

				}
			}
		}

		// fix incorrect task references in wait and join.
		if (w.getTasks() != null) {
			// Runs after all renames, so containing groups, matching split names and wait
			// conditions resolve to the new names, and the join edge checks below use the updated
			// split name.
			for (Workflow.TaskRef t : w.getTasks()) {
				if (t.getContainingGroup() != null) {
					if (nameReplace.containsKey(t.getContainingGroup())) {
						t.setContainingGroup(nameReplace.get(t.getContainingGroup()));
					}
				}
				if ((t.getTaskConfig() != null) && (t.getTaskConfig() instanceof JoinConfig)) {
					JoinConfig jc = (JoinConfig) t.getTaskConfig();
					if (jc.getMatchingSplitTask() != null) {
						if (nameReplace.containsKey(jc.getMatchingSplitTask())) {
							jc.setMatchingSplitTask(nameReplace.get(jc.getMatchingSplitTask()));
						}
					}

					// join tasks must have no edges going in, so an edge from the join to its split is removed.
					String illegalEdge = WorkflowUtils.findEdgeBetween(w, t.getTaskName(), jc.getMatchingSplitTask());
					if (illegalEdge != null) {
						log.info("Removed illegal edge: " + illegalEdge);
						WorkflowUtils.removeEdge(w, illegalEdge);
					}

					// can't have edge going from the split to the join directly
					illegalEdge = WorkflowUtils.findEdgeBetween(w, jc.getMatchingSplitTask(), t.getTaskName());
					if (illegalEdge != null) {
						log.info("Removed illegal edge: " + illegalEdge);
						WorkflowUtils.removeEdge(w, illegalEdge);
					}

				}

				// Called workflow and trigger names belong to another workflow, so they go through
				// the context-free fixHyphen, the same function that renames a workflow's own
				// name, rather than the per-workflow uniqueness check.
				if (fh && (t.getTaskConfig() != null) && (t.getTaskConfig() instanceof WorkflowExecTaskConfig)) {
					WorkflowExecTaskConfig wc = (WorkflowExecTaskConfig) t.getTaskConfig();
					if (wc.getTriggerName() != null) {
						wc.setTriggerName(fixHyphen(wc.getTriggerName()));
					}
					if (wc.getWorkflowName() != null) {
						wc.setWorkflowName(fixHyphen(wc.getWorkflowName()));
					}
				}

				if ((t.getTaskConfig() != null) && (t.getTaskConfig() instanceof WaitTaskConfig)) {
					WaitTaskConfig wc = (WaitTaskConfig) t.getTaskConfig();
					for (WaitTaskConfig.Condition c : wc.getConditions()) {
						if (c.getTaskName() != null) {
							if (nameReplace.containsKey(c.getTaskName())) {
								c.setTaskName(nameReplace.get(c.getTaskName()));
							}
						}
					}
				}
			}
		}

		// Turns the comma-separated keywords string into tags and then clears it, so this runs
		// only for documents that still carry keywords. Example: env=prod,nightly,env=test with no
		// existing tags gives env=prod and nightly with a null value. The second env is dropped
		// because the first token with a key wins, and a key already among the existing tags is
		// never overwritten.
		if (w.getKeywords() != null) {
			ArrayList<Workflow.Tag> tags = new ArrayList<Workflow.Tag>();
			if (w.getTags() != null) {
				for (Workflow.Tag tt : w.getTags()) {
					tags.add(tt);
				}
			}
			StringTokenizer t = new StringTokenizer(w.getKeywords(), ",");
			while (t.hasMoreTokens()) {
				Workflow.Tag tag = null;
				String tk = t.nextToken();
				if (tk.contains("=")) {
					// The split is at the first '=', so a=b=c gives key a and value b=c, and a
					// token such as =x gives an empty key that the next step removes.
					int ix = tk.indexOf('=');
					String k = tk.substring(0, ix);
					if (!containsTag(tags, k)) {
						tag = new Workflow.Tag(k, tk.substring(ix + 1));
					}
				} else {
					if (!containsTag(tags, tk)) {
						tag = new Workflow.Tag(tk, null);
					}
				}
				if (tag != null) {
					tags.add(tag);
				}
			}
			w.setKeywords(null);
			w.setTags(tags.toArray(new Workflow.Tag[0]));
		}

		// Drop tags with a null or empty key.
		if (w.getTags() != null) {
			ArrayList<Workflow.Tag> tagList = new ArrayList<Workflow.Tag>();
			for (int i = 0; i < w.getTags().length; i++) {
				tagList.add(w.getTags()[i]);
			}
			Iterator<Workflow.Tag> i = tagList.iterator();
			while (i.hasNext()) {
				Workflow.Tag t = i.next();
				if ((t.getKey() == null) || t.getKey().isEmpty()) {
					i.remove();
				}
			}
			w.setTags(tagList.toArray(new Workflow.Tag[0]));
		}

		// Map the legacy builtin-notify reference to builtin_notify.
		if ((w.getNotifyWorkflow() != null) && (w.getNotifyWorkflow().equals("builtin-notify"))) {
			w.setNotifyWorkflow("builtin_notify");
			w.setNotifyWorkflowTrigger("notify");
		}

		// Notify references name another workflow, so they get the context-free rename; this runs
		// after the builtin-notify mapping, which has already removed that hyphen.
		if (fh) {
			if (w.getNotifyWorkflow() != null) {
				w.setNotifyWorkflow(fixHyphen(w.getNotifyWorkflow()));
			}

			if (w.getNotifyWorkflowTrigger() != null) {
				w.setNotifyWorkflowTrigger(fixHyphen(w.getNotifyWorkflowTrigger()));
			}
		}

	}

	/**
	 * Linear search by exact, case-sensitive key; key must be non-null, and tags with a null key
	 * never match.
	 */
	private boolean containsTag(ArrayList<Workflow.Tag> tags, String key) {
		for (Workflow.Tag t : tags) {
			if (key.equals(t.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Leaves the container null, which keeps fix_hyphens off.
	 */
	public WorkflowIoHelperImpl() {
		this(null);
	}

	/**
	 * Each construction calls init and so replaces the shared static XStream for all instances.
	 */
	public WorkflowIoHelperImpl(SituateContainer situateContainer) {
		this.situateContainer = situateContainer;
		init();
	}

	/**
	 * Builds a fresh XStream and assigns the static field only after security, aliases, mode and
	 * converter are set, so a reader of the volatile field never sees a half-configured instance.
	 */
	public static void init() {
		XStream xstream = new XStream();
		// Only XStream's default permitted types and types under com.dallara can be read. A document
		// naming any other class fails in fromXML.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.dallara.**" });
		xstream.alias("workflow", Workflow.class);
		xstream.alias("task", Workflow.TaskRef.class);
		xstream.alias("edge", Workflow.EdgeRef.class);
		xstream.alias("trigger", Workflow.TriggerRef.class);
		// This maps the element name com.dallara.situate.CalendarDate to the class in the calendar
		// package, for both reading and writing.
		xstream.alias("com.dallara.situate.CalendarDate", CalendarDate.class);
		xstream.setMode(1001);

		xstream.registerConverter(new FileOperationTaskConfigConverter());
		WorkflowIoHelperImpl.xstream = xstream;

	}

	@Override
	public XStream getWorkflowCompatibleXStream() {
		return xstream;
	}

	/**
	 * Any read or parse failure, including a document naming a class outside the permitted types,
	 * is wrapped in a WorkflowException carrying the file's absolute path. fixWorkflow runs
	 * outside the try, so its own exceptions pass through unwrapped.
	 */
	public Workflow load(File from) throws DirectoryException {
		Workflow w = null;
		try {
			if (xstream == null) {
				init();
			}
			FileReader r = new FileReader(from);
			try {
				w = (Workflow) xstream.fromXML(r);
			} finally {
				r.close();
			}
		} catch (Exception ex) {
			throw new WorkflowException("loadFromFile", new Attribute[] { new Attribute(from.getAbsolutePath()) }, ex);
		}
		fixWorkflow(w);

		return w;
	}

	@Override
	public Workflow load(InputStream from) throws DirectoryException {
		Workflow w = null;
		try {
			if (xstream == null) {
				init();
			}
			w = (Workflow) xstream.fromXML(from);
		} catch (Exception ex) {
			// No path is known for a stream, so the error is reported under the placeholder name
			// <stream>.
			throw new WorkflowException("loadFromFile", new Attribute[] { new Attribute("<stream>") }, ex);
		}
		fixWorkflow(w);

		return w;
	}

	@Override
	public WorkflowInstance loadInstance(InputStream from) throws DirectoryException {
		WorkflowInstance w = null;
		try {
			if (xstream == null) {
				init();
			}
			w = (WorkflowInstance) xstream.fromXML(from);
		} catch (Exception ex) {
			throw new WorkflowException("loadFromFile", new Attribute[] { new Attribute("<stream>") }, ex);
		}
		// Only the instance's embedded workflow is normalised; the instance object itself is
		// returned as parsed.
		fixWorkflow(w.getWorkflow());

		return w;
	}

	/**
	 * Closes the reader after a successful parse. This is the path that workflowFromString and
	 * loadWorkflow(Reader) take.
	 */
	private Workflow load(Reader r) throws DirectoryException {
		Workflow w = null;
		try {
			if (xstream == null) {
				init();
			}
			w = (Workflow) xstream.fromXML(r);
			r.close();
		} catch (Exception ex) {
			throw new WorkflowException("loadFromFile", new Attribute[] { new Attribute("<stream>") }, ex);
		}
		fixWorkflow(w);

		return w;
	}

	/**
	 * Reads through a SitInputStream using InputStreamReader's default charset; the finally block
	 * closes the reader and with it the underlying stream.
	 */
	public Workflow load(SitFile from) throws DirectoryException {
		Workflow w = null;
		try {
			InputStreamReader r = new InputStreamReader(new SitInputStream(from));
			if (xstream == null) {
				init();
			}
			try {
				w = (Workflow) xstream.fromXML(r);
			} finally {
				r.close();
			}
		} catch (Exception ex) {
			throw new WorkflowException("loadFromFile", new Attribute[] { new Attribute("<stream>") }, ex);
		}
		fixWorkflow(w);

		return w;
	}

	/**
	 * A workflow whose options have bit 0x10 set is never written. The check comes before the
	 * FileWriter is created, so no file is created or truncated.
	 */
	public static void store(Workflow w, File to) throws java.io.IOException {
		if ((w.getOptions() & 0x10) != 0) {
			return;
		}
		FileWriter fw = new FileWriter(to);
		if (xstream == null) {
			init();
		}
		try {
			xstream.toXML(w, fw);
		} finally {
			fw.close();
		}
	}

	/**
	 * Applies the same 0x10 skip rule; the writer passed in is closed afterwards, so the caller
	 * cannot keep writing to it.
	 */
	public static void store(Workflow w, Writer writer) throws java.io.IOException {
		if ((w.getOptions() & 0x10) != 0) {
			return;
		}
		if (xstream == null) {
			init();
		}
		xstream.toXML(w, writer);
		writer.close();
	}

	/**
	 * Writes through a SitOutputStream with the same 0x10 skip rule, and turns a
	 * DirectoryException into an IOException.
	 */
	public static void store(Workflow w, SitFile f) throws java.io.IOException {
		if ((w.getOptions() & 0x10) != 0) {
			return;
		}
		try {
			OutputStreamWriter os = new OutputStreamWriter(new SitOutputStream(f, 1));
			if (xstream == null) {
				init();
			}
			xstream.toXML(w, os);
			os.close();
		} catch (com.dallara.situate.DirectoryException ex) {
			throw new java.io.IOException("Unexpected exception writing workflow", ex);
		}
	}

	/**
	 * Used for the unconfirmed directory; unlike the public loaders it lets IOException and parse
	 * errors propagate unwrapped, and the caller logs them per file.
	 */
	private WorkflowInstance loadInstance(File from) throws IOException {
		FileReader r = new FileReader(from);
		WorkflowInstance wi;
		try {
			wi = (WorkflowInstance) xstream.fromXML(r);

			fixWorkflow(wi.getWorkflow());
		} finally {
			r.close();
		}
		return wi;
	}

	/**
	 * Writes the instance with no options check, unlike store.
	 */
	private void storeInstance(WorkflowInstance w, File to) throws java.io.IOException {
		FileWriter fw = new FileWriter(to);
		try {
			xstream.toXML(w, fw);
		} finally {
			fw.close();
		}
	}

	@Override
	public Workflow workflowFromString(String s) throws com.dallara.situate.DirectoryException {
		StringReader r = new StringReader(s);
		Workflow w = load(r);
		fixWorkflow(w);
		return w;
	}

	/**
	 * An IOException is dropped, so the result is whatever had been written before it. A workflow
	 * with option bit 0x10 yields an empty string because store writes nothing.
	 */
	@Override
	public String workflowToString(Workflow w) {
		StringWriter ww = new StringWriter();
		try {
			store(w, ww);
		} catch (IOException e) {
		}
		return ww.toString();
	}

	/**
	 * Resolves the base directory for a queue; callers append the submitted, approved or
	 * unconfirmed subdirectory.
	 */
	private String getDefaultQueuePath(String queueName) {

		// if a queue is registered for this queue name, use its path
		// we are looking like: <queuepath>/approved and <queuepath>/unconfirmed and <queuepath>/submitted
		Queue qe = WorkflowQueueList.getQueue(queueName);
		if (qe != null) {
			return qe.getQueuePath();
		}

		// otherwise fall back to the default workflow location under the module install path.
		ModuleClassLoader mcl = (ModuleClassLoader) getClass().getClassLoader();
		return mcl.getInstallPath() + File.separator + "data" + File.separator + "workflows";
	}

	@Override
	public ArrayList<Workflow> loadSubmittedWorkflows(String queueName) {
		String qbp = getDefaultQueuePath(queueName);
		File f = new File(qbp + File.separator + "submitted");
		// The directory is created on first use, so a queue with no files yields an empty list
		// rather than an error.
		if (!f.exists()) {
			f.mkdirs();
		}

		// Only .xml files are read; the .new and .old files left by the save methods are skipped.
		File[] fl = f.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});

		ArrayList<Workflow> al = new ArrayList<Workflow>();
		// listFiles returns null on an I/O error, which this condition treats as no files; a file
		// that fails to load is logged and skipped so the rest still load.
		for (int i = 0; (fl != null) && (i < fl.length); i++) {
			try {
				Workflow w = load(fl[i]);
				// The queue name comes from the caller and replaces whatever the file stored.
				w.setQueueName(queueName);
				al.add(w);
			} catch (Exception ex) {
				log.error("Unable to load file: " + fl[i], ex);
			}
		}
		return al;
	}

	@Override
	public ArrayList<Workflow> loadApprovedWorkflows(String queueName) {
		// Same directory handling as loadSubmittedWorkflows, on the approved subdirectory.
		String qbp = getDefaultQueuePath(queueName);
		File f = new File(qbp + File.separator + "approved");
		if (!f.exists()) {
			f.mkdirs();
		}

		File[] fl = f.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});

		ArrayList<Workflow> al = new ArrayList<Workflow>();
		for (int i = 0; (fl != null) && (i < fl.length); i++) {
			try {
				Workflow w = load(fl[i]);
				w.setQueueName(queueName);
				al.add(w);
			} catch (Exception ex) {
				log.error("Unable to load file: " + fl[i], ex);
			}
		}
		return al;
	}

	@Override
	public ArrayList<WorkflowInstance> loadUnconfirmedWorkflows(String queueName) {
		// Same pattern for the unconfirmed subdirectory, but each file holds a WorkflowInstance
		// and the queue name is set on its embedded workflow.
		String qbp = getDefaultQueuePath(queueName);
		File f = new File(qbp + File.separator + "unconfirmed");
		if (!f.exists()) {
			f.mkdirs();
		}

		File[] fl = f.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});

		ArrayList<WorkflowInstance> al = new ArrayList<WorkflowInstance>();
		for (int i = 0; (fl != null) && (i < fl.length); i++) {
			try {
				WorkflowInstance w = loadInstance(fl[i]);
				w.getWorkflow().setQueueName(queueName);
				al.add(w);
			} catch (Exception ex) {
				log.error("Unable to load file: " + fl[i], ex);
			}
		}
		return al;
	}

	@Override
	public void saveUnconfirmed(WorkflowInstance wi) {
		String base = getDefaultQueuePath(wi.getWorkflow().getQueueName());
		base = base + File.separator + "unconfirmed" + File.separator + wi.getId();

		// Write-then-swap: new content goes to .new, the old .old is deleted, the current .xml
		// becomes .old and .new becomes .xml. For id 42 that is 42.new written, 42.old deleted,
		// 42.xml renamed to 42.old and 42.new renamed to 42.xml. If writing throws, .xml is left
		// untouched and the error is only logged.
		File f1 = new File(base + ".xml");
		File f2 = new File(base + ".new");
		File f3 = new File(base + ".old");
		try {
			// Locks the embedded workflow, the same monitor removeUnconfirmed uses, so a save and
			// a removal of the same instance do not interleave.
			synchronized (wi.getWorkflow()) {
				storeInstance(wi, f2);
				f3.delete();
				f1.renameTo(f3);
				f2.renameTo(f1);
			}
		} catch (java.io.IOException ex) {
			log.error("Failed to save unconfirmed job, " + ex.getMessage());
		}

	}

	@Override
	public void saveApproved(Workflow w) {
		String base = getDefaultQueuePath(w.getQueueName());
		base = base + File.separator + "approved" + File.separator + w.getId();

		File f1 = new File(base + ".xml");
		File f2 = new File(base + ".new");
		File f3 = new File(base + ".old");
		try {
			synchronized (w) {
				// store writes nothing when option bit 0x10 is set, so this returns before the
				// renames and the existing .xml is kept as it is.
				store(w, f2);
				if ((w.getOptions() & 0x10) != 0) {
					return;
				}
				f3.delete();
				f1.renameTo(f3);
				f2.renameTo(f1);
			}
		} catch (java.io.IOException ex) {
			log.error("Failed to save unconfirmed job, " + ex.getMessage());
		}

	}

	@Override
	public void save(Workflow w, OutputStream fos) {
		xstream.toXML(w, fos);
	}

	@Override
	public void save(WorkflowInstance w, OutputStream fos) {
		xstream.toXML(w, fos);
	}

	@Override
	public void saveSubmitted(Workflow w) {
		// Same write-then-swap and 0x10 skip as saveApproved, in the submitted directory.
		String base = getDefaultQueuePath(w.getQueueName());
		base = base + File.separator + "submitted" + File.separator + w.getId();

		File f1 = new File(base + ".xml");
		File f2 = new File(base + ".new");
		File f3 = new File(base + ".old");
		try {
			synchronized (w) {
				store(w, f2);
				if ((w.getOptions() & 0x10) != 0) {
					return;
				}
				f3.delete();
				f1.renameTo(f3);
				f2.renameTo(f1);
			}
		} catch (java.io.IOException ex) {
			log.error("Failed to save unconfirmed job, " + ex.getMessage());
		}

	}

	@Override
	public void removeSubmitted(Workflow w) {
		// Deletes the .xml file and its .old backup under the workflow's monitor; a .new file is
		// not touched.
		String base = getDefaultQueuePath(w.getQueueName());
		base = base + File.separator + "submitted" + File.separator + w.getId();

		synchronized (w) {
			File f = new File(base + ".xml");
			f.delete();
			f = new File(base + ".old");
			f.delete();
		}
	}

	@Override
	public void removeUnconfirmed(WorkflowInstance wi) {
		// Same deletion for an unconfirmed instance, locking its embedded workflow as
		// saveUnconfirmed does.
		String base = getDefaultQueuePath(wi.getWorkflow().getQueueName());
		base = base + File.separator + "unconfirmed" + File.separator + wi.getId();

		synchronized (wi.getWorkflow()) {
			File f = new File(base + ".xml");
			f.delete();
			f = new File(base + ".old");
			f.delete();
		}
	}

	@Override
	public void removeApproved(Workflow w) {
		// Same deletion in the approved directory.
		String base = getDefaultQueuePath(w.getQueueName());
		base = base + File.separator + "approved" + File.separator + w.getId();

		synchronized (w) {
			File f = new File(base + ".xml");
			f.delete();
			f = new File(base + ".old");
			f.delete();
		}
	}

	@Override
	public Workflow loadWorkflow(File file) throws DirectoryException {
		return load(file);
	}

	@Override
	public Workflow loadWorkflow(Reader r) throws DirectoryException {
		return load(r);
	}

}
