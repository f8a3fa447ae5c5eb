/*
 * Configures a task that acts on a service on an asset: an action code from START to DELETE, the
 * asset and service names, a start type, a timeout and an optional nested ServiceConfig. JSON
 * encoding writes the inherited fields and then these under fixed keys, and decodeJSON reads them
 * back. The asset and service names feed dependency queries, and asset names can be rewritten by a
 * replace session. The asset also decides the single approval requirement the task reports.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ApprovalRequirementFactory;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.io.Serializable;
import java.util.Objects;

public class ServiceTaskConfig extends WorkflowConfigObject
{
	static final long serialVersionUID = 8887337938936205931L;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout_) {
		this.timeout = timeout_;
	}

	/**
	 * Holds service settings: a display name, a type, a start type, error control, a binary path,
	 * dependencies, a load order group, a start name and two flags. It is compared and hashed over
	 * all ten fields and decoded from keys named like the fields.
	 */
	public static class ServiceConfig implements Serializable, Cloneable
	{
		public String getBinaryPath() {
			return binaryPath;
		}

		public void setBinaryPath(String binaryPath) {
			this.binaryPath = binaryPath;
		}

		public String getDependencies() {
			return dependencies;
		}

		public void setDependencies(String dependencies) {
			this.dependencies = dependencies;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public int getErrorControl() {
			return errorControl;
		}

		public void setErrorControl(int errorControl) {
			this.errorControl = errorControl;
		}

		public String getLoadOrderGroup() {
			return loadOrderGroup;
		}

		public void setLoadOrderGroup(String loadOrderGroup) {
			this.loadOrderGroup = loadOrderGroup;
		}

		public String getServiceStartName() {
			return serviceStartName;
		}

		public void setServiceStartName(String serviceStartName) {
			this.serviceStartName = serviceStartName;
		}

		public int getServiceType() {
			return serviceType;
		}

		public void setServiceType(int serviceType) {
			this.serviceType = serviceType;
		}

		public int getStartType() {
			return startType;
		}

		public void setStartType(int startType) {
			this.startType = startType;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isInteractive() {
			return interactive;
		}

		public void setInteractive(boolean interactive) {
			this.interactive = interactive;
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException
		{
			// Each field is assigned again after super.clone; all of them are primitives or
			// immutable strings, so the copy shares nothing that can change under it.
			ServiceConfig c = (ServiceConfig)super.clone();
			c.displayName = displayName;
			c.serviceType = serviceType;
			c.startType = startType;
			c.errorControl = errorControl;
			c.binaryPath = binaryPath;
			c.dependencies = dependencies;
			c.loadOrderGroup = loadOrderGroup;
			c.serviceStartName = serviceStartName;
			c.interactive = interactive;
			c.enabled = enabled;
			return c;
		}

		public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
		{
			displayName = jb.readString("displayName");
			serviceType = jb.readInt("serviceType");
			startType = jb.readInt("startType");
			errorControl = jb.readInt("errorControl");
			binaryPath = jb.readString("binaryPath");
			dependencies = jb.readString("dependencies");
			loadOrderGroup = jb.readString("loadOrderGroup");
			serviceStartName = jb.readString("serviceStartName");
			interactive = jb.readBoolean("interactive");
			enabled = jb.readBoolean("enabled");
			return jb;
		}

		@Override
		public int hashCode()
		{
			// Starts at 7 and multiplies by 11 before each field; each boolean adds 1 or 0, and
			// int overflow wraps.
			int hash = 7;
			hash = 11 * hash + Objects.hashCode(this.displayName);
			hash = 11 * hash + this.serviceType;
			hash = 11 * hash + this.startType;
			hash = 11 * hash + this.errorControl;
			hash = 11 * hash + Objects.hashCode(this.binaryPath);
			hash = 11 * hash + Objects.hashCode(this.dependencies);
			hash = 11 * hash + Objects.hashCode(this.loadOrderGroup);
			hash = 11 * hash + Objects.hashCode(this.serviceStartName);
			hash = 11 * hash + (this.enabled ? 1 : 0);
			hash = 11 * hash + (this.interactive ? 1 : 0);
			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			final ServiceConfig other = (ServiceConfig) obj;
			// The order of the checks does not change the result; every field used in hashCode is
			// checked here.
			if (this.serviceType != other.serviceType)
			{
				return false;
			}
			if (this.startType != other.startType)
			{
				return false;
			}
			if (this.errorControl != other.errorControl)
			{
				return false;
			}
			if (this.enabled != other.enabled)
			{
				return false;
			}
			if (this.interactive != other.interactive)
			{
				return false;
			}
			if (!Objects.equals(this.displayName, other.displayName))
			{
				return false;
			}
			if (!Objects.equals(this.binaryPath, other.binaryPath))
			{
				return false;
			}
			if (!Objects.equals(this.dependencies, other.dependencies))
			{
				return false;
			}
			if (!Objects.equals(this.loadOrderGroup, other.loadOrderGroup))
			{
				return false;
			}
			if (!Objects.equals(this.serviceStartName, other.serviceStartName))
			{
				return false;
			}
			return true;
		}
		
		private String displayName;
		private int serviceType;
		private int startType;
		private int errorControl;
		private String binaryPath;
		private String dependencies;
		private String loadOrderGroup;
		private String serviceStartName;
		
		private boolean enabled;
		private boolean interactive;
		
		private static final long serialVersionUID = 6250274526669921621L;
	}
	
	/**
	 * Action codes; each one equals the index of its label in Actions, so Actions[STOP] is "Stop"
	 * and Actions[DELETE] is "Delete".
	 */
	public static final int START = 0;
	public static final int STOP = 1;
	public static final int PAUSE = 2;
	public static final int CONTINUE = 3;
	public static final int ENABLE = 4;
	public static final int DISABLE = 5;
	public static final int RESTART = 6;
	public static final int CREATE = 7;
	public static final int DELETE = 8;

	public int getAction()
	{
		return action;
	}

	public void setAction(int verb)
	{
		this.action = verb;
	}

	public String getAsset()
	{
		return asset;
	}

	public void setAsset(String asset)
	{
		this.asset = asset;
	}

	public String getService()
	{
		return service;
	}

	public void setService(String resource)
	{
		this.service = resource;
	}

	/**
	 * Returns the shared static array itself, so a change to its elements is seen by every caller.
	 */
	public static String[] getActions() {
		return Actions;
	}

	/**
	 * Replaces the labels for all instances at once; the array passed in is kept as it is and must
	 * stay aligned with the action codes.
	 */
	public static void setActions(String[] actions) {
		Actions = actions;
	}
	
	public ServiceConfig getServiceConfig()
	{
		return serviceConfig;
	}

	public void setServiceConfig(ServiceConfig serviceConfig)
	{
		this.serviceConfig = serviceConfig;
	}

	public int getStartType() {
		return startType;
	}

	public void setStartType(int startType) {
		this.startType = startType;
	}

	/**
	 * Starts from super.clone, so inherited state and serviceConfig (the same object, not a copy)
	 * carry over; action, asset, service, startType and timeout are then copied.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		ServiceTaskConfig rc = (ServiceTaskConfig) super.clone();
		rc.action = action;
		rc.asset = asset;
		rc.service = service;
		rc.startType = startType;
		rc.timeout = timeout;
		return rc;
	}

	public static String[] Actions = { "Start", "Stop", "Pause", "Continue", "Enable", "Disable", "Restart", "Create", "Delete" };

	private int action;
	private String asset;
	private String service;
	private ServiceConfig serviceConfig;
	private int startType;
	/**
	 * The default of 10 applies only to objects built in code; decodeJSON always assigns the value
	 * read under timeout.
	 */
	private int timeout = 10;

	@Override
	public void queryDependencies(DependencyQueryEngine e)
	{
		super.queryDependencies(e);
		// The asset is tested under OBJ_ASSET and the service name under OBJ_WIN_SERVICE, both
		// against the same engine.
		e.testMatch(DependencyQuery2.OBJ_ASSET, asset);
		e.testMatch(DependencyQuery2.OBJ_WIN_SERVICE, service);
	}

	@Override
	public void replace(ReplaceSession e)
	{
		super.replace(e);
		// Only the asset name goes through the replace session; the service name and the nested
		// ServiceConfig are left unchanged.
		asset = e.replaceString(DependencyQuery2.OBJ_ASSET, asset);
	}

	@Override
	public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query)
	{
		Dependency[] rc;
		
		// Only asset queries can match. For example, asset "db01" with query id "db01" gives one
		// Dependency, while a null asset, an asset containing "${", or any other query type gives
		// null.
		if (query.getType() == DependencyQuery2.OBJ_ASSET)
		{
			String assetName = asset;
			// unresolved variable references cannot be matched
			if (assetName == null || assetName.contains("${"))
				return null;
			else if (assetName.equals(query.getId()))
			{
				rc = new Dependency[1];
				rc[0] = new Dependency(2, workflowName, workflowId, otherName);
				return rc;
			}
		}
		return null;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
	{
		b.startObject();
		super.encodeJSON(b);
		// serviceConfig is appended as a nested value even when it was never set, and decodeJSON
		// reads it back with readObject under the same key.
		return b.append("action", action).append("asset", asset).append("service", service).append("startType", startType)
				.append("serviceConfig", serviceConfig)
				.append("timeout", timeout)
				.endObject();
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
	{
		super.decodeJSON(jb);
		// Each value is fetched by its key name after the inherited fields, so serviceConfig can
		// be read last even though it is written before timeout.
		action = jb.readInt("action");
		asset = jb.readString("asset");
		service = jb.readString("service");
		startType = jb.readInt("startType");
		timeout = jb.readInt("timeout");
		serviceConfig = (ServiceConfig)jb.readObject(ServiceTaskConfig.ServiceConfig.class, "serviceConfig");
		return jb;
	}

	@Override
	public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr)
	{
		// Always returns exactly one requirement, built from the asset name alone; action, service
		// and the manager argument play no part.
		ApprovalRequirement[] rc = new ApprovalRequirement[1];
		rc[0] = ApprovalRequirementFactory.buildForAsset(asset);
		return rc;
	}

	@Override
	public int hashCode()
	{
		// Mixes the inherited hash with the same six fields that equals compares, multiplying by
		// 79 at each step, so equal configs hash equally.
		int hash = 5 + super.hashCode();
		hash = 79 * hash + this.action;
		hash = 79 * hash + Objects.hashCode(this.asset);
		hash = 79 * hash + Objects.hashCode(this.service);
		hash = 79 * hash + Objects.hashCode(this.serviceConfig);
		hash = 79 * hash + this.startType;
		hash = 79 * hash + this.timeout;
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		if (!super.equals(obj))
		{
			return false;
		}
		// Compares the primitives first, then the strings, and then the nested ServiceConfig
		// through its own equals.
		final ServiceTaskConfig other = (ServiceTaskConfig) obj;
		if (this.action != other.action)
		{
			return false;
		}
		if (this.startType != other.startType)
		{
			return false;
		}
		if (this.timeout != other.timeout)
		{
			return false;
		}
		if (!Objects.equals(this.asset, other.asset))
		{
			return false;
		}
		if (!Objects.equals(this.service, other.service))
		{
			return false;
		}
		if (!Objects.equals(this.serviceConfig, other.serviceConfig))
		{
			return false;
		}
		return true;
	}
}
