/*
 * Prices one position for a workflow session. getPrice resolves the instrument's income currency,
 * and that currency's optional income instrument, through the model's lookups. It then fetches a
 * quote cr at the close or market time and computes native value and profit/loss by instrument
 * type: futures by decimal action, options by expiry disposition, and everything else from closing
 * minus opening price. Finally it converts the results to the default currency by multiplying with
 * cr unless the currency already is the default.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.InstrTypeMaster;
import com.senex.tableObj.Instrument;
import com.dallara.situate.Attribute;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * PriceEngine holds the pricing code 
 * 
 * 
 */
public class PriceEngine 
{
	public static Log log = LogFactory.getLog(DataModel.class);
	DataModelImpl model;

	PriceEngine (DataModelImpl model) 
	{
		this.model = model;
	}

	/**
	 * quantity scales every native amount, disposition is read only for options, and strikePrice
	 * and putCall only for expired options.
	 */
	public Price getPrice (
	  Session ssn,
	  int accountID,
	  InstrMaster instr, 
	  Date contractDate, 
	  BigDecimal strikePrice, 
	  String putCall, 
	  Date closeOrMarketTime, 
	  BigDecimal openingPrice, 
	  BigDecimal closingPriceOrMarketPrice, 
	  BigDecimal quantity, 
	  int disposition) 
	throws WorkflowException
	{
		// The currency lookup is keyed by the single income currency code, and a miss throws
		// rather than pricing without a conversion rate.
		CurrencyMaster cur = model.getCurrencyLookup().lookup(instr.getIncomeCurrCodeID());
		if (cur == null) {
			WorkflowException w = new WorkflowException("senexException", new Attribute[] {
					new Attribute("Unable to lookup income currency " + instr.getIncomeCurrCodeID())
				});
			throw w;
		}
		InstrMaster incomeInstr = null;
		// An ID of 0 means the currency has no income instrument, so incomeInstr stays null and
		// cannot serve as a quote source.
		if (cur.getInstrID() != 0) {
			incomeInstr = model.getInstrLookup().lookup(cur.getInstrID());
			if (incomeInstr == null) {
				WorkflowException w = new WorkflowException("senexException", new Attribute[] {
						new Attribute("Unable to lookup income instrument from currency " + cur.getInstrID() + ", Instrument id = " + instr.getIncomeCurrCodeID())
					});
				throw w;
			}
		}
		
		int instrID;
		BigDecimal cr = null;
		// Quote priority is the settlement instrument first, then the income instrument if that
		// quote is missing; with neither ID, cr stays null.
		if (instr.getSettleInstrID() != 0) {
			instrID = instr.getSettleInstrID();
			log.info("tring to find settle price at " + model.format(closeOrMarketTime));
			cr = model.getInstrumentQuote(ssn, accountID, closeOrMarketTime.getTime(), new Instrument(instrID, null, null, null));
			log.info("quote returns = " + cr);
			if (cr == null && incomeInstr != null) {
				// No settlement quote, fall back to the income currency quote
				log.info("failing over to income quote = " );
				instrID = incomeInstr.getID();
				cr = model.getInstrumentQuote(ssn, accountID, closeOrMarketTime.getTime(), new Instrument(instrID, null, null, null));
			}
		} else if (incomeInstr != null) {
			instrID = incomeInstr.getID();
			cr = model.getInstrumentQuote(ssn, accountID, closeOrMarketTime.getTime(), new Instrument(instrID, null, null, null));
		}
		if (cr == null) {
			@SuppressWarnings("unused")
			WorkflowException w = new WorkflowException("senexException", new Attribute[] {
					new Attribute("Unable to get quote for currency " + cur.getInstrID() + " at " + model.format(closeOrMarketTime))
				});
			cr = new BigDecimal("9999999999");
		}
		
		Price p = new Price();
		p.setIncomeInstr(incomeInstr);
		p.setIncomeCurrCodeID(instr.getIncomeCurrCodeID());
		if (InstrTypeMaster.isFuture(instr.getInstrTypeCodeID())) {
			BigDecimal deltaP;
			// With open 2 and close 4 this gives 0.5 minus 0.25 = 0.25, positive as the price
			// rises; quantity 10 then gives 2.5. A zero opening or closing price makes the R and B
			// divisions throw ArithmeticException.
			if (instr.getDecimalAction().equals("R")) {
				// Difference of the reciprocal prices
				BigDecimal ap = DataModel.one.divide(closingPriceOrMarketPrice, 22, RoundingMode.HALF_UP);
				BigDecimal bp = DataModel.one.divide(openingPrice, 22, RoundingMode.HALF_UP);
				deltaP = bp.subtract(ap).setScale(20, RoundingMode.HALF_UP);
			} else if (instr.getDecimalAction().equals("M")) {
				deltaP = closingPriceOrMarketPrice.subtract(openingPrice);
			} else if (instr.getDecimalAction().equals("B")) {
				// Price change relative to the opening price
				deltaP = closingPriceOrMarketPrice.subtract(openingPrice).divide(openingPrice, 22, RoundingMode.HALF_UP);
			} else {
				// Any decimal action other than R, M or B stops pricing.
				WorkflowException w = new WorkflowException("senexException", new Attribute[] {
						new Attribute("DecimalAction not set for instrument " + instr.getID() + " (" + instr.getRecDesc() + ")")
					});
				throw w;
			}
			// For futures the value equals the change in value. B example: open 100 and close 110
			// give 0.1, and quantity 5 gives 0.5.
			p.setNativeValue(deltaP.multiply(quantity).setScale(22, RoundingMode.HALF_UP));
			p.setNativeChangeInValue(p.getNativeValue());
		} else if (InstrTypeMaster.isOption(instr.getInstrTypeCodeID())) {
			// These asserts run only with assertions enabled; otherwise a null putCall throws only
			// where an expired option reaches a put/call comparison.
			assert strikePrice != null;
			assert putCall != null;
			/*
			 * Options have an extra term that captures the price premium, this is the
			 * amount of money that is paid when selling or buying the option
			 */
			p.setPremiumNative(openingPrice.multiply(quantity).setScale(20, RoundingMode.HALF_EVEN));
			// disposition bits: 1 = expired, 2 = expired in-the-money, 4 = expired out-of-the-money
			if ((disposition & DataModel.PRICE_DISPOSITION_EXPIRED) == 0) {
				/*
				 * Known price disposition, price given as closing price 
				 */
				p.setNativeValue(closingPriceOrMarketPrice.multiply(quantity).setScale(22, RoundingMode.HALF_UP));
				// Not expired: value is close times quantity and profit is (close minus open)
				// times quantity, so the premium is not subtracted separately.
				p.setNativeChangeInValue(closingPriceOrMarketPrice.subtract(openingPrice).multiply(quantity).setScale(22, RoundingMode.HALF_UP));
			} else {
				// An explicit in-the-money flag wins when both flags are set. With neither, a call
				// is in the money when strike is below cr, a put when strike is above it, and
				// equality counts as out of the money.
				boolean inMoney;
				BigDecimal deltaP;
				/*
				 * See if the user indicated whether the option expired in-the-money
				 * If not, apply the default decision criteria based on the strike price
				 * and the current quote
				 */
				if ((disposition & DataModel.PRICE_DISPOSITION_EXPIRED_IN_MONEY) != 0) {
					inMoney = true;
				} else if ((disposition & DataModel.PRICE_DISPOSITION_EXPIRED_OUT_MONEY) != 0) {
					inMoney = false;
				} else if (putCall.equals("C")) {
					inMoney = (strikePrice.compareTo(cr) < 0) ? true : false;
				} else {
					inMoney = (strikePrice.compareTo(cr) > 0) ? true : false;
				}
				
				if (inMoney == false) {
					/*
					 *  Expired out-of-the-money.  The option became worthless at expiration
					 *  and the price of the instrument is 0.
					 */
					p.setNativeValue(DataModel.zero);
					// Out of the money, both value and change are zero, so the premium paid is not
					// counted as a loss here.
					p.setNativeChangeInValue(DataModel.zero);
				} else {
					/*
					 * Expired in-the-money.  The option value at expiration depends on the
					 * quote relative to the strike price.
					 */
					if (putCall.equals("C")) {
						// Example call: strike 100, cr 120 and quantity 3 give deltaP 20, value
						// 60, and change 60 minus the premium (opening price times 3).
						deltaP = cr.subtract(strikePrice);
					} else {
						deltaP = strikePrice.subtract(cr);
					}
					if (cur.isIsCrypto()) {
						// For a crypto income currency the payoff is divided by cr, so 20 over 120
						// gives about 0.1667.
						deltaP = deltaP.divide(cr, 22, RoundingMode.HALF_EVEN);
					}
					p.setNativeValue(deltaP.multiply(quantity).setScale(22, RoundingMode.HALF_UP));
					p.setNativeChangeInValue(deltaP.multiply(quantity).subtract(p.getPremiumNative()).setScale(22, RoundingMode.HALF_UP));
				}
			}
		} else  {
			BigDecimal deltaP = closingPriceOrMarketPrice.subtract(openingPrice);
			p.setNativeChangeInValue(deltaP.multiply(quantity).setScale(22, RoundingMode.HALF_UP));
			p.setNativeValue(closingPriceOrMarketPrice.multiply(quantity).setScale(22, RoundingMode.HALF_UP));
		}
		
		// Default-currency prices need no conversion: base amounts reuse the native ones, so
		// premiumBase stays null for non-options.
		if (cur.getID() == model.getDefaultCurrency()) {
			p.setIncomeQuote(DataModel.one);
			p.setBaseValue(p.getNativeValue());
			p.setBaseChangeInValue(p.getNativeChangeInValue());
			p.setPremiumBase(p.getPremiumNative());
		} else {
			// Base amounts are native times cr at 20 places, so native 60 at cr 1.1 gives 66;
			// premiumBase is set only for options.
			p.setIncomeQuote(cr);
			p.setBaseValue(p.getNativeValue().multiply(cr).setScale(20, RoundingMode.HALF_UP));
			p.setBaseChangeInValue(p.getNativeChangeInValue().multiply(cr).setScale(20, RoundingMode.HALF_UP));
			if (InstrTypeMaster.isOption(instr.getInstrTypeCodeID())) {
				p.setPremiumBase(p.getPremiumNative().multiply(cr).setScale(20, RoundingMode.HALF_UP));
			}

		}
		
		return p;
	}
}
