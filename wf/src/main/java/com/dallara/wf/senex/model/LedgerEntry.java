/*
 * Mutable holder for the fields of one general-ledger entry, filled through setters and turned
 * into a GeneralLedger row object by toGeneralLedger. That call gives each row its own generated
 * id with an "onb-" prefix. It uses the effect date as both the effect and the entry timestamp.
 * The locked flag is copied to the base-locked column.
 */
package com.dallara.wf.senex.model;

import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.dallara.situate.SituateFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A new ledger entry for batches of entries
 *
 */
public class LedgerEntry {

	private String source;
	private int tradeAcctNumID;
	private int gLAcctNumID;
	private int traderIdentID;
	private Date effectDate;
	private BigDecimal nativeAmount;
	private BigDecimal baseAmount;
	private int currCodeID;
	private boolean locked;
	private int entityID;
	private String ticket;
	private String memo;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getTradeAcctNumID() {
		return tradeAcctNumID;
	}

	public void setTradeAcctNumID(int tradeAcctNumID) {
		this.tradeAcctNumID = tradeAcctNumID;
	}

	public int getgLAcctNumID() {
		return gLAcctNumID;
	}

	public void setgLAcctNumID(int gLAcctNumID) {
		this.gLAcctNumID = gLAcctNumID;
	}

	public int getTraderIdentID() {
		return traderIdentID;
	}

	public void setTraderIdentID(int traderIdentID) {
		this.traderIdentID = traderIdentID;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	public BigDecimal getNativeAmount() {
		return nativeAmount;
	}

	public void setNativeAmount(BigDecimal nativeAmount) {
		this.nativeAmount = nativeAmount;
	}

	public BigDecimal getBaseAmount() {
		return baseAmount;
	}

	public void setBaseAmount(BigDecimal baseAmount) {
		this.baseAmount = baseAmount;
	}

	public int getCurrCodeID() {
		return currCodeID;
	}

	public void setCurrCodeID(int currCodeID) {
		this.currCodeID = currCodeID;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getEntityID() {
		return entityID;
	}

	public void setEntityID(int entityID) {
		this.entityID = entityID;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * effectDate must be set before calling, since getTime is called on it. Each call makes a
	 * fresh id, so calling twice yields two distinct entries with the same content.
	 */
	public GeneralLedger toGeneralLedger() {

		GeneralLedger gl = GeneralLedgerFactory.instance().create();
		String id = "onb-" + SituateFactory.getInstance().makeMiniGUID();
		gl.setJeNumId(id);
		gl.setSource(source);
		gl.setTradeAcctNumID(tradeAcctNumID);
		gl.setGLAcctNumID(gLAcctNumID);
		gl.setTraderIdentID(traderIdentID);
		gl.setEffectDate(new Timestamp(effectDate.getTime()));
		// The entry date is taken from the effect date, not from the current time.
		gl.setEntryDate(new Timestamp(effectDate.getTime()));
		gl.setNativeAmount(nativeAmount);
		gl.setBaseAmount(baseAmount);
		gl.setCurrCodeID(currCodeID);
		// The single locked flag maps to the row's base-locked setting.
		gl.setIsBaseLocked(locked);
		gl.setEntityID(entityID);
		gl.setTicket(ticket);
		gl.setMemo(memo);
		return gl;
	}

}
