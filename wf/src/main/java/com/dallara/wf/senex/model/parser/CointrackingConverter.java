/*
 * Turns an exported comma-separated trade history into an Onboard structure of per-account
 * transactions. loadMappingFile has to run first: it fills accountMap, which links each value of
 * the export's account column to an account, trader and exchange id. If the map is empty, every
 * row is logged as unmapped. convertFile then reads the export and keeps rows inside [start, end).
 * It turns each kept row into a Transaction and groups them in accounts by account id through
 * findAccount. At the end it builds one Onboard.Account per group, looking the trader id back up
 * in accountMap. Both maps are instance fields, so repeated conversions on one instance add to the
 * same groups.
 */
package com.dallara.wf.senex.model.parser;

import com.dallara.situate.AnyConverter;
import com.dallara.situate.Attribute;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.ImportSession;
import com.dallara.wf.senex.model.Fee;
import com.dallara.wf.senex.model.Fees;
import com.dallara.wf.senex.model.Onboard;
import com.dallara.wf.senex.model.Trade;
import com.dallara.wf.senex.model.Transaction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CointrackingConverter {
    /**
     * Transactions grouped by mapped account id. findAccount fills it as rows arrive, and the end
     * of convertFile reads it to build the Onboard accounts.
     */
    HashMap<Integer,ArrayList<Transaction>> accounts = new HashMap<>();

    /**
     * Pairs the converted Onboard with the number of problems logged while building it. Rows that
     * converted are kept even when errors is non-zero, so a positive count does not mean the
     * Onboard is empty.
     */
    public static class CointrackingConverterResult {
        private Onboard onboard;
        private int errors;

        public CointrackingConverterResult(Onboard onboard, int errors) {
            this.onboard = onboard;
            this.errors = errors;
        }

        public Onboard getOnboard() { return onboard; }

        public void setOnboard(Onboard onboard) { this.onboard = onboard; }

        public int getErrors() { return errors; }

        public void setErrors(int errors) { this.errors = errors; }
    }

    /**
     * One mapping-file line: the account, trader and exchange ids that a value of the export's
     * account column stands for.
     */
    class MapEntry {
        private int accountId;
        private int traderId;
        private int exchangeId;

        public MapEntry(int accountId, int traderId, int exchangeId) {
            this.accountId = accountId;
            this.traderId = traderId;
            this.exchangeId = exchangeId;
        }

        public int getAccountId() {
            return accountId;
        }

        public int getTraderId() {
            return traderId;
        }

        public int getExchangeId() {
            return exchangeId;
        }
    }

    /**
     * Keyed by the trimmed first column of each mapping-file line. A repeated key keeps the last
     * line read.
     */
    HashMap<String,MapEntry> accountMap = new HashMap<>();

    private MapEntry findMapEntry(String key) {
        return accountMap.get(key);
    }

    /**
     * Returns the transaction list for the account that an export key maps to, creating and
     * registering an empty list on first use so later rows for that account append to it. Returns
     * null when the key is not mapped, which convertFile counts as a row error. Different keys
     * mapped to the same account id share one list.
     */
    private ArrayList<Transaction> findAccount(String acct) {
        MapEntry entry = accountMap.get(acct);
        if (entry == null) {
            return null;
        }
        ArrayList<Transaction> accountTransactions = accounts.get(entry.getAccountId());
        if (accountTransactions == null) {
            accountTransactions = new ArrayList<>();
            accounts.put(entry.getAccountId(), accountTransactions);
        }
        return accountTransactions;
    }

    /**
     * Convert a file from cointracking into a standard Senex Onboard structure.
     * @param importSession the import session for logging
     * @param path the path to the file on disk
     * @param start the start of the period to convert (inclusive)
     * @param end the end of the period to convert (exclusive)
     * @return result with errors and data
     */
    public CointrackingConverterResult convertFile(ImportSession importSession, String path, Date start, Date end) throws WorkflowException {
        // Counts every logged problem: unmapped accounts, rejected or unknown row types, one for
        // an unexpected failure, and accounts whose trader id is not found.
        int errors = 0;
        // Any exception from here on ends reading at that row; the catch counts it as a single
        // error. Examples are a short row, an unparsable number, or a zero quantity in a price
        // division. Transactions already grouped are still returned.
        try (FileReader fr = new FileReader(path);
             BufferedReader br = new BufferedReader(fr)) {
            // Restarts at 1 on every call, and only rows that produce a transaction take a number;
            // skipped, minting and unknown rows do not.
            int id = 1;         // Counts the id we give to the transactions we parse from each import row
            int lineNo = 1;
            String line;
            while ((line = br.readLine()) != null) {
                // The first line is the header and is skipped. lineNo still advances so log
                // messages match the file's own line numbers.
                if (lineNo == 1) {
                    lineNo++;
                    continue;
                }
                String[] data = line.split(",");
                data[5].replace("\"", "");
                // Column 8 holds the date as day.month.year followed by hours:minutes. It is
                // rebuilt as an ISO-8601 UTC string, e.g. "31.01.2021 14:05" becomes
                // "2021-01-31T14:05:00Z".
                String time = data[8].replace("\"", "");
                String[] tp = time.split(" ");
                String[] dd = tp[0].split("\\.");
                time = dd[2] + "-" + dd[1] + "-" + dd[0] + 'T' + tp[1] + ":00Z";
                Date timestamp = AnyConverter.convertToDate(new Attribute(time), "timestamp");

                // Only rows inside the requested period are converted
                if (timestamp.getTime() < start.getTime() || timestamp.getTime() >= end.getTime()) {
                    lineNo++;
                    continue;
                }
                // The type column is unquoted and lower-cased. Any type containing "fee" is folded
                // into the single "fee" case below.
                String action = data[0].replace("\"","").toLowerCase();
                if (action.contains("fee")) {
                    action = "fee";
                }
                // findAccount returns non-null only when this entry exists, so me is non-null in
                // every case of the switch below.
                MapEntry me = findMapEntry(data[5].replace("\"",""));
                ArrayList<Transaction> transactions = findAccount(data[5].replace("\"",""));
                if (transactions == null) {
                    importSession.taskLog().println("[line " + lineNo + "] Unable to find account in mapping");
                    errors++;
                    lineNo++;
                    continue;
                }
                // Columns 1 to 4 form two amount/currency pairs: an amount in column 1 with its
                // currency in column 2, and an amount in column 3 with its currency in column 4.
                data[1] = data[1].replace("\"","");
                data[2] = data[2].replace("\"","");
                data[3] = data[3].replace("\"","");
                data[4] = data[4].replace("\"","");
                switch (action) {
                    case "trade":
                        Trade t = new Trade();
                        ArrayList<Trade> trades = new ArrayList<>();
                        // With USD in column 2 the row becomes a sell of the column-4 currency,
                        // priced as column 1 / column 3 to 20 decimals. For example, 100 USD
                        // against 2 units gives a price of 50.
                        if (data[2].equals("USD")) {
                            // Selling, and the cost is given to us
                            BigDecimal qty = new BigDecimal(data[3]);
                            BigDecimal cost = new BigDecimal(data[1]);
                            t.setInstrument(data[4]);
                            t.setInstrumentType("currency");
                            t.setQuantity(qty);
                            t.setPrice(cost.divide(qty, 20, RoundingMode.HALF_EVEN));
                            t.setSide("sell");
                            t.setTimestamp(timestamp);
                            t.setDisplayInstrument(data[4]);
                            t.setId("CT-" + id++);
                            t.setOrderId(t.getId());
                        } else if (data[4].equals("USD")) {
                            // Buying, and costs are given to us
                            BigDecimal qty = new BigDecimal(data[1]);
                            // Mirror of the sell case: quantity from column 1 and cost from column
                            // 3, so 2 units against 100 USD also prices at 50.
                            BigDecimal cost = new BigDecimal(data[3]);
                            t.setInstrument(data[2]);
                            t.setInstrumentType("currency");
                            t.setQuantity(qty);
                            t.setPrice(cost.divide(qty, 20, RoundingMode.HALF_EVEN));
                            t.setSide("buy");
                            t.setTimestamp(timestamp);
                            t.setDisplayInstrument(data[2]);
                            t.setId("CT-" + id++);
                            t.setOrderId(t.getId());
                        } else {
                            // With no USD side the row is always a buy of a pair such as
                            // "!AAA/BBB". It keeps both quantities and leaves every price null.
                            BigDecimal tqty = new BigDecimal(data[1]);
                            BigDecimal bqty = new BigDecimal(data[3]);
                            // Neither side is USD, so this is the pair instrument type
                            t.setInstrument("!" + data[2] + "/" + data[4]);
                            t.setInstrumentType("pair");
                            t.setQuantity(tqty);
                            t.setBottomQuantity(bqty);
                            t.setPrice(null);
                            t.setTopPrice(null);
                            t.setBottomPrice(null);
                            t.setSide("buy");
                            t.setTimestamp(timestamp);
                            t.setDisplayInstrument(data[2] + data[4]);
                            t.setId("CT-" + id++);
                            t.setOrderId(t.getId());
                        }

                        trades.add(t);

                        // Each trade is wrapped in its own noop transaction carrying the mapped
                        // exchange id.
                        Transaction tx = new Transaction();
                        tx.setId(t.getId());        // One trade per transaction, so the same id is used
                        tx.setTime(timestamp);
                        tx.setType("noop");
                        tx.setTrades(trades);
                        tx.setExchange(me.getExchangeId());
                        tx.setTransactionId(t.getId());
                        transactions.add(tx);
                        break;

                    // A staking row becomes a staking claim of the column-1 amount in the column-2
                    // currency.
                    case "staking":
                        tx = new Transaction();
                        tx.setId("CT-" + id++);
                        tx.setTime(timestamp);
                        tx.setType("stakingClaim");
                        tx.setTransactionId(tx.getId());
                        tx.setAmount(new BigDecimal(data[1]));
                        tx.setInstrumentType("currency");
                        tx.setAsset(data[2]);
                        tx.setAssetType("currency");
                        tx.setExchange(me.getExchangeId());
                        transactions.add(tx);
                        break;

                    // Same shape as staking, typed as interest.
                    case "interest income":
                        tx = new Transaction();
                        tx.setId("CT-" + id++);
                        tx.setTime(timestamp);
                        tx.setType("interest");
                        tx.setTransactionId(tx.getId());
                        tx.setAmount(new BigDecimal(data[1]));
                        tx.setInstrumentType("currency");
                        tx.setAssetType("currency");
                        tx.setAsset(data[2]);
                        tx.setExchange(me.getExchangeId());
                        transactions.add(tx);
                        break;

                    // Minting rows are logged and counted as errors and produce no transaction.
                    case "minting":
                        importSession.taskLog().println("[line " + lineNo + "] Error: type '" + action + "' not allowed because we can't determine the instrument");
                        errors++;
                        break;

                    // A deposit reads the incoming side (columns 1 and 2). A withdrawal below
                    // reads the outgoing side (columns 3 and 4). Both carry the same fixed address
                    // string.
                    case "deposit":
                        tx = new Transaction();
                        tx.setId("CT-" + id++);
                        tx.setTime(timestamp);
                        tx.setType("deposit");
                        tx.setDirection("in");
                        tx.setTransactionId(tx.getId());
                        tx.setAmount(new BigDecimal(data[1]));
                        tx.setInstrumentType("currency");
                        tx.setAssetType("currency");
                        tx.setAsset(data[2]);
                        tx.setAddress("XXXXX");
                        tx.setExchange(me.getExchangeId());
                        transactions.add(tx);
                        break;

                    case "withdrawal":
                        tx = new Transaction();
                        tx.setId("CT-" + id++);
                        tx.setTime(timestamp);
                        tx.setType("withdrawal");
                        tx.setDirection("out");
                        tx.setTransactionId(tx.getId());
                        tx.setAmount(new BigDecimal(data[3]));
                        tx.setInstrumentType("currency");
                        tx.setAssetType("currency");
                        tx.setAsset(data[4]);
                        tx.setAddress("XXXXX");
                        tx.setExchange(me.getExchangeId());
                        transactions.add(tx);
                        break;

                    // A fee row becomes a noop transaction whose only content is one fee: the
                    // column-3 amount in the column-4 currency.
                    case "fee":
                        tx = new Transaction();
                        tx.setId("CT-" + id++);
                        tx.setTime(timestamp);
                        tx.setType("noop");
                        tx.setTransactionId(tx.getId());
                        tx.setInstrumentType("currency");
                        tx.setExchange(me.getExchangeId());
                        Fees fees = new Fees();
                        Fee fee = new Fee("fee", new BigDecimal(data[3]), data[4]);
                        fees.add(fee);
                        tx.setFees(fees);
                        transactions.add(tx);
                        break;

                    // Any other type is logged and counted; lineNo still advances after the
                    // switch.
                    default:
                        importSession.taskLog().println("[line " + lineNo + "] Error: type '" + action + "' could not be decoded");
                        errors++;
                        break;
                }
                lineNo++;

            }
        } catch (Throwable t) {
            importSession.taskLog().println("Unepected error: ");
            t.printStackTrace(importSession.taskLog());
            errors++;
        }

        // The Onboard is built even after an unexpected failure, from whatever was grouped before
        // it. Its effect date is the period start.
        Onboard onboard = new Onboard();
        onboard.setAccounts(new ArrayList<Onboard.Account>());
        onboard.setEffectDate(start);
        // Accounts come out in HashMap iteration order, not in file order.
        for (Map.Entry<Integer,ArrayList<Transaction>> entry : accounts.entrySet()) {
            int account = entry.getKey();
            int traderId = -1;
            // The trader id comes from scanning accountMap for keys mapped to this account id. If
            // several keys share the account, the last match in iteration order wins; -1 remains
            // when none match.
            for (Map.Entry<String,MapEntry> me : accountMap.entrySet()) {
                if (me.getValue().getAccountId() == account) {
                    traderId = me.getValue().getTraderId();
                }
            }
            if (traderId == -1) {
                errors++;
                importSession.taskLog().println("Trader ID for account " + account + " was not found");
            }
            Onboard.Account onboardAccount = new Onboard.Account();
            onboardAccount.setAccountId(account);
            onboardAccount.setTraderId(traderId);
            onboardAccount.setTransactions(entry.getValue());
            onboard.getAccounts().add(onboardAccount);
        }
        return new CointrackingConverterResult(onboard, errors);
    }

    /**
     * Reads key,accountId,traderId,exchangeId lines into accountMap and logs each one; there is no
     * header line, so every line must parse. Returns false on a read failure or a non-numeric id,
     * but entries read before that line stay in the map. A line with fewer than four columns
     * throws out of the method.
     */
    public boolean loadMappingFile(ImportSession importSession, String path) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(path);
            br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                String[] data = line.split(",");
                int accountId = Integer.parseInt(data[1].trim());
                int traderId = Integer.parseInt(data[2].trim());
                int exchangeId = Integer.parseInt(data[3].trim());
                importSession.taskLog().println("    " + data[0] + ": accountId = " + accountId + ", traderId = " + traderId + ", exchangeId = " + exchangeId);
                accountMap.put(data[0].trim(), new MapEntry(accountId, traderId, exchangeId));
            }
        } catch (IOException | NumberFormatException t) {
            importSession.taskLog().println("Unable to load mapping file: " + path);
            t.printStackTrace(importSession.taskLog());
            return false;
        } finally {
            if (fr != null) {
                try { fr.close(); } catch (IOException e) {}
            }
            if (br != null) {
                try { br.close(); } catch (IOException e) {}
            }
        }
        return true;
    }
}
