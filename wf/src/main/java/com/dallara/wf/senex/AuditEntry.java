/*
 * Collects the fields of one audit record in memory and turns them into an Audit table object.
 * create fills type, severity, trader, account, code and description from its arguments, and takes
 * the effect date and entity from the session. The setters can then change any field. build copies
 * every field onto an Audit obtained from AuditFactory. The DataModel interface accepts entries
 * through addAudit.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.Audit;
import com.senex.tableObj.AuditFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Date;

public class AuditEntry {
	// ------------------- types ------------------------------
	public final static int TYPE_EOD = 1;
	public final static int TYPE_CUSTOMER_MESSAGE = 2;
	public final static int SV_INFO = 1;
	public final static int SV_WARNING = 2;
	public final static int SV_ERROR = 3;
	public final static int ATTACH_TRADE = 1;
	public final static int ATTACH_TRADER = 2;
	public final static int ATTACH_INSTRUMENT = 3;
	public final static int ATTACH_CURRENCY = 4;

	/**
	 * Audit codes are grouped in blocks of one hundred by prefix: 1 for SNX, 101 to 104 for M2M,
	 * 201 to 204 for QUOTE, 301 for PNLREV and 401 to 404 for RT.
	 */
	public static int C_SNX_POS_NOINSTRUMENT = 1;
	public static int C_M2M_UNABLE_TO_LOOKUP_INSTRMASTER = 101;
	public static int C_M2M_UNABLE_TO_LOOKUP_NO_QUOTE = 102;
	public static int C_M2M_NO_MAPPING = 103;
	public static int C_M2M_ILLEGAL_TYPE = 104;

	public static int C_QUOTE_MISSING = 201;
	public static int C_QUOTE_NOCURRENCY = 202;
	public static int C_QUOTE_NOINSTRUMENT = 203;
	public static int C_QUOTE_INACCURATE = 204;

	public static int C_PNLREV_NOPRICE = 301;

	public static int C_RT_XFERDIFF = 401;
	public static int C_RT_XFERNOLOTS = 402;
	public static int C_RT_MAKEINCOMPLETE = 403;
	public static int C_RT_LOGIC_ERROR1 = 404;

	private int type;
	private int severity;
	private int entityID;
	private int traderID;
	private int accountID;
	private Date effectDate;
	private int code;
	private String description;
	private String exception;
	private String error;
	/**
	 * These stay 0 and null unless setAttachType and setAttachTo are called, and build passes them
	 * to the Audit unchanged.
	 */
	private int attachType = 0;
	private String attachTo = null;
	
	
	
	/** create a new audit entry of the specified type, code and description
	 * @param type
	 * @param int code
	 * @param String description
	 */
	
	public static AuditEntry create(Session ssn, int type, int severity, int traderID,int accountID, int code, String description) {
		// The session must be non-null, since the effect date comes from its current process time
		// and the entity from its entity ID. Call setEffectDate or setEntityID afterwards to
		// override either one.
		AuditEntry a = new AuditEntry();
		a.type = type;
		a.severity = severity;
		a.traderID = traderID;
		a.accountID = accountID;
		a.code = code;
		a.description = description;
		a.effectDate = ssn.getCurProcessTime();
		a.entityID = ssn.getEntityID();
		return a;
	}
	
	/**
	 * Renders the full stack trace, including the causes that printStackTrace prints, into the
	 * exception text. The String overload below replaces this text with whatever is passed, and a
	 * null Throwable throws NullPointerException.
	 */
	public void setException(Throwable t) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    exception = sw.toString(); // stack trace as a string
	    pw.close();
	}
	
	/** set the type for the entry
	 * @param int type
	 */
	public void setType(int type) {
		this.type = type;
	}
	/** @param int severity
	 */
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	/** @param int the entity this applies to (overrides automatic entity association by session)
	 */
	public void setEntityID(int entityID) {
		this.entityID = entityID;
	}
	/** @param int traderID 
	 */
	public void setTraderID(int traderID) {
		this.traderID = traderID;
	}
	/** @param int accountID 
	 */
	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}
	/** @param Date effectDate 
	 */
	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
		
	}
	/** @param int code 
	 */
	public void setCode(int code) {
		this.code = code;
	}
	/** @param String description 
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/** @param String exception
	 */
	public void setException(String exception) {
		this.exception = exception;
	}
	/** @param String error
	 */
	public void setError(String error) {
		this.error = error;
	}
	
	public void setAttachType(int attachType) {
		this.attachType = attachType;
	}
	
	public void setAttachTo(String attachTo) {
		this.attachTo = attachTo;
	}
	/**
	 * @return Audit instance 
	 */
	Audit build() {
		// Copies the current field values onto an Audit from the factory, so setter calls made
		// later do not reach this Audit. effectDate must be set, either by create or by
		// setEffectDate, or the Timestamp conversion below throws NullPointerException.
		Audit a = AuditFactory.instance().create();
		a.setAuditType(type);
		a.setSeverity(severity);
		a.setEntityID(entityID);
		a.setTraderID(traderID);
		a.setAccountID(accountID);
		a.setEffectDate(new Timestamp(effectDate.getTime()));
		a.setCode(code);
		a.setDescription(description);
		a.setException(exception);
		a.setError(error);
		a.setAttachTo(attachTo);
		a.setAttachType(attachType);
		return a;
	}	
}
