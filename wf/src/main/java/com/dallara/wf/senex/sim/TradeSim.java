package com.dallara.wf.senex.sim;

import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.InstrMaster;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.ImportSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * These run a really crude, simple simulation where we try to "fit" random trades into the proper slots.
 * 
 * For each day, we need to compute the target revenue, and the trades we're going to use to get there.
 * <p>
 * It uses a quote line segment fit. In other words, it stipulates that there isn't a smooth curve, but rather,
 * that the curve is a series of line segments. On that basis, any two points in the data represents a line segment.
 * We try and find the best pair that represents the revenue target.
 */
public class TradeSim {

    public static Log log = LogFactory.getLog(DataModel.class);
    DataModel model;
    
    Date lastProcessTime;
    Date curProcessTime;
    int entityID;
    int instrID;
    /**
     * loadPrices appends to this list.
     */
    ArrayList<Quote> quotes = new ArrayList<Quote>();
    protected Random fRandom = new Random();
    InstrMaster instr;
    InstrMaster incomeInstr;
    BigDecimal curValue;
    ImportSession ssn;
    protected SimResults results;
    protected String instrName;
   
    int totalQuotes;
    
    BigDecimal high;
    BigDecimal low;
    BigDecimal open;
    BigDecimal close;
    BigDecimal avg;
    
    public static class Quote {
        BigDecimal price;
        Timestamp time;
    }
    
    /**
     * One time slice of the day. start and end bound the quotes inclusively, and income is the
     * target including the carried shortfall.
     */
    class TradeBox {
        double gainTarget;
        Date start;
        Date end;
        BigDecimal income;
    }
    
    /**
     * Resolves the instrument and the instrument of its income currency. The latter names the fee
     * currency.
     */
    TradeSim(DataModel model, ImportSession ssn, int instrID, String instrName) throws WorkflowException {
        this.model = model;
        this.instrID = instrID;
        this.ssn = ssn;
        this.instrName = instrName;
        instr = model.getInstrument(instrID);
        CurrencyMaster incomeCM = this.model.getCurrencyLookup().lookup(instr.getIncomeCurrCodeID());            
        this.incomeInstr = model.getInstrument(incomeCM.getInstrID());    
    }
    
    /**
     * The second argument multiplies a unit normal, so it acts as the standard deviation.
     */
    double getGaussian(double aMean, double aVariance){
        return aMean + fRandom.nextGaussian() * aVariance;
    }
    
    /**
     * Loads quotes in the window and sets totalQuotes, high, low, and, when any quotes exist, avg,
     * open and close.
     */
    protected void loadPrices() {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        BigDecimal total = DataModel.zero;
        int n = 0;        
        try {
            c = model.getQuoteConnector().getPoolConnection();
            // Both bounds are inclusive, and only rows with no ContractDate are read.
            ps = c.prepareStatement("SELECT `Timestamp`, Price FROM Quote WHERE `Timestamp` >= ? and `Timestamp` <= ? AND ContractDate IS NULL and InstrID = ?");
            ssn.taskLog().println("lastProcessTime = " + lastProcessTime);
            ssn.taskLog().println("curProcessTime = " + curProcessTime);
            ssn.taskLog().println("instrID = " + instrID);
            ps.setTimestamp(1, new Timestamp(lastProcessTime.getTime()));
            ps.setTimestamp(2, new Timestamp(curProcessTime.getTime()));
            ps.setInt(3, instrID);
            rs = ps.executeQuery();
            while (rs.next()) {
                Quote q = new Quote();
                q.price = rs.getBigDecimal(2);
                q.time = rs.getTimestamp(1);
                quotes.add(q);
                total = total.add(q.price);
                n++;
            }    
        }
        catch (SQLException ex) {
            // On failure the quotes read so far are kept and counted.
            log.error("Unexpected exception loading price cache", ex);
        }
        catch (Throwable t) {
            log.error("Unexpected exception loading price cache", t);
        }
        finally {
            if (c != null) model.getQuoteConnector().close(c);
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException ex) {
                    
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException ex) {
                    
                }
            }
        }
        
        /* Compute high, low */
        high = DataModel.zero;
        // Zero marks low as unset until the first quote.
        low = DataModel.zero;
        for (Quote q: quotes) {
            if (q.price.compareTo(high) > 0) high = q.price;
            if (low.compareTo(DataModel.zero) == 0 || q.price.compareTo(low) < 0) low = q.price;
        }
        totalQuotes = n;
        // With no quotes, avg, open and close keep their earlier values.
        if (n > 0) {
            avg = total.divide(new BigDecimal(n),20, RoundingMode.HALF_EVEN);
            open = quotes.get(0).price;
            close = quotes.get(quotes.size()-1).price;
        }
    }
    
}
