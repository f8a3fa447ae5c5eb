// Stand-in for the platform library's calendar.TraditionalCalendar (com.dallara.situate is not in the repository).
package com.dallara.situate.calendar;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.util.ArrayList;

/** A named calendar: a list of dates (request body of the web calendar API). */
public class TraditionalCalendar implements JSONSupport
{
    private String name;
    private ArrayList<CalendarDate> dates = new ArrayList<>();

    public TraditionalCalendar()
    {
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("name", name).append("dates", dates).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        name = r.readString("name");
        dates = r.hasMember("dates") ? r.readArrayList(CalendarDate.class, "dates") : new ArrayList<CalendarDate>();
        return r;
    }
}
