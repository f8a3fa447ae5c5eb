/*
 * Simulates one day of futures trading for a single instrument by splitting the period into random
 * time boxes and, in each box, choosing the pair of stored quotes whose round trip best hits a
 * random income target. sim draws a daily gain rate from the day's quote statistics that
 * loadPrices fills in. For each box it passes a TradeBox to fitTrades, which records an opening
 * and a closing Trade in the shared SimResults. Any shortfall in one box is carried into the next
 * box's target, and the summed gains become the new value.
 */
package com.dallara.wf.senex.sim;

import com.senex.tableObj.InstrTypeMaster;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.ImportSession;
import com.dallara.wf.senex.Price;
import com.dallara.wf.senex.model.Fee;
import com.dallara.wf.senex.model.Fees;
import com.dallara.wf.senex.model.Trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * These will make trades of approximately the target number of traded future lots, trying to reach the targeted
 * daily percent revenue from that many lots.
 * @see TradeSim
 */
public class FuturesTradeSim extends TradeSim {

    
    /**
     * Yearly gain fraction; sim divides it by 365, so 0.18 gives about 0.000493 per day before the
     * random and scaling factors.
     */
    private static final double averageGain = (0.18)   ;
    
    public FuturesTradeSim(DataModel model, ImportSession ssn, int instrID, String instrName) throws WorkflowException {
        super(model, ssn, instrID, instrName);        
    }

    /**
     * results.startDay must run before fitTrades adds trades, and the time fields must be set
     * before loadPrices, which reads them in its query.
     */
    public BigDecimal sim(SimResults results, Date lastProcessTime, Date curProcessTime, BigDecimal curValue) throws WorkflowException {
        this.curValue = curValue;
        this.results = results;
        this.lastProcessTime = lastProcessTime;
        this.curProcessTime = curProcessTime;
        
        results.startDay(lastProcessTime, curProcessTime);
        
        BigDecimal value = curValue;
        ssn.taskLog().println("Starting simulation. curValue = " + curValue);
        loadPrices();
        
        // Without quotes avg, open and close stay unset, so the day returns its value unchanged
        // instead of dividing by a missing average.
        if (totalQuotes == 0) {
            ssn.taskLog().println("No quotes for this day, skipping");
            return curValue;
        }
        
        ssn.taskLog().println("    high = " + high.toPlainString() + 
                              ", low = " + low.toPlainString() +
                              ", open = " + open.toPlainString() +
                              ", close = " + close.toPlainString());
                              
        // Open minus low sets the spread of the gain draw, so a day that never traded below its
        // open gives zero spread and d is exactly 1.154*averageGain/365.
        BigDecimal dayChange = open.subtract(low);
        
        // Dividing a draw centred on avg by avg gives a factor near 1, so d is typically about
        // 1.154*0.18/365 ≈ 0.000569, and it can be negative when the draw falls below zero.
        double d = 1.154*getGaussian(avg.doubleValue(), dayChange.doubleValue() *6.0)/avg.doubleValue() * averageGain/365.0;
        ssn.taskLog().println("Average gain = " + averageGain);
        ssn.taskLog().println("Today's gain = " + d);
        
        // The trade count is a draw around 10 with spread 3, rounded up and floored at 1, so the
        // box width below never divides by zero.
        int t = (int)Math.ceil(super.getGaussian(10,3));
        if (t < 1) t = 1;
        ssn.taskLog().println("Today's trades = " + t);
        long range = curProcessTime.getTime() - lastProcessTime.getTime();
        // Integer division: with a range of 86400000 ms and t = 7, each box is 12342857 ms wide,
        // and the last 1 ms falls outside every box.
        long increment = range / t;
        
        // Shortfall from the previous box, in value units, added to the next box's income target.
        BigDecimal missed = DataModel.zero;
        
        for (int i = 0; i < t ; i++) {            
            TradeBox b = this.new TradeBox();
            if (i == 0) b.start = lastProcessTime;
            else b.start = new Date(lastProcessTime.getTime() + (increment*i));
            long e = lastProcessTime.getTime() + (increment*(i+1));
            if (e > curProcessTime.getTime()) e = curProcessTime.getTime();
            b.end = new Date(e);
            // random part from 3/4*d to (3/4*d + 1/4*d = d)
            b.gainTarget = d*3/4 + (fRandom.nextDouble()*d*1/4);
            // Each box aims at its share of gainTarget*curValue; with curValue 10000, gainTarget
            // 0.0005 and t = 10, the target is 0.5.
            b.income = new BigDecimal(b.gainTarget).multiply(curValue).divide(new BigDecimal(t), 20, RoundingMode.HALF_EVEN);
            b.income = b.income.add(missed);
            ssn.taskLog().println("Trade Box: " + i + ", start = " + model.format(b.start) + ", end = " + model.format(b.end) + ", gainTarget = " + b.gainTarget + ", income = " + b.income);
            BigDecimal at = fitTrades(b);
            value = value.add(at);
            // A box with no winner returns zero, so its whole target rolls forward; the last box's
            // shortfall is dropped.
            missed = b.income.subtract(at);
        }
        this.curValue = value;
        ssn.taskLog().println("Final value = " + value.toPlainString());
        return value;
    }

