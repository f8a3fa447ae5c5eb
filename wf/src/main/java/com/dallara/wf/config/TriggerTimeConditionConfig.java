/*
 * Holds a daily time window (start and end as H:M:S strings), a danger level and an optional
 * group, and decides whether a given instant falls inside that window in a given time zone.
 * fromConditionString parses a comma-separated record, and getTriggerString writes the same layout
 * with a leading "1" field that parsing skips. getDangerLevel and getRequiredGroup both go through
 * applies, so each returns its field only while the window is active and null otherwise. equals
 * and hashCode both cover all four fields.
 */
package com.dallara.wf.config;

import com.dallara.situate.DangerLevel;
import com.dallara.wf.WorkflowConfigObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Time Condition Trigger
 *
 * Conditions on when this workflow should execute, based on the current time.
 *
 */
public class TriggerTimeConditionConfig extends WorkflowConfigObject {

    private String startTime;
    private String endTime;
    private DangerLevel level;
    private String requiredGroup;

    /**
     * Needs at least five comma-separated fields: field 0 is ignored, fields 1 and 2 are the
     * times, field 3 an integer level and field 4 the group. The -1 limit keeps trailing empty
     * fields, so "1,08:00:00,17:00:00,2," still yields an empty parts[4]. Fewer fields throw
     * ArrayIndexOutOfBoundsException, and a non-integer level throws NumberFormatException.
     */
    public static TriggerTimeConditionConfig fromConditionString(String condition) {
        TriggerTimeConditionConfig config = new TriggerTimeConditionConfig();
        String[] parts = condition.split(",", -1);
        config.setStartTime(parts[1]);
        config.setEndTime(parts[2]);
        config.setLevel(new DangerLevel(Integer.parseInt(parts[3])));
        // An empty group becomes null, which getTriggerString writes back as an empty field, so
        // the record round-trips.
        if (parts[4].isEmpty()) {
            config.setRequiredGroup(null);
        } else {
            config.setRequiredGroup(parts[4]);
        }
        return config;
    }

    /**
     * Checks whether the time trigger is active for the specified time and
     * timezone.
     *
     * @param tzId Timezone id
     * @param now The time to check
     * @return true if relevant, false otherwise
     */
    public boolean applies(String tzId, Date now) {
        TimeZone tz = TimeZone.getTimeZone(tzId);
        SimpleDateFormat sdf = new SimpleDateFormat("YYYY-mm-dd HH:MM:SS");
        sdf.setTimeZone(tz);

        // The calendar starts at now in the target zone, so both times are placed on now's
        // calendar date in that zone.
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(now);

        // Each time must split into at least three numeric parts; "08:00" would throw
        // ArrayIndexOutOfBoundsException.
        String [] starts = startTime.split(":");
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(starts[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(starts[1]));
        cal.set(Calendar.SECOND, Integer.parseInt(starts[2]));
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTime().getTime();

        String [] stops = endTime.split(":");
        // The same calendar is reused, so end lands on the same day as start unless moved below.
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(stops[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(stops[1]));
        cal.set(Calendar.SECOND, Integer.parseInt(stops[2]));
        cal.set(Calendar.MILLISECOND, 0);
        long end = cal.getTime().getTime();

        // An end before start means the window crosses midnight, e.g. 22:00:00 to 06:00:00. At
        // 23:00 now is past start, so end moves to 06:00 tomorrow and the result is true. At 05:00
        // end stays 06:00 today, which is after now, so true. At 12:00 end (06:00 today) is before
        // now, so false.
        if (end < start) {
            if (now.getTime() > start) {
                // Push to tomorrow (so it shows after the start)
                cal.add(Calendar.DAY_OF_YEAR, 1);
                end = cal.getTime().getTime();
            }

            if (end > now.getTime()) {
                return true;
            }
            if (start > now.getTime()) {
                return false;
            }
            return false;
        }

        // Both ends are inclusive: for 08:00:00 to 17:00:00, now at exactly 17:00:00.000 gives
        // true and 17:00:00.001 gives false.
        if (start > now.getTime()) {
            return false;
        }
        if (end < now.getTime()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the danger level specified by this time, or null
     * if the time isn't relevant to present time.
     *
     * @param tzId Timezone id
     * @param now Current time
     * @return DangerLevel
     */
    public DangerLevel getDangerLevel(String tzId, Date now) {
        // Null here means the window is inactive at now, not that no level was configured.
        if (applies(tzId, now)) {
            return level;
        } else {
            return null;
        }
    }

    public String getRequiredGroup(String tzId, Date now) {
        if (applies(tzId, now)) {
            return requiredGroup;
        } else {
            return null;
        }
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public DangerLevel getLevel() {
        return level;
    }

    public void setLevel(DangerLevel level) {
        this.level = level;
    }

    public String getRequiredGroup() {
        return requiredGroup;
    }

    public void setRequiredGroup(String requiredGroup) {
        this.requiredGroup = requiredGroup;
    }

    /**
     * Writes "1,start,end,level,group", using 0 for a null level and an empty field for a null
     * group. Parsing that output again gives a DangerLevel built from 0, not a null level.
     */
    public String getTriggerString() {
        StringBuilder builder = new StringBuilder();
        builder.append("1,")
            .append(startTime)
            .append(',')
            .append(endTime)
            .append(",")
            .append(level == null ? 0 : level.getLevel())
            .append(",")
            .append(requiredGroup == null ? "" : requiredGroup);
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal configs get equal hashes; level relies on
        // DangerLevel's own hashCode and equals.
        int hash = 3;
        hash = 89 * hash + Objects.hashCode(this.startTime);
        hash = 89 * hash + Objects.hashCode(this.endTime);
        hash = 89 * hash + Objects.hashCode(this.level);
        hash = 89 * hash + Objects.hashCode(this.requiredGroup);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass never equals an instance
        // of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TriggerTimeConditionConfig other = (TriggerTimeConditionConfig) obj;
        if (!Objects.equals(this.startTime, other.startTime)) {
            return false;
        }
        if (!Objects.equals(this.endTime, other.endTime)) {
            return false;
        }
        if (!Objects.equals(this.requiredGroup, other.requiredGroup)) {
            return false;
        }
        if (!Objects.equals(this.level, other.level)) {
            return false;
        }
        return true;
    }
}
