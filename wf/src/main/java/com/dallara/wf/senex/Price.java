/*
 * Holds one result of PriceEngine.getPrice: the position's value and its price-based profit/loss
 * in the instrument's native currency, the same two amounts converted to the default currency with
 * incomeQuote, and for options the premium in both currencies. Fields are set only through the
 * setters, with no checks or defaults beyond Java's null and zero.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.InstrMaster;

import java.math.BigDecimal;

public class Price {
	/**
	 * The engine sets native amounts to 22 decimal places and base amounts to 20.
	 */
	private BigDecimal nativeValue;
	private BigDecimal baseValue;
	private BigDecimal incomeQuote;
	/**
	 * Stays null unless the engine priced an option, and premiumBase is then null as well.
	 */
	private BigDecimal premiumNative;
	private BigDecimal premiumBase;
	private InstrMaster incomeInstr;
	/**
	 * Copied from the instrument even when its currency has no income instrument, in which case
	 * incomeInstr is null.
	 */
	private int incomeCurrCodeID;
	private BigDecimal nativeChangeInValue;
	private BigDecimal baseChangeInValue;
	
	public BigDecimal getNativeValue() {
		return nativeValue;
	}
	public void setNativeValue(BigDecimal nativePrice) {
		this.nativeValue = nativePrice;
	}
	public BigDecimal getBaseValue() {
		return baseValue;
	}
	public void setBaseValue(BigDecimal basePrice) {
		this.baseValue = basePrice;
	}
	/**
	 * A profit/loss amount calculated by looking at the change in market value (or change
	 * in opening/closing price) during the time that an position was open.  This does
	 * not contain any commissions.  This is price based profit/loss.
	 */
	public BigDecimal getNativeChangeInValue() {
		return nativeChangeInValue;
	}
	public void setNativeChangeInValue(BigDecimal nativeChangeInValue) {
		this.nativeChangeInValue = nativeChangeInValue;
	}
	public BigDecimal getBaseChangeInValue() {
		return baseChangeInValue;
	}
	public void setBaseChangeInValue(BigDecimal baseChangeInValue) {
		this.baseChangeInValue = baseChangeInValue;
	}
	public int getIncomeCurrCodeID() {
		return incomeCurrCodeID;
	}
	public void setIncomeCurrCodeID(int currCodeID) {
		this.incomeCurrCodeID = currCodeID;
	}
	public BigDecimal getIncomeQuote() {
		return incomeQuote;
	}
	public void setIncomeQuote(BigDecimal incomeQuote) {
		this.incomeQuote = incomeQuote;
	}
	public InstrMaster getIncomeInstr() {
		return incomeInstr;
	}
	public void setIncomeInstr(InstrMaster incomeInstr) {
		this.incomeInstr = incomeInstr;
	}
	public BigDecimal getPremiumNative() {
		return premiumNative;
	}
	public void setPremiumNative(BigDecimal premium) {
		this.premiumNative = premium;
	} 
	public BigDecimal getPremiumBase() {
		return premiumBase;
	}
	public void setPremiumBase(BigDecimal premiumBase) {
		this.premiumBase = premiumBase;
	}
	@Override
	public String toString () {
		StringBuilder b = new StringBuilder();
		b.append("{ nativeValue = ")
		 .append(nativeValue.toPlainString())
		 .append(", baseValue = ")
		 .append(baseValue.toString())
		 .append(", nativeChangeInValue = ")
		 .append(nativeChangeInValue.toPlainString())
		 .append(", baseChangeInValue = ")
		 .append(baseChangeInValue.toString())
		 .append(", incomeQuote = ")
		 .append(incomeQuote.toPlainString())
		 .append(", premiumNative = ")
		 .append((premiumNative != null) ? premiumNative.toPlainString() : "null")
		 .append(", premiumBase = ")
		 .append((premiumBase != null) ? premiumBase.toPlainString() : "null")
		 .append(" }");
		return b.toString();
	}
	
}
