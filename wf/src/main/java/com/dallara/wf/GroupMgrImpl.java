/*
 * Keeps the workflow groups of each queue in memory, one GroupData per queue name, and persists
 * each queue's list as XStream XML in a groups.xml file under the queue's directory. Groups form a
 * tree through parent ids, with id "1" as the queue's top group and id "2" as a lost-and-found
 * group under it. GroupMgr callers work by queue name, while the directory service reaches groups
 * through resolve, search, getAcl, getAttributes and execute, using object ids of the form
 * "queueName/groupId". setWorkflowMgr has to run before addQueue, because building a GroupData
 * reads the domain and CMDB from the workflow manager, and a queue must be added before its groups
 * can be found. Every change rewrites the queue's whole list; update, delete and setAcl through
 * execute also notify the change helper, write an audit entry and broadcast a WGROUPCHANGE event.
 */
package com.dallara.wf;

import com.thoughtworks.xstream.XStream;
import com.dallara.situate.Acl;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.DirectorySPI;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SitEvent;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.situate.grouping.exceptions.GroupException;
import com.dallara.situate.ha.CriticalFile;
import com.dallara.situate.ha.CriticalFileInputStream;
import com.dallara.situate.ha.CriticalFileOutputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.io.WorkflowIoHelperImpl;
import com.dallara.wf.model.Group;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class GroupMgrImpl implements GroupMgr, DirectorySPI {
    /**
     * Group lists keyed by queue name. Only addQueue fills this map, so a lookup for a queue that
     * was never added returns null.
     */
    private final HashMap<String, GroupData> groupData = new HashMap<String, GroupData>();
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Reports directory adds, modifies and deletes for the "workflowGroup" domain; it is obtained
     * once in the constructor.
     */
    private final DirectoryChangeHelper changeHelper;
    /**
     * Domain id returned when this object is federated; every DirectoryObject built by resolve
     * carries it.
     */
    private final String domainId;
    /**
     * ACL template for a queue's top group. Each "XXXXX" is replaced with the workflow manager's
     * domain before the Acl is built. Going by its text, the owner principals get Read, Write and
     * Execute, and everyone gets Read and Execute.
     */
    public final static String DEFAULT_ACL = "s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,"
            + "groupowner@BUILTIN/g,Read,Write,Execute`A,owner@BUILTIN,Read,Write,Execute`A,everyone@BUILTIN,Read,Execute";
    /**
     * ACL template for the lost-and-found group, with the same principals as DEFAULT_ACL and the
     * same "XXXXX" replacement, but with Read as the only right for each.
     */
    public final static String LNF_ACL = "s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,"
            + "groupowner@BUILTIN/g,Read`A,owner@BUILTIN,Read`A,everyone@BUILTIN,Read";
    /**
     * Set by setWorkflowMgr. GroupData's constructor, getLostGroup and execute read the domain,
     * CMDB and audit logger through it.
     */
    private WorkflowMgr wfm;

    @Override
    public void setWorkflowMgr(WorkflowMgrImpl aThis) {
        wfm = aThis;
    }
    /**
     * Reads the queue's groups.xml and returns its group list. The result is never null: a missing
     * file, a read that keeps failing, or any other error gives an empty list.
     */
    protected ArrayList<Group> load(Queue queue) {        
        ArrayList<Group> groups = null;
        try {
            XStream xstream = new XStream();
            // XStream reads only the types that match this package wildcard, so the stored Group
            // list and its contents have to live under that package tree.
            xstream.allowTypesByWildcard(new String[] { "com.dallara.**" });
            
            // The cast requires this class to be loaded by a ModuleClassLoader; a
            // ClassCastException falls into the generic catch below, which leaves the list empty.
            String installPath = ((ModuleClassLoader)this.getClass().getClassLoader()).getInstallPath();
            
            // The queue path has to begin with the install path. With install path "/opt/s" and
            // queue path "/opt/s/queues/Q", relPath becomes "/queues/Q" and then "queues/Q" once
            // the leading slash is stripped.
            String relPath = queue.getQueuePath().substring(installPath.length());
            // if rel path starts with a slash, remove it
            if (relPath.charAt(0) == '/')
                relPath = relPath.substring(1);
            
            // The file is addressed relative to the install path, with octal permissions 0664.
            CriticalFile groupsFile = new CriticalFile(relPath + File.separator + "groups.xml", 0664 , 5);
            CriticalFileInputStream input = new CriticalFileInputStream(installPath + File.separator + groupsFile.getRelativePath());
            
            // Parsing is retried on the same stream until a list comes back or canRetry reports no
            // more tries. Each failure is logged at info level and is not rethrown.
            while (groups == null && input.canRetry()) {
                try {
                	groups = (ArrayList<Group>) xstream.fromXML(input);
                }
                catch (Exception ex) {
                    log.info(
                        "Unable to load groups for queue, " + queue.getQueueName() + ", will retry", ex);
                }
            }
            input.close();

            // load and upgrade cmdb access for old var maps
            if (groups == null)
                groups = new ArrayList<Group>();
            else {             
            	// Upgrades the CMDB access in each loaded group's variable map before the groups
            	// are used.
            	for (Group g : groups)
            		WorkflowIoHelperImpl.upgradeCmdb(g.getVarMap());
            }
        }
        catch (FileNotFoundException ex) {
            log.info("No groups for this queue were found.  Will create new list");
        } catch (Exception ex) {
            log.info("Unexpected error loading groups for this queue", ex);
        }
        // Covers the exception paths, where groups is still null.
        if (groups == null)
            groups = new ArrayList<Group>();
        return groups;
    }    
    
    /**
     * Returns the id of the lost and found group of the queue, creating the group when it does not exist yet.
     * @param queueName
     * @return the id of the lost and found group.
     */
    @Override
	public String getLostGroup(String queueName)  {
		// The lost-and-found group always has id "2", so its existence is checked by that id in
		// the queue's list.
		Group g = findGroup(queueName, "2");
		if (g == null) {
	        // The queue has to be registered through addQueue; the new group is added to its list
	        // and saved at once.
	        GroupData gd = groupData.get(queueName);
			
	         g = new Group();
	         // The new group sits directly under the top group "1" and takes the read-only
	         // LNF_ACL.
	         String x = LNF_ACL.replace("XXXXX", wfm.getDomain());
	         g.setAcl(new Acl(x));
	         g.setId("2");
	         g.setParentId("1");
	         String name = "lost_n_found";
	         g.setName(name);
	         g.setDescription("Workflows that could not be loaded because they contain errors");
	         g.setVarMap(new TriggerVarMap());
	         gd.groups.add(g);
	         gd.store();
		}
		return g.getId();
	}

    /**
     * Holds the group list of one queue and saves it to that queue's groups.xml. The constructor
     * loads the list and makes sure a top group with id "1" exists.
     */
    public class GroupData {
        private final Queue queue;
        private final ArrayList<Group> groups;

        public GroupData(Queue queue) {
            this.queue = queue;
            groups = load(queue);
            // Stays true until a group with id "1" turns up. An existing top group is renamed to
            // the queue name here, so renaming the queue carries over to its top group.
            boolean needUpgrade = true;
        	// If we do not have a top level group which maps to this queue, add one
        	for (Group g: groups)
        		if (g.getId().equals("1")) {
        			needUpgrade = false;
        			g.setName(queue.getQueueName());
        			g.setDescription("Workflow Queue");
        		}
        	
            // Adds a top group with no parent and the DEFAULT_ACL. Every other group whose parent
            // is null or empty is then moved under "1", so all groups belong to one tree rooted at
            // the top group.
            if (needUpgrade) {
            	Group newTop = new Group();
                String x = DEFAULT_ACL.replace("XXXXX", wfm.getDomain());
            	newTop.setAcl(new Acl(x));
            	newTop.setId("1");
            	newTop.setName(queue.getQueueName());
            	newTop.setParentId(null);
            	newTop.setDescription("Workflow Queue");
            	newTop.setVarMap(new TriggerVarMap());
            	groups.add(newTop);
                
                // if not a new top group, set parent to the new group
                for (Group g : groups) {
                	if (g.getParentId() == null || g.getParentId().isEmpty()) {
                		if (!g.getId().equals("1"))
                			g.setParentId("1");
                	}
                }                
            }
            // store when the CMDB has an upgrade map or a top group was added
            if ((wfm.getCMDB() != null && wfm.getCMDB().getUpgradeMap() != null) ||
            			needUpgrade)
            		store();
        }

        /**
         * Writes the whole list, replacing the file. Errors are logged and not thrown, so callers
         * such as addGroup and removeGroup return normally even when the save failed.
         */
        private void store() {
            XStream xs = new XStream();
            String path = queue.getQueuePath() + File.separator + "groups.xml";
            
            Path p = Paths.get(path);
            // When groups.xml is a symbolic link, the link target is resolved against the link's
            // directory and written with a plain FileOutputStream. Otherwise the file is written
            // through CriticalFileOutputStream.
            if (Files.isSymbolicLink(p)) {
                try {
                    p = p.resolveSibling(Files.readSymbolicLink(p));
                    
                    FileOutputStream fos = new FileOutputStream(p.toFile());
                    Writer fw = new OutputStreamWriter(fos);
                    xs.toXML(groups, fw);
                    fos.close();
                }
                catch (IOException ex) {
                    log.error("Unable to save groups for this queue, " + queue.getQueueName(), ex);
                }
            }
            else {
                try (CriticalFileOutputStream os = new CriticalFileOutputStream(queue.getQueuePath() + File.separator + "groups.xml", 5)) {
                    Writer fw = new OutputStreamWriter(os);
                    xs.toXML(groups, fw);
                }
                catch (Exception ex) {
                    log.error("Unable to save groups for this queue, " + queue.getQueueName(), ex);
                }
            }
        }

        /**
         * Returns the live list, not a copy, so changes made through it are not saved until store
         * runs.
         */
        public ArrayList<Group> getGroups() {
            return groups;
        }

        /**
         * Appends without checking the id or the name; duplicate names are checked by execute's
         * "create" branch.
         */
        public void addGroup(Group group)  throws DirectoryException{
            groups.add(group);
            store();            
        }

        public void modifyGroup(Group group) throws DirectoryException {
            if (group != null)
                modifyGroup(group.getId(), group);

        }
     
        /**
         * Copies only the description, name, variable map and tags onto the first stored group
         * whose id matches. The stored ACL, id and parent stay as they are, and nothing is saved
         * when no id matches.
         */
        public void modifyGroup(String id, Group group)  throws DirectoryException {
        	Iterator<Group> i = groups.iterator();
        	while(i.hasNext()) {
        		Group g = i.next();
        		 if (g.getId().equals(id)) {
        			 g.setDescription(group.getDescription());
        		     g.setName(group.getName());
	        		 g.setVarMap(group.getVarMap());
	        		 g.setTags(group.getTags());
	        		 store();
	        		 break;
        		 }
        	 }
        }        

        /**
         * Removes every group with the given id and saves even when none matched.
         */
        public void removeGroup(String id)  throws DirectoryException {
        	Iterator<Group> i = groups.iterator();
        	while(i.hasNext()) {
        		Group g = i.next();
        		if (g.getId().equals(id))
        			i.remove();
        	}
            store();

        }

        public Queue getQueue() {
            return queue;
        }
		/**
		 * Compares against every group of the queue, whatever its parent, and skips null entries.
		 */
		public boolean isGroupNameExist(String name) {
			boolean exists = false;
			for (Group g: groups) {
	        	if (g != null && g.getName().equals(name))
					return true;
	        }
	        return exists;
		}
    }

    /**
     * Registers this object with the initial directory as the handler for "workflowGroup", then
     * fetches the change helper for the domain it receives.
     */
    public GroupMgrImpl() {
        log.info("    Starting Workflow Group Manager");
        domainId = SituateFactory.getInstance().getInitialDirectory().federate(this, "workflowGroup", true);
        changeHelper = SituateFactory.getInstance().getInitialDirectory().getChangeHelper(domainId);

    }

    /**
     * Returns a new array, so callers cannot change the stored list through it. The queue must
     * have been added.
     */
    @Override
    public Group[] getGroups(String queueName) {
        GroupData g = groupData.get(queueName);
        return g.getGroups().toArray(new Group[0]);
    }

    @Override
    public Group findGroup(String queueName, String group) {
    	if (queueName == null || group == null)
    		return null;
        GroupData gd = groupData.get(queueName);
        if (gd == null)
        	return null;
        for (Group g : gd.getGroups()) {
            if (g.getId().equals(group))
                return g;
        }

        return null;
    }

    @Override
    public void addGroup(String queueName, Group group)  throws DirectoryException {
        GroupData g = groupData.get(queueName);
        g.addGroup(group);
    }

    @Override
    public void modifyGroup(String queueName, Group group)  throws DirectoryException {
        GroupData g = groupData.get(queueName);
        g.modifyGroup(group);
        // The event is broadcast with the given group's id, whether or not modifyGroup found a
        // stored group to change.
        SitEvent e = new SitEvent("", null, "WGROUPCHANGE", null, group.getId(), null, null, null);
        SitEventHelper.broadcastEvent(e);
  
    }

    @Override
    public void removeGroup(String queueName, String id)
    		throws DirectoryException{
        GroupData g = groupData.get(queueName);
        g.removeGroup(id);
    }

    /**
     * Recurses to the root before handling g, so tags are passed to overloadTags from the root
     * down. For group "5" under "3" under "1", the tags of "1", then "3", then "5" are applied.
     * The parent chain must not loop, or the recursion never ends.
     */
    private void buildTags(List<Workflow.Tag> list, String queueName, Group g) {
        if (g.getParentId() != null) {
            Group gp = findGroup(queueName, g.getParentId());
            if (gp != null)
                buildTags(list, queueName, gp);
        }

        WorkflowUtils.overloadTags(list, g.getTags());
    }

    @Override
    public List<Workflow.Tag> buildTags(String queueName, String groupId) {
        // An unknown queue or group gives an empty list.
        ArrayList<Workflow.Tag> l = new ArrayList<Workflow.Tag>();

        Group g = findGroup(queueName, groupId);

        if (g == null)
            return l;

        buildTags(l, queueName, g);
        return l;
    }

    /**
     * Return a List<String> with the list of group id's starting with the group starting group id and going up
     */
    @Override
    public List<String> getGroupStack(String queue, String group) {
        // For group "5" with parent "3", whose parent is the top group "1", the result is ["5",
        // "3", "1"]. The loop ends when findGroup returns null for the top group's null parent or
        // for a missing parent.
        ArrayList<String> a = new ArrayList<String>();
        Group gp = findGroup(queue, group);
        if (gp != null)
            a.add(gp.getId());
        while (gp != null) {
            gp = findGroup(queue, gp.getParentId());
            if (gp != null)
                a.add(gp.getId());
        }
        return a;
    }

    @Override
    public void addQueue(Queue queue) {
        log.info("        Queue '" + queue.getQueueName() + "' added to group manager");
        // Adding a queue name again replaces its GroupData and reloads it from the file.
        groupData.put(queue.getQueueName(), new GroupData(queue));
    }

    // ------------------------------------------------------------------------------
    // DirectorySPI implementation

    public DirectoryObject resolve(Principal caller, DirectoryObject from, DirNameEntry name) throws DirectoryException {
        // Both attributes are needed to build the "queue/id" object id. Without them the object id
        // is null, which execute accepts only for "create".
        String id = name.getStringAttribute("id");
        String qn = name.getStringAttribute("queue");
        if (id != null && qn != null)
            return new DirectoryObject(domainId, qn + "/" + id);
        else
            return new DirectoryObject(domainId, null);
    }

    public void search(Principal caller, SearchHelper helper, DirectoryObject from, DirNameEntry pattern, DirectoryEnumeration results)
            throws DirectoryException {
        // With a queue attribute only that queue is listed; without one every queue is. Apart from
        // the queue, the pattern does not narrow the results here.
        String q = pattern.getStringAttribute("queue");
        if (q != null) {
            GroupData d = groupData.get(q);
            if (d != null)
                doSearch(q, d, caller, helper, from, pattern, results);
        }
        else {
            for (Map.Entry<String, GroupData> g : groupData.entrySet())
                doSearch(q, g.getValue(), caller, helper, from, pattern, results);
        }
    }

    private void doSearch(String queue, GroupData d, Principal caller, SearchHelper helper, DirectoryObject from, DirNameEntry pattern,
            DirectoryEnumeration results) throws DirectoryException {

        for (Group g : d.getGroups()) {
            // Each group is appended under a name such as workflowGroup:queue="Master",id="5",
            // using the queue name held by the GroupData, together with its attributes and ACL.
            DirNameEntry dn = DirNameEntry.createFromString("workflowGroup:queue=\"" + d.getQueue().getQueueName() + "\",id=\""
                    + g.getId() + "\"");
            Attributes a = buildAttributes(g);
            results.append(dn, a, g.getAcl());
        }

    }

    /**
     * Exposes only the parent id, name and description of a group; tags, variable map and ACL are
     * not among the attributes.
     */
    private Attributes buildAttributes(Group g) {
        Attributes a = new Attributes();
        a.setAttribute("parentId", g.getParentId());
        a.setAttribute("name", g.getName());
        a.setAttribute("description", g.getDescription());

        StringBuilder sb = new StringBuilder();
        return a;
    }

    public Acl getAcl(Principal caller, DirectoryObject object) throws DirectoryException {
        // The object id is split on "/": "Master/5" gives queue "Master" and group "5". A
        // NotFoundException follows when nothing matches.
        String[] idx = ((String) object.getObjectId()).split("/");
        String qn = idx[0];
        String id = idx[1];
        for (Map.Entry<String, GroupData> g : groupData.entrySet()) {
            GroupData d = g.getValue();
            if (d.getQueue().getQueueName().equals(qn)) {
                for (Group g2 : d.getGroups()) {
                    if (g2.getId().equals(id))
                        return g2.getAcl();
                }
            }
        }
        throw new NotFoundException();
    }

    public Attributes getAttributes(Principal caller, DirectoryObject object) throws DirectoryException {
        // Uses the same "queue/id" split and lookup as getAcl, but returns the attributes instead
        // of the ACL.
        String[] idx = ((String) object.getObjectId()).split("/");
        String qn = idx[0];
        String id = idx[1];
        for (Map.Entry<String, GroupData> g : groupData.entrySet()) {
            GroupData d = g.getValue();
            if (d.getQueue().getQueueName().equals(qn)) {
                for (Group g2 : d.getGroups()) {
                    if (g2.getId().equals(id))
                        return buildAttributes(g2);
                }
            }
        }
        throw new NotFoundException();
    }

    /**
     * A null object id means a request to create a group. Any other id is first matched to an
     * existing group, and the named operation is then run on it. Unmatched operations fall through
     * to NotImplementedException.
     */
    public Object execute(Principal caller, DirectoryObject object, String operation, Object[] args) throws DirectoryException {
        if (object.getObjectId() == null) {
            if (operation.equals("create")) {
                String queueName = (String) args[0];
                Group newGroup = (Group) args[1];
                if(queueName == null || queueName.isEmpty()){
                	// A null or empty queue name is treated as "Master".
                	queueName = "Master";
                }
                GroupData gd = groupData.get(queueName);
                if (gd == null)
                    throw new NotFoundException("noQueue", null);
                // Any ACL on the incoming group is replaced by the default ACL for the caller.
                newGroup.setAcl(Acl.makeDefaultAcl(caller));
                if (newGroup.getId() == null)
                    newGroup.setId(SituateFactory.getInstance().makeGUID());
                // The name check runs after the id is set, so an invalid name is rejected only
                // after a GUID may have been assigned.
                if (newGroup.getName() == null || newGroup.getName().length() == 0) {
                    log.info("Unable to create workflow group, invalid name.");
                	throw new GroupException("invalidName");
                }
                    
                // default the parent id of the group to the top group of the queue
                if (newGroup.getParentId() == null || newGroup.getParentId().isEmpty())
                	newGroup.setParentId("1");
                
                log.info("Group: create: queue = " + queueName
                    + ", newGroup: " + newGroup.getId() + ", parent = " + newGroup.getParentId());
                
                // check to make sure the group name does not already exist under the same parent
                for (Map.Entry<String, GroupData> g : groupData.entrySet()) {
                    GroupData d = g.getValue();
                    if (d != gd)
                        continue;
                    for (Group g2 : d.getGroups()) {
                        if (g2.getName().equals(newGroup.getName()) && 
                 		    (((g2.getParentId() == null) && (newGroup.getParentId() == null)) 
                 		     || (g2.getParentId() != null && g2.getParentId().equals(newGroup.getParentId())))) {
                            log.info("Unable to create workflow group, name already exists.");
                        	throw new GroupException("nameAlreadyExists");
                        }
                    }
                }               
                	
                if (newGroup.getParentId() != null && "".equals(newGroup.getParentId())) {
                    // if caller hasn't set parentId, attempt to find one
                    for (Map.Entry<String, GroupData> g : groupData.entrySet()) {
                        GroupData d = g.getValue();
                        if (d.queue != null && d.queue.getQueueName().equals(queueName)) {
                            for (Group g2 : d.getGroups()) {
                                if (g2.getParentId() == null) {
                                	newGroup.setParentId(g2.getId());
                                	break;
                                }
                            }
                            break;
                        }
                    }
                }
                
                // only allow top level groups to be created if we are an administrator
                if (newGroup.getParentId() != null) {
                    // Searches the target queue for the parent; when several groups share the id
                    // the last one is kept. A missing parent fails with "noParentGroup" before
                    // Acl.hasPermission is asked for Write and Execute on the parent's ACL.
                    Group parentGroup = null;
                    // The parent is searched in the queue of the new group, and the last match wins.
                    for (Map.Entry<String, GroupData> g : groupData.entrySet()) {
                        GroupData d = g.getValue();
                        if (d != gd)
                            continue;
                        for (Group g2 : d.getGroups()) {
                           if (g2.getId().equals(newGroup.getParentId()))
                               parentGroup = g2;
                        }
                    }
                    if (parentGroup == null)
                        throw new NotFoundException("noParentGroup", null);
                    Acl.hasPermission(caller, parentGroup.getAcl(), "Write", new String[] {"Administrators"});
                    Acl.hasPermission(caller, parentGroup.getAcl(), "Execute", new String[] {"Administrators"});
                }
                else {
                    if (!caller.containsSituateGroup("Administrators")) 
                        throw new PermissionDeniedException("topLevelGroup", null);
                }
                // The group is saved before the directory is notified and the audit entry is
                // written. The returned value is the new id, which may be a generated GUID.
                gd.addGroup(newGroup);
                DirNameEntry dn = DirNameEntry.createFromString("workflowGroup:queue=\"" + queueName + "\",id=\"" + newGroup.getId() + "\"");
                changeHelper.notifyDirectoryAdd(dn, buildAttributes(newGroup), newGroup.getAcl());
                
                AuditLogger auditLogger = wfm.getAuditLogger();
                String userName = null;
                if (caller.getSituateUser() != null)
                    userName = caller.getSituateUser().getName();
                if (auditLogger != null)
                    auditLogger.log(1, null, null, newGroup.getId(), newGroup
                                    .getName(), null, "WorkflowGroup", userName, AuditLogger.KEYS_WORKFLOWGROUP,
                                    new String[] { "ADDED", newGroup.getName(), newGroup.getParentId() }, null,
                                    "Workflow group, " + newGroup.getName() + ", was added", null, null);
                return newGroup.getId();
            }
        }
        else {
            // An existing object's id is split the same way as in getAcl. The special group id
            // "queue" sets id to null, and after that only copyWorkflowIntoGroup can succeed.
            String[] idx = ((String) object.getObjectId()).split("/");
            String qn = idx[0];
            String id = idx[1];
            Group existingGroup = null;
            GroupData gd = null;
            if (!id.equals("queue")) {
                // The caller's queue is searched with null entries skipped; when several groups
                // share the id the last match is kept, along with its GroupData.
                for (Map.Entry<String, GroupData> g : groupData.entrySet()) {
                    GroupData d = g.getValue();
                    if (d.getQueue().getQueueName().equals(qn)) {
                        for (Group g2 : d.getGroups()) {
                            if (g2 != null && g2.getId().equals(id)) {
                                existingGroup = g2;
                                gd = d;
                            }
                        }
                    }
                }
                if (existingGroup == null)
                    throw new NotFoundException();
            }
            else
                id = null; // indicates top level group

            if (operation.equals("copyWorkflowIntoGroup")) {
                // The argument layout is: [0] source workflow ids, [1] overwriteId, [2] approve,
                // [3] submitted flags. The manager takes overwriteId before approve. Failures are
                // logged and rethrown unchanged.
                String[] fromId = (String[]) args[0];
                boolean approve = (Boolean) args[2];
                boolean overwriteId = (Boolean) args[1];
                boolean []srcIsSubmitted = (boolean[]) args[3];
                try {
                    wfm.copyWorkflowIntoGroup(caller, fromId, id, overwriteId, approve, srcIsSubmitted);
                }
                catch (DirectoryException ex) {
                    log.error("Error: Unable to copy workflow into group", ex);
                    throw ex;
                }
                log.debug("copyWorkflowIntoGroup: succeeding");
                return 0;
            }
            if (existingGroup == null)
                throw new NotFoundException();
            // Returns the stored Group object itself, not a copy.
            if (operation.equals("get")) {
                return existingGroup;
            }
            // "update" and "update_v2" do the same work; the first returns 0 and the second
            // returns the group's id.
            if (operation.equals("update") || operation.equals("update_v2")) {
                Group g = (Group) args[0];
                if (gd == null || g == null)
                    throw new NotFoundException();
                if (g.getName() == null || g.getName().isEmpty()) {
                    log.error("Workflow Group Update: Cannot update group, invalid group name");
                    throw new BadArgumentException("invalidObjectName", null);
                }                
                
                // check for group id changes
                if (g.getId() != null && !g.getId().equals(existingGroup.getId())) {
                    log.error("Workflow Group Update: Cannot change group id");
                	throw new PermissionDeniedException("noGroupIdChange", null);
                }                
                
                // check for parent id changes
                g.setParentId(existingGroup.getParentId());
                if( g.getParentId() != null && !g.getParentId().equals(existingGroup.getParentId())) {
                	log.error("Workflow Group Update: Cannot change parent group id");
                	throw new PermissionDeniedException("noParentGroupIdChange", null);
                } 
                
                // check write access
                if (existingGroup == null) {
                    log.error("Workflow Group Update: update called but no existing group");
                	throw new NotFoundException("noGroupOnUpdate", null);
                }
                    
                // Write and Execute are checked against the group's own ACL, with "Administrators"
                // passed as the group list.
                Acl.hasPermission(caller, existingGroup.getAcl(), "Write", new String[] {"Administrators"});
                Acl.hasPermission(caller, existingGroup.getAcl(), "Execute", new String[] {"Administrators"});
                                  
                // The stored ACL is copied onto the update, so the directory notification below
                // carries the ACL that is really in force.
                g.setAcl(existingGroup.getAcl());
                // Applied by the object's group id. Only the description, name, variable map and
                // tags reach the stored group.
                gd.modifyGroup(id,g);
                DirNameEntry dn = DirNameEntry.createFromString("workflowGroup:queue=\"" + gd.queue.getQueueName() + "\",id=\"" + existingGroup.getId() + "\"");
                changeHelper.notifyDirectoryModify(dn, buildAttributes(g), g.getAcl());
                SitEvent e = new SitEvent("", null, "WGROUPCHANGE", null, id, null, null, null);
                SitEventHelper.broadcastEvent(e);
                
              
                AuditLogger auditLogger = wfm.getAuditLogger();
                String userName = null;
                if (caller.getSituateUser() != null)
                    userName = caller.getSituateUser().getName();
                if (auditLogger != null)
                    auditLogger.log(1, null, null, g.getId(), g
                                    .getName(), null, "WorkflowGroup", userName, AuditLogger.KEYS_WORKFLOWGROUP,
                                    new String[] { "UPDATED", g.getName(), g.getParentId() }, null,
                                    "Workflow group, " + g.getName() + ", was modified", null, null);
                
                if (operation.equals("update"))
                    return 0;
                else
                    return g.getId();
            }
            // Refuses to delete a group that any group in the same queue names as its parent, or
            // one the workflow manager reports workflows for. Both cases throw "groupNotEmpty".
            if (operation.equals("delete")) {
            	if (gd == null)
                    throw new NotFoundException();
            	
            	// ensure no child groups exist for the group being deleted
            	for (Group g : gd.getGroups()) {
            		 if (g.getParentId() != null && g.getParentId().equals(existingGroup.getId())) {
	            		 log.error("Group " + existingGroup.getName() + " cannot be deleted because of child group " + g.getName());
	            		 throw new WorkflowException("groupNotEmpty", new Attribute[0]);
            		 }
            	}
            	
            	// check to make sure this group has no workflows associated with it
            	if (wfm.groupHasWorflows(existingGroup.getId())) {
            		 log.error("Group " + existingGroup.getName() + " cannot be deleted because a workflow depends on it");
            		 throw new WorkflowException("groupNotEmpty", new Attribute[0]);
            	}
                
            	// check write access; top level groups have no parent and cannot be deleted
                Acl.hasPermission(caller, existingGroup.getAcl(), "Write", new String[] {"Administrators"});
               
                // The top group has no parent, so this lookup finds nothing and the delete fails
                // with "noParentGroup".
                Group parentGroup = null;
                for (Map.Entry<String, GroupData> g : groupData.entrySet()) {
                    GroupData d = g.getValue();
                    if (d != gd)
                        continue;
                    for (Group g2 : d.getGroups()) {
                       if (g2.getId().equals(existingGroup.getParentId()))
                           parentGroup = g2;
                    }
                }
                if (parentGroup == null)
                    throw new NotFoundException("noParentGroup", null);
                Acl.hasPermission(caller, parentGroup.getAcl(), "Write", new String[] {"Administrators"});
                Acl.hasPermission(caller, parentGroup.getAcl(), "Execute", new String[] {"Administrators"});           
                
                DirNameEntry dn = DirNameEntry.createFromString("workflowGroup:queue=\"" + gd.queue.getQueueName() + "\",id=\"" + existingGroup.getId() + "\"");
                // The directory is told about the delete before the group is removed and the list
                // saved.
                changeHelper.notifyDirectoryDelete(dn, new Attributes());
                gd.removeGroup(existingGroup.getId());
                SitEvent e = new SitEvent("", null, "WGROUPCHANGE", null, id, null, null, null);
                SitEventHelper.broadcastEvent(e);

                AuditLogger auditLogger = wfm.getAuditLogger();
                String userName = null;
                if (caller.getSituateUser() != null)
                    userName = caller.getSituateUser().getName();
                if (auditLogger != null)
                    auditLogger.log(1, null, null, existingGroup.getId(), existingGroup.getName(), null, "WorkflowGroup", userName, AuditLogger.KEYS_WORKFLOWGROUP, new String[] {"REMOVED", existingGroup.getName(), existingGroup.getParentId()}, null, "Workflow group, " + existingGroup.getName() + ", was removed", null, null);
               
                
                return 0;
            }
            if (operation.equals("setAcl")) {
                // args[0] is the new ACL in string form. The caller's ACL rights are checked
                // against the group's current ACL before it is replaced and saved.
                String acl = (String) args[0];
                if (gd == null)
                    throw new NotFoundException();
                Acl.hasAclPermission(caller, existingGroup.getAcl());
                Acl a = new Acl(acl);
                existingGroup.setAcl(a);
                gd.store();
                DirNameEntry dn = DirNameEntry.createFromString("workflowGroup:queue=\"" + gd.queue.getQueueName() + "\",id=\"" + existingGroup.getId() + "\"");
                // Reports the new ACL, which the saved group now holds.
                changeHelper.notifyDirectoryModify(dn, buildAttributes(existingGroup), a);
                AuditLogger auditLogger = wfm.getAuditLogger();
                String userName = null;
                if (caller.getSituateUser() != null)
                    userName = caller.getSituateUser().getName();
                if (auditLogger != null)
                    auditLogger.log(1, null, null, existingGroup.getId(), existingGroup
                                    .getName(), null, "WorkflowGroup", userName, AuditLogger.KEYS_WORKFLOWGROUP,
                                    new String[] { "ACLCHANGE", existingGroup.getName(), existingGroup.getParentId() }, null,
                                    "Workflow group, " + existingGroup.getName() + ", ACL was changed", null, null);
                SitEvent e = new SitEvent("", null, "WGROUPCHANGE", null, id, null, null, null);
                SitEventHelper.broadcastEvent(e);
                return 0;
            }

        }

        // Reached for any operation that is not handled, including a null object id with any
        // operation other than "create".
        throw new NotImplementedException();
    } 

}
