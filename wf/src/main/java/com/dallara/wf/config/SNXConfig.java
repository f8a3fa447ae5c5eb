/*
 * Carries the setting for one operation step: an integer code taken from the OP_ constants and the
 * name of an input variable. The codes leave gaps, since 2, 5 and 6 are not defined, so a new code
 * must not collide with any listed value.
 */
package com.dallara.wf.config;

import com.dallara.wf.WorkflowConfigObject;

public class SNXConfig extends WorkflowConfigObject
{
	public static final int OP_RESET = 1;

	public static final int OP_PROCESS_JSON_TRADES = 3;
	public static final int OP_PROCESS_JSON_TRANSACTIONS = 4;
	public static final int OP_PROCESS_JSON_QUOTES = 7;
	public static final int OP_RUN_REALIZED_TRADES = 8;
	public static final int OP_RUN_M2M = 9;
	public static final int OP_RUN_SV = 10;
	public static final int OP_RUN_EGL = 11;
	public static final int OP_RUN_XM1 = 12;
	public static final int OP_RUN_XM2 = 13;
	public static final int OP_TEST_EOD = 14;
	public static final int OP_SET_ACCOUNT_TIMING = 15;
	public static final int OP_RECORD_ACCOUNT_TIMING = 16;
	public static final int OP_PROCESS_EXCHANGE_INFO= 17;
	public static final int OP_PROCESS_ONBOARD= 18;
	public static final int OP_PROCESS_JSON_POSITIONS = 19;
	public static final int OP_SET_ENTITY_TIMING = 20;
	public static final int OP_RECORD_ENTITY_TIMING = 21;
	public static final int OP_UNMATCH = 22;
	public static final int OP_PERF = 23;
	public static final int OP_PROCESS_JSON_QUOTES_RAW_TEXT = 24;
	public static final int OP_ESTABLISH_SYSPROCESSTIME = 25;
	public static final int OP_SIM_FUTURES = 26;
	public static final int OP_REBUILD_PNL_OFFSETS = 27;
	public static final int OP_PROCESS_JSON_BALANCES = 28;
	public static final int OP_BUILD_REPORT_DATA = 29;
	public static final int OP_CLEANUP = 30;
	public static final int OP_BUILD_COLLECTION = 31;
	
	
	/**
	 * Returns the raw code; nothing here checks that it is one of the OP_ values.
	 */
	public int getOperation()
	{
		return operation;
	}

	public void setOperation(int operation)
	{
		this.operation = operation;
	}

	/**
	 * Only delegates to the inherited clone, so the copy's operation and input variable are
	 * whatever that clone carries over.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public String getInputVariable() {
		return inputVariable;
	}

	public void setInputVariable(String inputVariable) {
		this.inputVariable = inputVariable;
	}

	/**
	 * Defaults to 0, which is not among the OP_ constants.
	 */
	private int operation;
	private String backupPath;
	private String inputVariable;
	static final long serialVersionUID = 7311204699894650324L;
}
