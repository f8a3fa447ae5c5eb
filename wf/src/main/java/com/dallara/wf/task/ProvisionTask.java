/*
 * Picks one or more assets for a workflow by reading each candidate's load, cpu count and memory
 * from the directory, scoring them, and storing the winners as workflow variables. runContainer
 * first builds the host list, either by evaluating the asset pool through the variable engine or
 * by splitting and expanding it. It then reads every host into a ProvData entry inside a
 * GuardedOperation while tracking the largest memory values. Scoring needs those maxima, so it
 * starts only after all hosts are read. Each asset slot then takes the highest score, and the
 * chosen count on the winner lowers its later scores; failures report FAILED and return.
 */
package com.dallara.wf.task;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.TypeException;
import com.dallara.situate.UptimeData;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Frame;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.config.ProvisionTaskConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * Chooses assets from a pool based on their cpu load and free memory.
 * 
 * For each asset the "uptime" action and the cpu and memory entries are read.
 * Each asset then gets an affinity value made of a cpu part and a memory part,
 * weighted by the configured affinity. Assets that were already chosen get a
 * lower value, so the same asset is less likely to be picked again. The chosen
 * assets are stored as variables "asset1", "asset2", ...
 */

public class ProvisionTask extends AbstractContainerTask
{
  private static final Log log = LogFactory.getLog(ProvisionTask.class);
  /**
   * Reset from the configured retries at each run and counted down by getRemainingRetries.
   */
  private int remainingRetries = 0;

  /**
   * Refilled by each run with one entry per readable asset; the chosen counts in it carry across
   * the slots of that run.
   */
  private final List<ProvData> provList = new ArrayList<ProvData>();

  /**
   * Per-asset readings and selection count for one run; mem1 and mem2 hold the two memory figures
   * of whichever attribute flavor the host reports.
   */
  class ProvData
  {
    String asset;
    double nCpu;
    double load;
    double mem1;
    double mem2;
    /**
     * Number of slots this asset has already filled, used as the exponent of the repeat penalty.
     */
    double chosen = 0;
  }

  /**
   * Read and set only under the class lock in runContainer, so the UptimeData registration happens
   * once per loaded class however many tasks run at once.
   */
  private static boolean registered = false;

  public ProvisionTask()
  {
  }

  @Override
  public void restartContainer()
  {
    // A restart only reports RUNNING again; it does not rerun the selection.
    reportStatus(new TaskStatus(TaskStatus.RUNNING));
  }