    // next id used for the simulated trades and orders
    int id = 6789154;
    
    /**
     * Tries every ordered pair of quotes inside the box (quadratic in the number of quotes) and
     * keeps the one with the lowest score. It writes the opening and closing trades for that pair
     * and returns the gain net of the fixed fee, or zero when no pair qualifies.
     */
    BigDecimal fitTrades(TradeBox b) throws WorkflowException {
        double minScore = Double.MAX_VALUE;
        Quote minQa = null;
        Quote minQb = null;
        BigDecimal minLots = null;
        Price minP = null;
        for (int i=0; i < quotes.size(); i++) {
            Quote qA = quotes.get(i);
            // Both box ends are inclusive, so a quote exactly on a boundary can serve two adjacent
            // boxes.
            if (qA.time.getTime() < b.start.getTime() || qA.time.getTime() > b.end.getTime()) continue;
            // Starting at i+1 makes qB come after qA in query order, so qB is the closing quote.
            for (int j= i+1; j < quotes.size(); j++) {
                Quote qB = quotes.get(j);
                if (qB.time.getTime() < b.start.getTime() || qB.time.getTime() > b.end.getTime()) continue;
                Price p = model.getPrice(ssn, 0, instr, null, null, null, qB.time, qA.price, qB.price, DataModel.one, 0);
                // A zero one-lot value would make the lot division below fail, so such pairs are
                // skipped.
                if (p.getBaseValue().compareTo(DataModel.zero) == 0) continue;
                BigDecimal lots = b.income.divide(p.getBaseValue(), 20, RoundingMode.HALF_EVEN);
                // Lots are rounded before repricing, so diff measures the error left after
                // rounding and not the raw fit.
                lots = saneLots(lots);
                Price p2 = model.getPrice(ssn, 0, instr, null, null, null, qB.time, qA.price, qB.price, lots, 0);
                BigDecimal diff = p2.getBaseValue().subtract(b.income);
                double score = score(diff, lots, qA, qB);
                if (score < minScore) {
                    minScore = score;
                    minLots = lots;
                    minQa = qA;
                    minQb = qB;
                    minP = p2;
                }   
            }
        }
        if (minP != null) {
            ssn.taskLog().println("    WINNER: lots = " + minLots.toPlainString() + ", t1 = " + model.format(minQa.time) + ", t2 = " + model.format(minQb.time) + ", score = " + minScore + ", baseGain = " + minP.getBaseValue());
            
            Trade t = new Trade();
            String of = "" + id++;
            // The same amount is charged as a fee on the opening trade and subtracted from the
            // returned gain.
            BigDecimal tf = new BigDecimal("0.0132");
            Fees fs = new Fees();
            // The fee is expressed in the income instrument, converted by the opening quote's
            // price at 22 decimal places.
            Fee f = new Fee("tradingFee", tf.divide(minQa.price, 22, RoundingMode.HALF_EVEN), incomeInstr.getShortName());
            fs.add(f);
            t.setId(of);
            t.setOrderId(of);
            t.setClientOrderId("");
            t.setInstrument(instrName);
            t.setDisplayInstrument(instrName);
            t.setInstrumentType(InstrTypeMaster.typeFromID(instr.getInstrTypeCodeID()));
            t.setQuantity(minLots);
            // The opening side follows the sign of the lot count; the closing trade uses the
            // opposite sign and side.
            t.setSide(minLots.compareTo(DataModel.zero) < 0 ? "sell" : "buy");
            t.setStatus("filled");
            t.setTimestamp(minQa.time);
            t.setType("market");
            t.setPrice(minQa.price);
            t.setFees(fs);
            results.addTrade(t);
            
            t = new Trade();
            of = "" + id++;
            t.setId(of);
            t.setOrderId(of);
            t.setClientOrderId("");
            t.setInstrument(instrName);
            t.setDisplayInstrument(instrName);
            t.setInstrumentType(InstrTypeMaster.typeFromID(instr.getInstrTypeCodeID()));
            // The closing trade carries an empty Fees, so the fee appears only once per pair.
            t.setQuantity(minLots.multiply(DataModel.negativeOne));
            t.setSide(minLots.compareTo(DataModel.zero) > 0 ? "sell" : "buy");
            t.setStatus("filled");
            t.setTimestamp(minQb.time);
            t.setType("market");
            t.setPrice(minQb.price);
            t.setFees(new Fees());
            results.addTrade(t);
            
            // The caller subtracts this from the box income to get the carried shortfall.
            return(minP.getBaseValue().subtract(tf));
        }
        ssn.taskLog().println("NO WINNER");
        return DataModel.zero;        
    }

