/*
 * Extends the task status with a list of per-host entries, each holding an asset, its unexpanded
 * form, task data, a retry count and two cancel times. clone copies the list and every entry so
 * the copy shares no host entry with the original, toString adds one line per host, and encodeJSON
 * writes the parent fields and the host list into one JSON object.
 */
package com.dallara.wf.task;

import com.dallara.situate.AssetData;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.task.TaskData;
import com.dallara.wf.TaskStatus;

import java.io.Serializable;
import java.util.ArrayList;

public class RemoteExecTaskStatus extends TaskStatus implements JSONSupport
{
  private static final long serialVersionUID = 7350522139560451670L;

  /**
   * Per-host record; its JSON form uses the key asset for the asset data.
   */
  public static class HostStatus implements Serializable, JSONSupport
  {
    private static final long serialVersionUID = 3141478475388827627L;

    private AssetData ad;
    // The asset value before expansion
    private String unexpandedAsset;

    private TaskData taskData;
    private int retries;
    private long softCancelTime;
    private long hardCancelTime;

    public AssetData getAssetData()
    {
      return ad;
    }

    public void setAssetData(AssetData ad)
    {
      this.ad = ad;
    }

    public int getRetries()
    {
      return retries;
    }

    public void setRetries(int retries)
    {
      this.retries = retries;
    }

    public TaskData getTaskData()
    {
      return taskData;
    }

    public void setTaskData(TaskData taskData)
    {
      this.taskData = taskData;
    }

    public String getUnexpandedAsset()
    {
      return unexpandedAsset;
    }

    public void setUnexpandedAsset(String unexpandedAsset)
    {
      this.unexpandedAsset = unexpandedAsset;
    }

    public long getSoftCancelTime()
    {
      return softCancelTime;
    }

    public void setSoftCancelTime(long softCancelTime)
    {
      this.softCancelTime = softCancelTime;
    }

    public long getHardCancelTime()
    {
      return hardCancelTime;
    }

    public void setHardCancelTime(long hardCancelTime)
    {
      this.hardCancelTime = hardCancelTime;
    }

    @Override
    public Object clone()
    {
      // Both the asset data and the task data must be non-null, since each is cloned; the
      // unexpanded string is shared as is.
      HostStatus h = new HostStatus();

      // AssetData, TaskData have clone
      h.ad = (AssetData) ad.clone();
      h.taskData = (TaskData) taskData.clone();
      h.retries = retries;
      h.unexpandedAsset = unexpandedAsset;
      h.hardCancelTime = hardCancelTime;
      h.softCancelTime = softCancelTime;
      return h;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
      return b.startObject().append("asset", ad).append("unexpandedAsset", unexpandedAsset)
          .append("taskData", taskData).append("retries", retries)
          .append("softCancelTime", softCancelTime).append("hardCancelTime", hardCancelTime).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
      return jb;
    }

  }

  public RemoteExecTaskStatus(int status)
  {
    super(status);
  }

  public RemoteExecTaskStatus(int status, String description)
  {
    super(status);
    super.setDescription(description);
  }

  /**
   * The index follows the stored list; one outside 0 to size minus 1 throws
   * IndexOutOfBoundsException.
   */
  public HostStatus getHostStatus(int index)
  {
    return hostData.get(index);
  }

  public int getHostStatusSize()
  {
    return hostData.size();
  }

  public void setHostStatus(ArrayList<HostStatus> hostStatusList)
  {
    // The caller's list itself is kept, so later changes to it show in this status.
    hostData = hostStatusList;
  }

  public void setHostStatus(TaskData taskData, int index)
  {
    HostStatus status = hostData.get(index);
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // The new list of cloned entries gives the copy its own host entries instead of the ones this
    // status holds.
    RemoteExecTaskStatus s = (RemoteExecTaskStatus) super.clone();
    s.hostData = new ArrayList<HostStatus>(hostData.size());
    for (int i = 0; i < hostData.size(); i++)
    {
      s.hostData.add((HostStatus) hostData.get(i).clone());
    }

    return s;
  }

  @Override
  public String toString()
  {
    String s = super.toString();

    s += "\n";
    // Example with two hosts: the parent text, a newline, the first host's name and task data, a
    // newline, then the second host, with no newline after the last.
    for (int i = 0; i < hostData.size(); i++)
    {
      HostStatus st = hostData.get(i);
      s += st.getAssetData().getName() + " " + st.getTaskData();

      if (i + 1 < hostData.size())
        s += "\n";
    }

    return s;
  }

  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
  {
    // Order matters: the object is opened here, the parent encodes into it, and hostData is added
    // last before the single endObject.
    b.startObject();
    super.encodeJSON(b);
    return b.append("hostData", hostData).endObject();
  }

  @Override
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
  {
    return jb;
  }

  /**
   * Starts empty, so size queries and toString work before any host list is set.
   */
  private ArrayList<HostStatus> hostData = new ArrayList<HostStatus>();
}
