/*
 * Computes reporting date boundaries from ISO-8601 date strings and forwards value formatting to a
 * DataModel. getReportDates turns a zoned timestamp into a CAnyMap of day, month and year
 * boundaries, each as a Date plus an ISO_INSTANT string, and adds report-range keys for the
 * "daily" and "monthly" periods. reportDateToEOD turns a yyyy-MM-dd date and an entity's
 * end-of-day time into a three-string UTC range for a day, month or year. Its overloads default
 * the method to "day" or parse a string entity id.
 */
package com.dallara.wf.var.api;

import com.senex.tableObj.EntityMaster;
import com.dallara.situate.Attribute;
import com.dallara.situate.BadArgumentException;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class Senex {
    @SuppressWarnings("hiding")
    private final Log log = LogFactory.getLog(Senex.class);

    private String dateFormat = "yyyy-MM-dd";
    private String dateTimeISOFormat = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Returns null for null or unparseable input instead of throwing. Strict parsing rejects
     * impossible dates such as 2024-02-30, but DateFormat.parse only needs a leading match, so
     * text after the date passes here.
     */
    synchronized private Date getValidDate(String d) {
        if (d == null) {
            return null;
        }

        DateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setLenient(false);
        try {
            return sdf.parse(d);
        } catch (Exception ex) {
            return null;
        }
    }

    private final DataModel dataModel;

    public static final int objectID = 20019;

    public Senex(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Delegates straight to the data model; the principal is not used.
     */
    public String formatForReport(Principal principal, String value, int instrID, boolean position)
            throws PermissionDeniedException {
        return dataModel.formatForReport(value, instrID, position);
    }

    public String[] reportDateToEOD(Principal principal, String iso8601Date, int entityID)
            throws PermissionDeniedException, WorkflowException {
        return reportDateToEOD(principal, iso8601Date, entityID, "day");
    }
    
    public CAnyMap getReportDates(Principal principal, String iso8601Date, int entityID)
            throws DirectoryException {
        // A null period adds none of the beginReport, endReport or beginReportPrior keys.
        return getReportDates(principal, iso8601Date, entityID, null);
    }
    
    public CAnyMap getReportDates(Principal principal, String iso8601Date, int entityID, String period)
            throws DirectoryException {
        dataModel.getLog().info("XXX getReportDates called with " + iso8601Date);
        CAnyMap dates = new CAnyMap();
        try{
            // Every Z is rewritten so a UTC suffix parses as a zoned value: 2024-03-15T00:00:00Z
            // becomes 2024-03-15T00:00:00+00:00[UTC]. A null date throws NullPointerException
            // here, which the catch below does not convert.
            iso8601Date = iso8601Date.replaceAll("Z", "+00:00[UTC]");
            ZonedDateTime utcStartOfDay = ZonedDateTime.parse(iso8601Date);
            Date date = Date.from(utcStartOfDay.toInstant());
            dates.setAttribute("reportDate",date);
            // The flags read a UTC calendar. For 2024-02-29, isLastDayOfMonth is true because
            // February 2024 has 29 days; isFirstDayOfYear needs day 1 of month 0, which is
            // January.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);
            dates.setAttribute("isFirstDayOfMonth", calendar.get(Calendar.DAY_OF_MONTH) == 1);
            dates.setAttribute("isFirstDayOfYear", calendar.get(Calendar.DAY_OF_MONTH) == 1 && calendar.get(Calendar.MONTH) == 0);
            dates.setAttribute("isLastDayOfMonth", calendar.getActualMaximum(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH));
            // The day range starts at the parsed instant, not truncated to midnight, and ends
            // exactly one day later.
            ZonedDateTime utcEOD = utcStartOfDay.plusDays(1);
            ZonedDateTime utcBOD = utcStartOfDay;
            dates.setAttribute("beginDay",
                    Date.from(utcBOD.toInstant()));
            dates.setAttribute("beginDayISO", utcBOD.format(DateTimeFormatter.ISO_INSTANT));
            dates.setAttribute("endDay",
                    Date.from(utcEOD.toInstant()));
            dates.setAttribute("endDayISO", utcEOD.format(DateTimeFormatter.ISO_INSTANT));
            if (period != null && period.equals("daily")) {
                dates.setAttribute("beginReport",
                        Date.from(utcBOD.toInstant()));
                dates.setAttribute("beginReportISO", utcBOD.format(DateTimeFormatter.ISO_INSTANT));
                dates.setAttribute("endReport",
                        Date.from(utcEOD.toInstant()));
                dates.setAttribute("endReportISO", utcEOD.format(DateTimeFormatter.ISO_INSTANT));
            }
            // utcBOD is shifted in place, so from here on it holds yesterday's start, which
            // beginReportPrior reuses for "daily".
            utcBOD = utcBOD.minusDays(1);
            dates.setAttribute("beginYesterday",
                    Date.from(utcBOD.toInstant()));
            dates.setAttribute("beginYesterdayISO", utcBOD.format(DateTimeFormatter.ISO_INSTANT));
            if (period != null && period.equals("daily")) {
                dates.setAttribute("beginReportPrior",
                        Date.from(utcBOD.toInstant()));
                dates.setAttribute("beginReportPriorISO", utcBOD.format(DateTimeFormatter.ISO_INSTANT));
            }
            // withHour(0) clears only the hour, so the input's minutes and seconds carry over.
            // From 2024-03-15T00:00Z this gives beginMonth 2024-03-01, endMonth 2024-04-01,
            // lastDayOfMonth 2024-03-31 and beginLastMonth 2024-02-01.
            ZonedDateTime utcBOM = utcStartOfDay.withHour(0).withDayOfMonth(1);
            ZonedDateTime utcEOM = utcBOM.plusMonths(1);
            ZonedDateTime utcLDOM = utcEOM.minusDays(1);
            dates.setAttribute("beginMonth",
                    Date.from(utcBOM.toInstant()));
            dates.setAttribute("endMonth",
                    Date.from(utcEOM.toInstant()));
            dates.setAttribute("beginMonthISO", utcBOM.format(DateTimeFormatter.ISO_INSTANT));
            dates.setAttribute("endMonthISO", utcEOM.format(DateTimeFormatter.ISO_INSTANT));
            if (period != null &&period.equals("monthly")) {
                dates.setAttribute("beginReport",
                        Date.from(utcBOM.toInstant()));
                dates.setAttribute("beginReportISO", utcBOM.format(DateTimeFormatter.ISO_INSTANT));
                dates.setAttribute("endReport",
                        Date.from(utcEOM.toInstant()));
                dates.setAttribute("endReportISO", utcEOM.format(DateTimeFormatter.ISO_INSTANT));
            }
            utcBOM = utcBOM.minusMonths(1);
            dates.setAttribute("beginLastMonth",
                    Date.from(utcBOM.toInstant()));
            dates.setAttribute("beginLastMonthISO", utcBOM.format(DateTimeFormatter.ISO_INSTANT));
            if (period != null && period.equals("monthly")) {
                dates.setAttribute("beginReportPrior",
                        Date.from(utcBOM.toInstant()));
                        dates.setAttribute("beginReportPriorISO", utcBOM.format(DateTimeFormatter.ISO_INSTANT));
            }
            dates.setAttribute("lastDayOfMonth",
                    Date.from(utcLDOM.toInstant()));
            dates.setAttribute("lastDayOfMonthISO", utcLDOM.format(DateTimeFormatter.ISO_INSTANT));
            // The hour is not cleared for year boundaries. From 2024-03-15T00:00Z this gives
            // beginYear 2024-01-01, endYear 2025-01-01, lastDayOfYear 2024-12-31 and beginLastYear
            // 2023-01-01.
            ZonedDateTime utcBOY = utcStartOfDay.withDayOfMonth(1).withMonth(1);
            ZonedDateTime utcEOY = utcBOY.plusYears(1);
            ZonedDateTime utcLDOY = utcEOY.minusDays(1);
            dates.setAttribute("beginYear",
                    Date.from(utcBOY.toInstant()));
            dates.setAttribute("endYear",
                    Date.from(utcEOY.toInstant()));
            dates.setAttribute("beginYearISO", utcBOY.format(DateTimeFormatter.ISO_INSTANT));
            dates.setAttribute("endYearISO", utcEOY.format(DateTimeFormatter.ISO_INSTANT));
            utcBOY = utcBOY.minusYears(1);
            dates.setAttribute("beginLastYear",
                    Date.from(utcBOY.toInstant()));
            dates.setAttribute("beginLastYearISO", utcBOY.format(DateTimeFormatter.ISO_INSTANT));
            dates.setAttribute("lastDayOfYear",
                    Date.from(utcLDOY.toInstant()));
            dates.setAttribute("lastDayOfYearISO", utcLDOY.format(DateTimeFormatter.ISO_INSTANT));
            // For "day", beginYear and endYear are rewritten from utcEOY, because utcBOY now holds
            // last year's start; utcEOY minus one year equals the start written above. Any other
            // period leaves the map as it is.
            if (period != null)
            switch (period) {
                case "day":
                dates.setAttribute("beginYear",
                        Date.from(utcEOY.minusYears(1).toInstant()));
                dates.setAttribute("endYear",
                        Date.from(utcEOY.toInstant()));
                dates.setAttribute("beginYearISO", utcEOY.minusYears(1).format(DateTimeFormatter.ISO_INSTANT));
                dates.setAttribute("endYearISO", utcEOY.format(DateTimeFormatter.ISO_INSTANT));
                break;
                case "month":
                break;
                case "year":
                default:
            }
            
            // A JSON mapping failure only drops this log line; the map is still returned.
            try {
                dataModel.getLog().info("getReportDates from " + iso8601Date + " returns: " + dates.toJSON());
            } catch (NoJSONMappingException ex){
            
            }
            return dates;
        } catch (DateTimeParseException ex){
            // Parse failures surface as BadArgumentException, which carries a fixed message
            // attribute and keeps the parse error as its cause.
            throw new BadArgumentException("customMessage", new Attribute[]{new Attribute("The specified date was not in iso8601 format")},ex);
        }
    }
    
    public String[] reportDateToEOD(Principal principal, String iso8601Date, int entityID, String method)
            throws PermissionDeniedException, WorkflowException {
        // Slot 0 holds the range start, slot 1 the range end and slot 2 the prior range's start,
        // all as ISO_INSTANT strings; an unrecognised method leaves all three null.
        String[] dateRange = new String[3];
        // This prefix-tolerant check screens out only null and malformed dates. LocalDate.parse
        // below needs the whole string, so 2024-03-15T10:00 fails there instead.
        Date date = getValidDate(iso8601Date);
        if (date == null) {
            throw new WorkflowException("senexException");
        }
        try {
            LocalDate localDate = LocalDate.parse(iso8601Date);
            ZonedDateTime utcStartOfDay = localDate.atStartOfDay(ZoneId.of("UTC"));
            EntityMaster entityMaster = dataModel.getEntity(entityID);
            if (entityMaster == null) {
                throw new WorkflowException("senexObjectNotFound", null);
            }
            // Only the hour of the entity's EOD time, for example 17:00, is used below; its
            // minutes are ignored.
            LocalTime localTime = LocalTime.parse(entityMaster.getEODTime());
            // A null method throws NullPointerException from the string switch, uncaught here.
            switch (method) {
                case "day":
                {
                // Handle Day / Yesterday / EOD values
                long eodHour = 24 - localTime.getHour();
                // For 2024-03-15 with EOD 17:00, eodHour is 7, so the end is 2024-03-15T07:00Z,
                // the start 2024-03-14T07:00Z and the prior start 2024-03-13T07:00Z. An EOD hour
                // of 0 gives 24, which puts the end at the next midnight.
                ZonedDateTime utcEOD = utcStartOfDay.plusHours(eodHour);
                ZonedDateTime utcBOD = utcEOD.minusHours(24);
                dateRange[0] = utcBOD.format(DateTimeFormatter.ISO_INSTANT);
                dateRange[1] = utcEOD.format(DateTimeFormatter.ISO_INSTANT);
                ZonedDateTime utcBODYesterday = utcBOD.minusHours(24);
                dateRange[2] = utcBODYesterday.format(DateTimeFormatter.ISO_INSTANT);
                break;
                }
                case "month":
                {
                // Handle Month / LastMonth values
                long eodHour = 24 - localTime.getHour();
                // Month ranges ignore the EOD time: for 2024-03-15 they run from 2024-03-01T00:00Z
                // to 2024-04-01T00:00Z, with a prior start of 2024-02-01T00:00Z.
                ZonedDateTime utcBOM = utcStartOfDay.withHour(0).withDayOfMonth(1);
                ZonedDateTime utcEOM = utcBOM.plusMonths(1);
                dateRange[0] = utcBOM.format(DateTimeFormatter.ISO_INSTANT);
                dateRange[1] = utcEOM.format(DateTimeFormatter.ISO_INSTANT);
                dateRange[2] = utcBOM.minusMonths(1).format(DateTimeFormatter.ISO_INSTANT);
                break;
                }
                case "year":
                {
                // Handle Year / YearLast values
                long eodHour = 24 - localTime.getHour();
                // The offset is added before snapping to January 1, so EOD 17:00 gives
                // 2024-01-01T07:00Z to 2025-01-01T07:00Z. With EOD hour 0, December 31 plus 24
                // hours is already the next year, so that year is used.
                ZonedDateTime utcBOM = utcStartOfDay.plusHours(eodHour).withDayOfMonth(1).withMonth(1);
                ZonedDateTime utcEOM = utcBOM.plusYears(1);
                dateRange[0] = utcBOM.format(DateTimeFormatter.ISO_INSTANT);
                dateRange[1] = utcEOM.format(DateTimeFormatter.ISO_INSTANT);
                dateRange[2] = utcBOM.minusYears(1).format(DateTimeFormatter.ISO_INSTANT);
                break;
                }
                default:
            }
        } catch (DateTimeParseException ex){
            // A bad date or EOD time string becomes a WorkflowException that keeps the parse
            // error.
            throw new WorkflowException("senexException",null,ex);
        }
        
        return dateRange;
    }

    public String[] reportDateToEOD(Principal principal, String iso8601Date, String entityID)
            throws PermissionDeniedException, WorkflowException {
        return reportDateToEOD(principal, iso8601Date, entityID, "day");
    }
    
    public String[] reportDateToEOD(Principal principal, String iso8601Date, String entityID, String method)
            throws PermissionDeniedException, WorkflowException {
        try {
            // parseInt also rejects null or empty text, so every unparsable id becomes the same
            // WorkflowException.
            int eid = Integer.parseInt(entityID);
            return reportDateToEOD(principal, iso8601Date, eid, method);
        } catch (NumberFormatException ex) {
            throw new WorkflowException("senexException");
        }
    }
}
