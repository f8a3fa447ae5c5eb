/*
 * Keeps one overall task status plus an ordered list of per-host statuses. The public constructor
 * creates one host entry for each name, each starting in the INITIAL state, and callers reach
 * entries by position. clone gives the copy its own list of cloned host entries, so changing a
 * host's status in one object does not affect the other. toString and encodeJSON both render the
 * host list.
 */
package com.dallara.wf.task;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AbstractConcurrentTaskStatus extends TaskStatus implements Serializable
{
	private static final long serialVersionUID = 527338305678356741L;

   /**
    * Pairs a host name with that host's own TaskStatus, which is separate from the enclosing
    * object's overall status; encodeJSON writes both fields.
    */
   public static class HostStatus implements Serializable, JSONSupport
   {
   	private static final long serialVersionUID = 6495667439240366020L;
      public HostStatus(String host)
      {
         this.hostname = host;
         // INITIAL resolves through the enclosing class's TaskStatus parent, so every new host
         // entry starts at the same state.
         this.taskStatus = new TaskStatus(INITIAL);
      }

		public String getHostname()
      {
      	return hostname;
      }

      public void setHostname(String hostname)
      {
      	this.hostname = hostname;
      }

      public TaskStatus getTaskStatus()
      {
         return taskStatus;
      }

      public void setTaskStatus(TaskStatus s)
      {
         this.taskStatus = s;
      }

      @Override
		public Object clone()
      {
         // Copies the name and clones the status, so the copy holds no TaskStatus that the
         // original also holds.
         HostStatus h = new HostStatus(new String(hostname));
         try
         {
            h.taskStatus = (TaskStatus)taskStatus.clone();
         } catch (CloneNotSupportedException e)
         {
         }
         return h;
      }

		@Override
		public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
		{
         return b.startObject().append("hostname", hostname).append("taskStatus",taskStatus).endObject();
		}

		@Override
		public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
		{
			return jb;
		}

      private String hostname;
      private TaskStatus taskStatus;
   }
	
   /**
    * hostData keeps its empty default list here, so getHostStatusSize returns 0.
    */
   private AbstractConcurrentTaskStatus(int status)
	{
		super(status);
	}
	
	public AbstractConcurrentTaskStatus(int status, List<String> hosts)
	{
		super(status);
		// hosts must be non-null. Entries follow the order of hosts, so getHostStatus(i) is the
		// i-th name. A duplicate name gets its own separate entry.
		hostData = new ArrayList<>(hosts.size());
		for(String h : hosts)
		{
			HostStatus s = new HostStatus(h);
			hostData.add(s);
		}
	}
	
	/**
	 * Valid indexes run from 0 to getHostStatusSize()-1; any other index makes ArrayList throw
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
	
	@Override
	public String toString()
	{
		String s = super.toString();
		s += "\n";
		// Each host goes on its own line with no trailing newline. For hosts a and b the result is
		// "<super>\na <statusA>\nb <statusB>".
		for(int i=0;i<hostData.size();i++)
		{
			HostStatus st = hostData.get(i);
			s += st.getHostname() + " " + st.getTaskStatus();
			if ( i + 1 < hostData.size())
			{
				s += "\n";
			}
		}
		return s;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		AbstractConcurrentTaskStatus obj = (AbstractConcurrentTaskStatus)super.clone();
		// super.clone copies fields shallowly. Without a new list here, the clone and the original
		// would share one list of host entries.
		obj.hostData = new ArrayList<>(hostData.size());
		for(int i=0;i<hostData.size();i++)
		{
			obj.hostData.add((HostStatus)hostData.get(i).clone());
		}
		return obj;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
	{
      return b.startObject().append("hostData", hostData).endObject();
	}

   private ArrayList<HostStatus> hostData = new ArrayList<>();
}
