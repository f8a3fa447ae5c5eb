// Stand-in for the platform library's calendar.CalendarDate (com.dallara.situate is not in the repository).
package com.dallara.situate.calendar;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

/**
 * A day of a calendar (month 1-12), with an optional start time and a duration in seconds (-1 =
 * the whole day). Dates order by day and then by time.
 */
public class CalendarDate implements Comparable<CalendarDate>, JSONSupport, java.io.Serializable
{
    private int day;
    private int month;
    private int year;
    private int hour;
    private int minute;
    private int second;
    private int duration = -1;

    public CalendarDate()
    {
    }

    public CalendarDate(int day, int month, int year)
    {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay()
    {
        return day;
    }

    public void setDay(int day)
    {
        this.day = day;
    }

    public int getMonth()
    {
        return month;
    }

    public int getYear()
    {
        return year;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getSecond()
    {
        return second;
    }

    public int getDuration()
    {
        return duration;
    }

    @Override
    public int compareTo(CalendarDate o)
    {
        int c = Integer.compare(year, o.year);
        if (c == 0)
            c = Integer.compare(month, o.month);
        if (c == 0)
            c = Integer.compare(day, o.day);
        if (c == 0)
            c = Integer.compare(hour * 3600 + minute * 60 + second, o.hour * 3600 + o.minute * 60 + o.second);
        return c;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("day", day).append("month", month).append("year", year).append("hour", hour)
                .append("minute", minute).append("second", second).append("duration", duration).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        day = r.readInt("day");
        month = r.readInt("month");
        year = r.readInt("year");
        hour = r.hasMember("hour") ? r.readInt("hour") : 0;
        minute = r.hasMember("minute") ? r.readInt("minute") : 0;
        second = r.hasMember("second") ? r.readInt("second") : 0;
        duration = r.hasMember("duration") ? r.readInt("duration") : -1;
        return r;
    }

    @Override
    public String toString()
    {
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
