/*
 * Collects simulated trades into one Day per processing period and writes each day to JSON files
 * under a base directory. A simulator calls startDay to select or create the current Day, then
 * addTrade appends to it. saveSimResults afterwards walks the days in creation order and writes a
 * trades file and a transactions file for each, with names built from the exchange name, account
 * id and the day's UTC start time.
 */
package com.dallara.wf.senex.sim;

import com.senex.tableObj.DbTransaction;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.senex.model.Trade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Collects the simulated trades and transactions per day and saves them as JSON files.
 */
public class SimResults {
    
    /**
     * One processing period, keyed by its start time, holding the trades and transactions recorded
     * for it.
     */
    public static class Day {
        private final ArrayList<Trade> trades = new ArrayList<Trade>();
        private final ArrayList<DbTransaction> transactions = new ArrayList<DbTransaction>();

        public Day(Date lastProcessTime, Date curProcessTime) {
            this.lastProcessTime = lastProcessTime;
            this.curProcessTime = curProcessTime;
        }
        
        private Date lastProcessTime;
        private Date curProcessTime;
        
        public Date getLastProcessTime() {
            return lastProcessTime;
        }

        public void setLastProcessTime(Date lastProcessTime) {
            this.lastProcessTime = lastProcessTime;
        }

        public Date getCurProcessTime() {
            return curProcessTime;
        }

        public void setCurProcessTime(Date curProcessTime) {
            this.curProcessTime = curProcessTime;
        }
        
        public List<Trade> getTrades() { return trades; }
        public List<DbTransaction> getTransactions() { return transactions; }
        
    }

    /**
     * Days in the order startDay first saw their start time.
     */
    private ArrayList<Day> days = new ArrayList<Day>();
    /**
     * The Day that addTrade appends to; it is null until startDay has run.
     */
    private Day cur = null;
    
    private String exchangeName;
    private int accountID;
    
    /**
     * Only the start time is compared, so a repeated start with a different end reuses the old Day
     * and keeps its original end time.
     */
    public void startDay(Date lastProcessTime, Date curProcessTime) {
        /* Try and find that day */
        for (Day d : days) {
            if (d.lastProcessTime.equals(lastProcessTime)) {
                cur = d;
                return;
            }
        }
        Day day = new Day(lastProcessTime, curProcessTime);
        days.add(day);
        cur = day;
    }

    /**
     * startDay must be called first, otherwise cur is null and this throws NullPointerException.
     */
    void addTrade(Trade t) {
        cur.trades.add(t);
    }
    
    public List<Day> getDays() {
        return days;
    }
    
    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }
    
    /**
     * Writes base/yyyy/MM/dd/trades/<exchange>-<account>-yyyy-MM-ddTHH_mm_ssZ.json and
     * base/yyyy/MM/dd/transactions/<exchange>-<account>-yyyy-MM-dd.json for each day, with every
     * date part taken from the day's start time in UTC.
     */
    public void saveSimResults(String base) throws IOException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
        df2.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat df3 = new SimpleDateFormat("HH_mm_ss");
        df3.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Day d: days) {
            Date l = d.getLastProcessTime();
            StringBuilder b = new StringBuilder();
            b.append(base);
            b.append(File.separator);
            b.append(df.format(l));
            b.append(File.separator);
            b.append("trades");
            File f = new File(b.toString());
            // The result of mkdirs is ignored; if the directory cannot be made, the FileWriter
            // below fails with FileNotFoundException.
            f.mkdirs();
            b.append(File.separator);
            // A null exchange name becomes the text "null" in the file name through string
            // concatenation.
            b.append(exchangeName);
            b.append("-");
            b.append(accountID);
            b.append("-");
            b.append(df2.format(l));
            b.append("T");
            b.append(df3.format(l));
            b.append("Z");
            b.append(".json");
            System.out.println("Saving to: " + b.toString());
            System.out.println("Trades: " + d.getTrades());
            BufferedWriter fw = null;
            try {
                fw = new BufferedWriter(new FileWriter(b.toString()));
                String s = JSONUtils.convertToJSON(2, null, d.getTrades());
                System.out.println("encoded is: " + s);
                fw.write(s);
                // The finally block closes the writer again, which Closeable permits as a no-op
                // once the stream is closed.
                fw.close();
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw ex;
            }
            catch (NoJSONMappingException ex) {
                ex.printStackTrace();
                throw new IOException(ex);
            }
            catch (Throwable t) {
                t.printStackTrace();
                throw new IOException(t);
            }
            finally {
                if (fw != null) fw.close();
            }
            
            b = new StringBuilder();
            b.append(base);
            b.append(File.separator);
            b.append(df.format(l));
            b.append(File.separator);
            b.append("transactions");
            f = new File(b.toString());
            f.mkdirs();
            b.append(File.separator);
            b.append(exchangeName);
            b.append("-");
            b.append(accountID);
            b.append("-");
            b.append(df2.format(l));
            // This name has no time part, so two days starting on the same UTC date write to the
            // same transactions file, and the later one replaces the earlier.
            b.append(".json");
            // Any IOException or JSON mapping failure leaves the method and skips the remaining days.
            fw = null;
            try {
                fw = new BufferedWriter(new FileWriter(b.toString()));
                String s = JSONUtils.convertToJSON(2, null, d.getTransactions());
                fw.write(s);
                fw.close();
            }
            catch (FileNotFoundException ex) {
                throw ex;
                
            }
            catch (NoJSONMappingException ex) {
                
                throw new IOException(ex);
            }
            finally {
                if (fw != null) fw.close();
            }
        }
    }
}
