package com.dallara.wf;
import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.Principal;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.ha.CriticalFileOutputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.model.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener, SituatePropertiesListener
{
  private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

  protected String installPath;

  private final LinkedList<HistoryEntry> historyList = new LinkedList<>();
  private final LinkedList<WorkflowContainer> approvedList = new LinkedList<>();
  private final LinkedList<WorkflowInstance> activeList = new LinkedList<>();
  private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<>();

  private HashMap<String, WorkflowHistoryEntry> lastHistoryMap = new HashMap<>();
  private boolean historyListChanged = false;

  private AuditLogger al;
  private boolean newInstall = false;


  protected GroupMgr groupMgr = null;

  private final LinkedList<SitEventListener> sitEventListeners = new LinkedList<>();

  class WorkflowHistoryEntry
  {
    public WorkflowHistoryEntry(String name, String lastInstanceId)
    {
      this.name = name;
      this.lastInstanceId = lastInstanceId;
    }

    public String name;
    public String lastInstanceId;
  }

  public boolean hasActiveDependent(String id)
  {
    // Guards activeList with its own lock rather than this, which guards approvedList.
    synchronized (activeList)
    {
      for (WorkflowInstance w : activeList)
      {
        if (w.getWorkflow().getId().equals(id))
          return true;
      }
    }
    return false;
  }


  public boolean hasUnconfirmedDependent(String id)
  {
    synchronized (unconfirmedList)
    {
      for (WorkflowInstance w : unconfirmedList)
      {
        if (w.getWorkflow().getId().equals(id))
          return true;
      }
    }
    return false;
  }

  public String[] getQueueMembers(String queue)
  {
    ArrayList<String> r = new ArrayList<>();
    // Spaces and underscores are treated alike, so "my queue" matches "my_queue"; a null queue
    // matches only workflows with no queue name.
    if (queue != null) queue = queue.replace(" ", "_");
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        String targ = w.getWorkflow().getQueueName();
        if (targ != null) targ = targ.replace(" ", "_");
        if ((queue == null && targ == null) ||
            (queue != null && queue.equals(targ)))
        {
          r.add(w.getWorkflow().getId());
        }
      }
    }
    return r.toArray(new String[0]);
  }

  public String[] getQueueMembersAsNames(String queue)
  {
    ArrayList<String> r = new ArrayList<>();
    if (queue != null) queue = queue.replace(" ", "_");
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        String targ = w.getWorkflow().getQueueName();
        if (targ != null) targ = targ.replace(" ", "_");
        if ((queue == null && targ == null) ||
            (queue != null && queue.equals(targ)))
        {
          r.add(w.getWorkflow().getName());
        }
      }
    }
    return r.toArray(new String[0]);
  }

  public WorkflowContainer getBuiltinWorkflow(String name)
  {
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        // type -1 marks a builtin workflow
        if (w.getWorkflow().getType() == -1 &&
            w.getWorkflow().getName().equals(name))
        {
          return w;
        }
      }
    }
    return null;
  }

  public WorkflowContainer getActionWorkflow(String name)
  {
    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        // Matches on workflow id, not name.
        if (w.getWorkflow().getId().equals(name))
        {
          return w;
        }
      }
    }
    return null;
  }

  private WorkflowContainer getApprovedWorkflowByName2(String queue, String name, String id)
  {
    if (id != null && id.length() == 0) id = null;

    synchronized (this)
    {
      for (WorkflowContainer w : approvedList)
      {
        // A null queue matches every workflow regardless of its queue name; a null or empty id
        // matches only workflows with no group.
        if ((w.getWorkflow().getQueueName() == null && queue == null) ||
            (w.getWorkflow().getQueueName() != null && (queue == null ||
                queue.equals(w.getWorkflow().getQueueName()))))
        {
          if ((id == null && w.getWorkflow().getGroup() == null) ||
              (id != null && id.equals(w.getWorkflow().getGroup())))
          {
            if (w.getWorkflow().getName().equals(name))
            {
              return w;
            }
          }
        }
      }
    }
    return null;
  }

  public WorkflowContainer getApprovedWorkflowByName(String queue, String name, String groupId, String[] searchGroups)
  {
    String nid = groupId;
    // Walks from groupId up through parent groups until a group is not found or has no parent; the
    // nearest group holding the name wins.
    while (nid != null)
    {
      WorkflowContainer c = this.getApprovedWorkflowByName2(queue, name, nid);
      if (c != null) return c;
      Group g = groupMgr.findGroup(queue, nid);
      if (g != null)
      {
        nid = g.getParentId();
      }
      else
      {
        nid = null;
      }
    }

    // Lookup order after the group chain: group "1", then each search group's annotated value,
    // then group "1" in the "builtin" and "Builtin" queues.
    WorkflowContainer c = this.getApprovedWorkflowByName2(queue, name, "1");
    if (c != null) return c;

    if (searchGroups != null)
    {
      for (String x : searchGroups)
      {
        AnnotatedString as = new AnnotatedString();
        try
        {
          as.setString(x);
        }
        catch (AnnotatedStringException e)
        {
        }

        x = as.getValue();

        c = this.getApprovedWorkflowByName2(queue, name, x);
        if (c != null) return c;
      }
    }

    c = this.getApprovedWorkflowByName2("builtin", name, "1");
    if (c != null) return c;

    c = this.getApprovedWorkflowByName2("Builtin", name, "1");

    return c;
  }


  public class HistoryEntry
  {
    private final String name;
    private final String id;
    private final String wfId;
    private final long startTime;
    private boolean upgraded;

    public HistoryEntry(String name, String id, String workflowId, long startTime, boolean upgraded)
    {
      this.name = name;
      this.id = id;
      this.wfId = workflowId;
      this.startTime = startTime;
      this.upgraded = upgraded;
    }

    public HistoryEntry(String name, String id, String workflowId, Date startTime)
    {
      this.name = name;
      this.id = id;
      this.wfId = workflowId;
      this.startTime = startTime.getTime();
      this.upgraded = false;
    }

    public boolean isUpgraded()
    {
      return upgraded;
    }

    public String getId()
    {
      return id;
    }

    public String getName()
    {
      return name;
    }

    public long getStartTime()
    {
      return startTime;
    }

    private String getWfId()
    {
      return wfId;
    }

    private void setUpgraded(boolean b)
    {
      this.upgraded = b;
    }
  }


  public void recoverHistoryList()
  {
    final LinkedList<HistoryEntry> toUpgrade = new LinkedList<>();
    String s;
    try
    {
      File indexFile = new File(installPath + "/data/workflows/execlogs/index.dat");
      if (indexFile.exists())
      {
        log.info("Upgrading history information");
        try (LineNumberReader r = new LineNumberReader(new FileReader(indexFile)))
        {
          while ((s = r.readLine()) != null)
          {
            if (!"".equals(s))
            {
              String sa[] = s.split(" ");
              HistoryEntry he;
              // Line format is "id name startTime wfId flag"; a three-field line gets wfId
              // "unknown", and a missing flag means not yet upgraded.
              if (sa.length > 4)
              {
                he = new HistoryEntry(sa[1], sa[0], sa[3], Long.parseLong(sa[2]), sa[4].equals("y"));
              }
              else if (sa.length > 3)
              {
                he = new HistoryEntry(sa[1], sa[0], sa[3], Long.parseLong(sa[2]), false);
              }
              else
              {
                he = new HistoryEntry(sa[1], sa[0], "unknown", Long.parseLong(sa[2]), false);
              }

              if (!he.isUpgraded())
              {
                toUpgrade.add(he);
              }
              historyList.add(he);
            }
          }
        }
      }
      else
      {
        log.warn("No history list \"execlogs/index.dat\" to recover.");
      }
    }
    catch (IOException | NumberFormatException ex)
    {
      // A bad number or read error stops recovery at that line; entries already read stay in
      // historyList and toUpgrade.
      if (!newInstall)
        log.error("Unable to recover history list", ex);
    }

    if (toUpgrade.size() > 0)
    {
      final int ts = toUpgrade.size();
      // Newest start time first, so recent history is upgraded before older entries.
      Collections.sort(toUpgrade, new Comparator<HistoryEntry>()
      {
        public int compare(HistoryEntry o1, HistoryEntry o2)
        {
          if (o1.startTime > o2.startTime) return -1;
          if (o1.startTime == o2.startTime) return 0;
          return 1;
        }
      });
      // Four low-priority workers share toUpgrade; n is read under the same lock as removeFirst,
      // so it counts entries already taken by any worker.
      for (int i = 0; i < 4; i++)
      {
        final int ii = i;
        Thread t = new Thread()
        {
          public void run()
          {
            int ix = 0;
            while (true)
            {
              HistoryEntry he = null;
              int n = 0;
              synchronized (toUpgrade)
              {
                try
                {
                  n = ts - toUpgrade.size();
                  he = toUpgrade.removeFirst();
                }
                catch (NoSuchElementException e)
                {
                }
              }

              if (he != null)
              {
                upgradeHistory(n, ts, he);
                // Marked upgraded even when upgradeHistory could not read the .idx file or no
                // audit logger is set, since upgradeHistory catches its own errors.
                he.setUpgraded(true);

                // If this is the first thread running then
                // save the current status of the index.dat file
                // every 10,000 entries
                if (ii == 0 && ix++ % 10000 == 0)
                {
                  historyListChanged = true;
                  saveHistoryList();
                }
              }
              else
              {
                // If the list has been exhausted then save the
                // index.dat file and exit.
                historyListChanged = true;
                // Every worker saves once it finds the list empty, so index.dat is written up to
                // four more times after the last entry.
                saveHistoryList();
                return;
              }
            }
          }
        };
        t.start();
        t.setName("Db Update - " + i);
        t.setPriority(Thread.MIN_PRIORITY);
      }
    }

  }

  public void upgradeHistory(int n, int ts, HistoryEntry he)
  {
    log.info("Upgrading history for " + he.id + " [" + n + "/" + ts + "]");
    File idxFile = new File(installPath + "/data/workflows/execlogs/" + he.getId() + ".idx");
    try (FileInputStream fis = new FileInputStream(idxFile);
         ObjectInputStream ois = new ObjectInputStream(fis))
    {
      Attributes a = (Attributes) ois.readObject();
      Any at;
      String st = "", group;
      int lv = 1;
      String tag = "";

      // state
      at = a.getAttribute("state");
      int state = at.getInt32();
      // Any other state leaves st and tag empty and lv 0, so the record is logged at level 1
      // alone.
      if (state == 6)
      {
        st = "CANCELED";
        tag = "was canceled";
        lv = 16384;
      }
      else if (state == 4)
      {
        tag = "failed";
        st = "FAILED";
        lv = 4096;
      }
      else if (state == 5)
      {
        tag = "completed successfully";
        st = "COMPLETE";
        lv = 8192;
      }

      // name
      at = a.getAttribute("name");
      String name = at.getString();

      // id
      at = a.getAttribute("id");
      String id = at.getString();

      // lastRun
      at = a.getAttribute("lastRun");
      long lastRun = at.getInt64();

      // lastRunStop
      at = a.getAttribute("lastRunStop");
      long lastRunStop = at.getInt64();

      // approvedBy
      at = a.getAttribute("approvedBy");
      String approvedBy = at.getString();

      // submittedBy
      at = a.getAttribute("submittedBy");
      String submittedBy = at.getString();

      // timeApproved
      at = a.getAttribute("timeApproved");
      long timeApproved = at.getInt64();

      // timeSubmitted
      at = a.getAttribute("timeSubmitted");
      long timeSubmitted = at.getInt64();

      // runBy
      at = a.getAttribute("runBy");
      String runBy = at.getString();

      // trigger
      at = a.getAttribute("trigger");
      String trigger = at.getString();

      group = null;
      synchronized (this)
      {
        // No break, so when several approved workflows share the id the last one's group is used;
        // none leaves group null.
        for (WorkflowContainer wc : approvedList)
        {
          if (wc.getWorkflow().getId().equals(he.wfId))
          {
            group = wc.getWorkflow().getGroup();
          }
        }
      }

      if (al != null)
      {
        // Audit records for the instance are cleared before the rebuilt record is logged.
        al.cleanupInstance(he.id);

        al.log(1 | lv,
            new Date(lastRunStop), new Date(lastRun),
            id, name,
            group,
            "WorkflowInstance", null,
            AuditLogger.KEYS_WORKFLOWINSTANCE,
            new String[]{
                name, he.getWfId(), he.id, st,
                trigger,
                runBy,
                "" + timeApproved, approvedBy,
                "" + timeSubmitted, submittedBy,
                "" + lastRun, null
            },
            null,
            "Workflow, " + he.name + ", " + tag,
            null,
            null);
      }
    }
    catch (IOException | ClassNotFoundException | TypeException ex)
    {
      log.error(he.name + " [" + he.id + "] Unable to read workflow index during upgrade", ex);
    }
  }

  static String space = " ";

  public void saveHistoryList()
  {
    if (!historyListChanged) return;
    try
    {
      // The historyList lock is held for the whole write, so searches wait until the file is
      // closed.
      synchronized (historyList)
      {
        try (
            CriticalFileOutputStream fos =
                new CriticalFileOutputStream(installPath + "/data/workflows/execlogs/index.dat", 3);
            PrintWriter w = new PrintWriter(fos)
        )
        {
          Iterator<HistoryEntry> i = historyList.iterator();
          while (i.hasNext())
          {
            HistoryEntry he = i.next();
            // Field order and single spaces must match what recoverHistoryList splits and parses.
            w.print(he.getId());
            w.print(space);
            w.print(he.getName());
            w.print(space);
            w.print(he.getStartTime());
            w.print(space);
            w.print(he.getWfId());
            w.print(space);
            w.println(he.isUpgraded() ? "y" : "n");
          }
        }
        // Cleared only after a successful write; on IOException the flag stays set so a later call
        // writes again.
        historyListChanged = false;
      }
    }
    catch (IOException ex)
    {
      log.error("Unable to save history list", ex);
    }
  }

  public void addHistory(String id, String name, String workflowId, Date startTime)
  {
  }


  /**
   * Returns at most 100 matching history records, skipping the first
   * offset matches.
   */
  public WorkflowSearchInfo execSearch(Principal caller, String name, Date start, Date end, int offset, boolean isCaseSensitive, boolean isAscending)
  {

    long s = start.getTime();
    long e = end.getTime();

    List<String> matchedEntries = new ArrayList<>();

    int total = 0;
    boolean done = false;
    synchronized (historyList)
    {
      if (isAscending)
      {

        for (Iterator<HistoryEntry> i = historyList.iterator(); !done && i.hasNext(); )
        {
          HistoryEntry he = i.next();
          if (matchesHistoryEntry(he, name, s, e, isCaseSensitive))
          {
            if (++total > offset)
            {
              matchedEntries.add(he.getId());
              // Collecting a 101st id marks that more matches exist past this page; only the first
              // 100 are read. total stops counting there, so with offset 200 and 500 matches it
              // reports 301, and it is exact only when fewer than offset + 101 entries match.
              if (matchedEntries.size() >= 101)
              {
                done = true;
              }
            }
          }
        }
      }
      else
      {
        for (Iterator<HistoryEntry> i = historyList.descendingIterator(); !done && i.hasNext(); )
        {
          HistoryEntry he = i.next();
          if (matchesHistoryEntry(he, name, s, e, isCaseSensitive))
          {
            if (++total > offset)
            {
              matchedEntries.add(he.getId());
              if (matchedEntries.size() >= 101)
              {
                done = true;
              }
            }
          }
        }
      }
    }

    ArrayList<Attributes> results = new ArrayList<>(matchedEntries.size() > 100 ? 100 : matchedEntries.size());
    Iterator<String> i = matchedEntries.iterator();
    for (int count = 0; count < 100 && i.hasNext(); count++)
    {
      String she = i.next();
      File idxFile = new File(installPath + "/data/workflows/execlogs/" + she + ".idx");
      try (FileInputStream fis = new FileInputStream(idxFile);
           ObjectInputStream ois = new ObjectInputStream(fis))
      {
        Attributes a = (Attributes) ois.readObject();
        // A missing or unreadable .idx file is logged and skipped, so results may hold fewer
        // entries than were counted in total.
        results.add(a);
      }
      catch (Exception ex)
      {
        log.error("Unable to read workflow index during search", ex);
      }
    }

    if (log.isDebugEnabled())
      log.debug("Total records found: " + total + " Offset: " + offset + " records returned: " + results.size());

    WorkflowSearchInfo wfsi = new WorkflowSearchInfo(results.toArray(new Attributes[0]), total, offset);
    return wfsi;
  }

  private boolean matchesHistoryEntry(HistoryEntry he,
                                      String name,
                                      long start,
                                      long end,
                                      boolean isCaseSensitive)
  {
    boolean matches = false;
    // Both bounds are inclusive, and an empty name matches every entry in range.
    if (he.getStartTime() >= start &&
        he.getStartTime() <= end)
    {
      if (isCaseSensitive)
      {
        matches = he.getName().contains(name);
      }
      else
      {
        matches = he.getName().toLowerCase().contains(name.toLowerCase());
      }
    }
    return matches;
  }

  private Attributes getHistoryEntryAttrs(String workflowId)
  {
    Attributes attrs = null;
    WorkflowMgrImpl.WorkflowHistoryEntry wfHistoryEntry = lastHistoryMap.get(workflowId);

    // Returns null when no last instance is recorded or its id or name is empty; a read failure is
    // logged and also returns null.
    if (wfHistoryEntry == null || "".equals(wfHistoryEntry.lastInstanceId) || "".equals(wfHistoryEntry.name))
      return attrs;

    File idxFile = new File(installPath + "/data/workflows/execlogs/" + wfHistoryEntry.lastInstanceId + ".idx");
    try
    {
      try (FileInputStream fis = new FileInputStream(idxFile);
           ObjectInputStream ois = new ObjectInputStream(fis))
      {
        attrs = (Attributes) ois.readObject();
      }
    }
    catch (Exception ex)
    {
      log.warn("WARN: Unable to read workflow history index, cannot get lastRun and lastRunBy values for workflow: " + wfHistoryEntry.name, ex);
    }

    return attrs;
  }

  public ExecutionLog makeLog(Workflow w, String id, String name)
  {
    try
    {
      ExecutionLogImpl e = new ExecutionLogImpl(installPath,
          w.getId(), id, w.getDaysToKeep(), true);
      PastLogMgr.notifyNewLog(w.getId(), id, e);
      return e;
    }
    catch (NotFoundException ex)
    {
      return null;
    }
  }

  @Override
  public void addEventListener(com.dallara.situate.agent.SitEventListener sl)
  {
    synchronized (sitEventListeners)
    {
      sitEventListeners.add(sl);
    }
  }

  @Override
  public void removeEventListener(com.dallara.situate.agent.SitEventListener sl)
  {
    synchronized (sitEventListeners)
    {
      sitEventListeners.remove(sl);
    }
  }

}
