package com.dallara.wf.approval;

public class ApprovalType {
	/**
	 * The approval slot is to approve a user
	 */
	public final static int USER = 1;
	
	/**
	 * The approval slot is to approve a group
	 */
	public final static int GROUP = 2;
	
	/**
	 * The approval slot is to approve a workflow for execution on
	 * a set of assets.
	 * <p>
	 * The situate attribute of policy name is the name of the workflow,
	 * the version is the name of the asset.
	 */
	public final static int WORKFLOW = 3;
	
	/**
	 * The approval slot is to approve a asset to be managed by
	 * the selected workflow.
	 * <p>
	 * The situate attribute of policy name is the name of the workflow,
	 * the version is the name of the possible asset.
	 */
	public final static int ASSET = 4;
	
	/**
	 * The approval slot is for an arbitrary straight up situate attribute.
	 * <p>
	 * This is just needed for arbitrary types.
	 */
	public final static int POLICY = 5;
	
	
	/**
	 * Each index equals the constant's value, so slot 0 is a placeholder and USER (1) maps to
	 * "user". A new type needs an entry at the index equal to its value.
	 */
	private final static String []typeName = {"","user","group","workflow", "asset", "policy"};
	
	/**
	 * Get the name for the type
	 * @param type the type to get the name of
	 * @return the name associated, null if unknown
	 */
	public static String get(int type) {
		// Zero, negative values and values past the table return null. For example, get(6) returns
		// null.
		if(type > 0 && type < typeName.length) {
			return typeName[type];
		}
		else {
			return null;
		}
	}
}
