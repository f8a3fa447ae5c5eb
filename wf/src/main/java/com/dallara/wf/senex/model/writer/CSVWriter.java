/*
 * Writes trades as comma-separated rows under a fixed header, with dates in UTC as month/day/year
 * and a 24-hour time. writeTradeHeading prints the column names, and write prints one matching row
 * per trade straight to the given stream. format is used for both the trade timestamp and any
 * contract date.
 */
package com.dallara.wf.senex.model.writer;

import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.model.Fee;
import com.dallara.wf.senex.model.Trade;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import net.fortuna.ical4j.model.TimeZone;

public class CSVWriter {
    private static final String CS = ",";

    /**
     * One UTC Calendar shared by all callers and created on first use. format is synchronized
     * because it sets the time on this shared instance.
     */
    private static Calendar formatCalendar = null;
    public static synchronized String format(Date date) {
        if (formatCalendar == null) {
            formatCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        // A null date prints as the epoch in the same layout.
        if (date == null) {
            return "01/01/1970 00:00:00";
        }
        formatCalendar.setTime(date);
        StringBuilder builder = new StringBuilder();

        // First month
        int value = formatCalendar.get(Calendar.MONTH) + 1;
        // Calendar months run 0-11, hence the +1 above. Each field below 10 is zero-padded, e.g. 5
        // Jan 2021 07:03:09 UTC gives "01/05/2021 07:03:09.".
        if (value<10) {
            builder.append("0");
        }
        builder.append(value).append("/");

        // Then day
        value = formatCalendar.get(Calendar.DAY_OF_MONTH);
        if (value<10) {
            builder.append("0");
        }
        builder.append(value).append("/");

        // Then year
        value = formatCalendar.get(Calendar.YEAR);
        builder.append(value).append(" ");

        // Then hours (24 clock)
        value = formatCalendar.get(Calendar.HOUR_OF_DAY);
        if (value<10) {
            builder.append("0");
        }
        builder.append(value).append(":");

        // Then minutes
        value = formatCalendar.get(Calendar.MINUTE);
        if (value<10) {
            builder.append("0");
        }
        builder.append(value).append(":");

        // Then seconds
        value = formatCalendar.get(Calendar.SECOND);
        if (value<10) {
            builder.append("0");
        }
        builder.append(value).append(".");

        return builder.toString();
    }

    /**
     * Prints the fixed header; the trade argument is not read.
     */
    public static void writeTradeHeading(PrintStream out, Trade t) {
        out.println("Id,Time,Type,Side,Quantity,Instrument,Price,Fee,FeeCCY");
    }

    public static void write(PrintStream out, Trade t) {
        out.print(t.getId());
        out.print(CS);
        out.print(format(t.getTimestamp()));
        out.print(CS);
        out.print(t.getInstrumentType());
        out.print(CS);
        out.print(t.getSide());
        out.print(CS);
        out.print(t.getQuantity());
        out.print(CS);
        // A dated contract gets its formatted contract date appended. When a put/call is set, the
        // put/call and plain strike come first, as in X-P-100-<date>. An undated future gets
        // -PERPETUAL instead.
        String instr = t.getInstrument();
        if (t.getContractDate() != null) {
            if (t.getPutCall() != null) {
                instr = instr + "-" + t.getPutCall() + "-" + t.getStrike().toPlainString() + "-" + format(t.getContractDate());
            } else {
                instr = instr + "-" + format(t.getContractDate());
            }
        } else if (t.getInstrumentType().equals("future")) {
            instr = instr + "-PERPETUAL";
        }
        out.print(instr);
        out.print(CS);
        out.print(t.getPrice());
        out.print(CS);
        // The Fee column is positive fees minus negative fees. FeeCCY is the asset of the last fee
        // visited, or empty when there are none.
        BigDecimal total = DataModel.zero;
        String asset = "";
        if (t.getFees() != null) {
            for (Fee fee : t.getFees().getPositiveFees()) {
                total = total.add(fee.getAmount());
                asset = fee.getAsset();
            }
            for (Fee fee : t.getFees().getNegativeFees()) {
                total = total.subtract(fee.getAmount());
                asset = fee.getAsset();
            }
        }
        out.print(total.toPlainString());
        out.print(CS);
        out.print(asset);
        out.println();
    }
}