    /**
     * Score how close the gain is to our target, the size of the lots, and the time between the two quotes.
     * @param diff difference between the achieved gain and the target income
     * @param lots the lots traded
     * @param qA the opening quote
     * @param qB the closing quote
     * @return the score; lower is better
     */
    double score(BigDecimal diff, BigDecimal lots, Quote qA, Quote qB) {
        double d = diff.doubleValue();
        double l = lots.doubleValue();
        /* The lower the score, the better. */
        if (Math.abs(l) < 10) l = 100000;
        // With diff 2, lots 50 and quotes 60000 ms apart, the score is 10 + 50 - 20 = 40. Fewer
        // than 10 lots scores as 100000 lots, so such pairs lose to almost any alternative. The
        // long division truncates, so gaps under 3000 ms add no bonus.
        return Math.abs(d)*5 + (Math.abs(l )) - (Math.abs(qA.time.getTime() - qB.time.getTime())/3000);
    }
    
    /**
     * Round lot counts off so they are "pretty": the magnitude is rounded up to the next tenth of a power
     * of ten, keeping the sign.
     * 
     * @param d the raw lot count
     * @return the rounded lot count
     */
    BigDecimal saneLots(BigDecimal d) {
        boolean neg = false;
        double dx = d.doubleValue();
        if (dx < 0) {
            neg = true;
            dx = dx * -1;
        }
        double e = Math.log10(dx);
        // Rounding the exponent up to one decimal gives the steps: 237 has log10 2.3747, which
        // becomes 2.4, and 10^2.4 ≈ 251.19 rounds to 251, while -237 becomes -251.
        e = Math.ceil(e*10)/10;
        BigDecimal a =  new BigDecimal(Math.pow(10, e)).setScale(0, RoundingMode.HALF_EVEN);
        if (neg) a = a.multiply(DataModel.negativeOne);
        return a;
    }
    
}
