// Part of the stand-in for the platform's host (com.dallara.situate is not in the repository): the
// named calendars handed to the workflow module, read from <install>/calendars/<name>, one date a
// line as yyyy-MM-dd. A calendar without a file is unknown (null).
// This class implements the module's interface com.dallara.wf.schedule.CalendarProvider, so the
// module's ModuleClassLoader defines it (the launcher lists com.dallara.situate.agent.module. among
// the module packages).
package com.dallara.situate.agent.module;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.dallara.situate.calendar.CalendarDate;
import com.dallara.wf.schedule.CalendarProvider;

public class LocalCalendarProvider implements CalendarProvider
{
    private final File dir;

    public LocalCalendarProvider(String installPath)
    {
        dir = new File(installPath, "calendars");
    }

    /** All the dates of the calendar (around and daysInPast do not narrow the list). */
    public List<CalendarDate> getDates(String calendarName, Date around, int daysInPast)
    {
        File f = new File(dir, calendarName);
        if (calendarName == null || calendarName.contains("/") || !f.isFile())
            return null;
        List<CalendarDate> r = new ArrayList<CalendarDate>();
        try
        {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                String[] p = line.trim().split("-");
                if (p.length == 3 && !line.startsWith("#"))
                    r.add(new CalendarDate(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0])));
            }
        }
        catch (IOException | NumberFormatException e)
        {
            return null;
        }
        return r;
    }
}