  @Override
  public void runContainer()
  {
    synchronized (ProvisionTask.class)
    {
      if(!registered)
      {
        SituateFactory.getInstance().registerClass(
            2003, UptimeData.class);
      }

      registered = true;
    }

    reportStatus(new TaskStatus(TaskStatus.RUNNING));
    ProvisionTaskConfig tc = (ProvisionTaskConfig) getTaskRef().getTaskConfig();

    if (tc == null)
    {
      TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
      ts.setDescription("Invalid task config");
      reportStatus(ts);
      return;
    }

    remainingRetries = tc.getRetries();
    List<String> hostList;

    // With option bit 2 set, the asset pool is an expression whose value must be an array of
    // strings; otherwise it is a separated list handed to expandHostList.
    if ((em.getWorkflowOptions() & 2) != 0)
    {
      hostList = new ArrayList<String>();

      try
      {
        Any assetsValue = em.getWorkflowInstance().getManager().getVarEngine()
            .evaluate(em.getVc(), "task/" + getTaskRef().getName() + "/assets",
                tc.getAssetPool(), em.getWiVs());

        try
        {
          AnyArray array = assetsValue.getArray();
          for (int i = 0; i < array.size(); i++)
          {
            Any item = array.get(i);
            hostList.add(item.getString());
          }
        }
        catch (TypeException ex)
        {
          // A value that is not an array ends the task with a noList exception in place of the
          // TypeException.
          WorkflowException w = new WorkflowException("noList");
          TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
          ts.setDescription("assetList", null);
          ts.setException(w);
          reportStatus(ts);
          return;
        }
      }
      catch (WorkflowException ex)
      {
        TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
        ts.setDescription("assetList", null);
        ts.setException(ex);
        reportStatus(ts);
        return;
      }
    }
    else 
    {
      ArrayList<String> sl = new ArrayList<String>();
  
      String ap = tc.getAssetPool();
      // Splits on commas and spaces, so "a, b c" gives a, b and c.
      StringTokenizer tk = new StringTokenizer(ap, ", ");
      while (tk.hasMoreTokens())
      {
        sl.add(tk.nextToken());
      }
  
      try
      {
        hostList = em.expandHostList("task", "asset", sl);
      }
      catch (Exception ex)
      {
        TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
        ts.setDescription("Unable to expand the asset list");
        reportStatus(ts);
        log.info("Unable to expand the asset list", ex);
        return;
      }
    }

    // provList is a field, so entries from an earlier run are dropped before this run reads the
    // hosts.
    provList.clear();
    double max1 = 0;
    double max2 = 0;

    Directory dir = em.getWorkflowInstance().getDirectory();
    Iterator<String> it = hostList.iterator();
    while (it.hasNext())
    {
      final String asset = it.next();

      try
      {
        GuardedOperation go = new GuardedOperation(dir, em.getEffectiveUser())
        {
          public Object run() throws Throwable
          {
            ProvData pd = new ProvData();
            pd.asset = asset;
            // The memory entry supplies the memory attributes and is also the target of the uptime
            // action.
            DirName dn = DirName
                .createFromString("//host:id=\"" + asset + "\"/memory:name=instance");
            Attributes attrs = dir.getAttributes(dn);
            // executeWait blocks for the uptime result, bounded by the 25 * 1000 timeout argument;
            // the result provides the load.
            UptimeData uptime = (UptimeData) dir.executeWait(dn, "uptime", new Object[]
            { }, 25 * 1000);
            pd.load = uptime.getOne();

            dn = DirName.createFromString("//host:id=\"" + asset + "\"/cpu:");
            String[] attributes =
            { "user", "nice", "sys", "idle", "io", "dpc", "interrupt" };
            // Only the number of entries found is kept, as the cpu count.
            DirectoryEnumeration entries = dir.search(dn, false, attributes);
            int cpuCount = 0;
            while (entries.next())
            {
              cpuCount++;
            }

            pd.nCpu = cpuCount;

            // Three flavors of collected memory data, told apart by their attributes
            if (attrs.getAttribute("committedBytes") != null)
            {
              // When an attribute the chosen branch expects is missing, getAttribute gives null,
              // the call throws, and the catch below leaves the asset out.
              long committed = attrs.getAttribute("committedBytes").getInt64();
              long cmtLimit = attrs.getAttribute("committedBytesLimit")
                  .getInt64();
              long avail = attrs.getAttribute("availableMemory").getInt64();

              // Example: limit 16 and committed 10 give mem2 = 6, with mem1 the available memory.
              pd.mem2 = cmtLimit - committed;
              pd.mem1 = avail;
            }
            else if (attrs.getAttribute("inactive") != null)
            {
              long free = attrs.getAttribute("memFree").getInt64();
              pd.mem1 = free;
              // In this flavor mem2 is 0, so it adds nothing to this host's memory score.
              pd.mem2 = 0;
            }
            else
            {
              long swapFree = attrs.getAttribute("swapFree").getInt64();
              long free = attrs.getAttribute("memFree").getInt64();
              pd.mem1 = free;
              pd.mem2 = swapFree;
            }

            return pd;
          }
        };

        // Whatever execute throws, including errors from run, lands in the Throwable catch.
        ProvData pd = (ProvData) go.execute();

        // Maxima start at 0 and only grow, so if no host has a positive value the matching memory
        // part scores 0 for everyone.
        if (pd.mem1 > max1)
        {
          max1 = pd.mem1;
        }

        if (pd.mem2 > max2)
        {
          max2 = pd.mem2;
        }

        provList.add(pd);
      }
      catch (Throwable ex)
      {
        // Assets whose provision info cannot be read are skipped.
        log.info("Error getting provision info from: " + asset, ex);
        if (ex instanceof DirectoryException)
        {
          log
              .info("Error code was: "
                  + ((DirectoryException) ex).getErrorCode());
        }
      }
    }

    // Reached when every host failed to read or the host list was empty.
    if (provList.isEmpty())
    {
      TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
      ts.setDescription("None of the agents listed are available");
      reportStatus(ts);
      return;
    }

    Frame frame = getFrame();
    String ch = "";
    // Each slot picks on its own, so one asset can fill several slots while it keeps the top
    // score; zero slots define no variables and report an empty description.
    for (int i = 0; i < tc.getAssets(); i++)
    {
      // Any finite score beats this start value, so the first finitely scored entry becomes the
      // candidate.
      double maxAf = -1.0 * Double.MAX_VALUE;
      ProvData maxPd = null;
      if (log.isDebugEnabled())
      {
        log.debug("Choosing: ");
      }

      // cpuAffin example: load 2 on 4 cpus gives 1 - exp(-1/0.501), about 0.86; load 0 gives
      // almost 1; a host with no cpu entries and positive load gets an infinite ratio and cpuAffin
      // 0.
      for (ProvData pd : provList)
      {
        // cpuAffin falls towards 0 as the load per cpu grows; memory values
        // are taken relative to the largest values within the group.
        double cpuAffin = 1.0 - Math.exp(-1 / ((pd.load / pd.nCpu) + .001));
        // Example: mem1 4 with max1 8 and mem2 0 with max2 0 gives (0.5 + 0) / 2 = 0.25; a part
        // whose maximum is 0 counts as 0, which keeps 0/0 from turning the score into NaN.
        double memAffin = ((max1 > 0 ? pd.mem1 / max1 : 0) + (max2 > 0 ? pd.mem2 / max2 : 0)) / 2;

        // The configured affinity sets the weight between cpu and memory.
        double afd = (tc.getAffinity() - 1) / 4;
        // Affinity 1 gives afd 0, so only memory counts; affinity 5 gives afd 1, so only cpu
        // counts.
        double af = afd * cpuAffin + (1.0 - afd) * memAffin;

        // Now, this affin score is reduced by .85 exponent # of chosen assets
        af *= Math.pow(.85, pd.chosen);

        // Penalty example: a score of 0.9 becomes 0.765 after one earlier pick and about 0.65
        // after two; the strict comparison keeps the earlier entry on a tie.
        if (af > maxAf)
        {
          maxAf = af;
          maxPd = pd;
        }
        if (log.isDebugEnabled())
        {
          log.debug("    " + pd.asset + ": cpuAffin: " + cpuAffin 
              + ", memAffin: " + memAffin + ", afDelta: " + afd 
              + ", totalAffin: " + af); 
        }
      }

      // With a non-empty list this happens only if no score compared above the start value, such
      // as when every score is NaN.
      if (maxPd == null)
      {
        TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
        ts.setDescription("None of the agents listed are available");
        reportStatus(ts);
        return;
      }

      // The choice for this slot is made; the loop goes on for the next asset slot.
      if (ch.length() > 0)
        ch += ", ";
      // With one host winning both slots the description reads asset[1] = hostA, asset[2] = hostA.
      ch += "asset[" + (i + 1) + "] = " + maxPd.asset;
      // Incrementing before the next slot lowers this asset's score there.
      maxPd.chosen++;

      try
      {
        // Put into the legacy var set and the wiVs
        AbstractVariableSet vs = frame.getLegacyVariableSet();
        // Either variable set may be absent; the name asset1, asset2 and so on is defined in each
        // set that exists.
        if (vs != null)
        {
          vs.defineVariable("asset" + (i + 1), maxPd.asset);
        }

        vs = frame.getWiVs();
        if (vs != null)
        {
          vs.defineVariable("asset" + (i + 1), maxPd.asset);
        }
      }
      catch (Exception ex)
      {
        // A failure to define the variables ends the task.
        TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
        ts.setDescription("Unable to define the asset variables");
        reportStatus(ts);
        log.info("Unable to define the asset variables", ex);
        return;
      }
    }

    // On success the task stays RUNNING, with the choice summary as its description.
    TaskStatus ts = new TaskStatus(TaskStatus.RUNNING);
    ts.setDescription(ch);
    reportStatus(ts);
  }

  @Override
  public int getRemainingRetries()
  {
    // Returns the current count and then decrements it: with 2 retries, calls return 2, 1, and
    // then 0 from then on.
    if (remainingRetries == 0)
      return 0;
    return remainingRetries--;
  }

  @Override
  public void notifyEvent(String guid)
  {
  }

  @Override
  public boolean canHandleException()
  {
    return true;
  }

}
