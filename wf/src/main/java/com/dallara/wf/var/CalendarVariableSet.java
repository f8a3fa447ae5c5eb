/*
 * Exposes calendar date lists to expression evaluation as a read-only variable set. A variable
 * name is looked up through the CalendarProvider given at construction, and the dates it returns
 * are wrapped in CalendarInternal. The define, set and set-subset methods all throw
 * ReadOnlyVariableSetException, getSubSet throws UndefinedVariableException, and unset and clear
 * do nothing.
 */
package com.dallara.wf.var;

import com.dallara.situate.calendar.CalendarDate;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.wf.schedule.CalendarProvider;

import java.util.Date;
import java.util.List;

public class CalendarVariableSet extends AbstractVariableSet {

  CalendarProvider p;
  
  /**
   * Holds the provider's date list; values has package access, so code in this package can read it
   * back from the returned object.
   */
  public static class CalendarInternal {
    List<CalendarDate> values;
    public CalendarInternal(List<CalendarDate> values) { this.values = values; }
  }

  public CalendarProvider getCalendarProvider() { return p; }

  public CalendarVariableSet(CalendarProvider p) {
    this.p = p;
  }

  public String toString() { return "<calendar objects>"; }

  /**
   * Returns false for null, empty and every other name, so isDefined never agrees with what
   * getVariable can resolve.
   */
  public boolean isDefined(String name) {
    if (name == null || "".equals(name)) return false;

    return false;
  }
  public void defineVariable(String name, Object value)
    throws ReadOnlyVariableSetException {
    throw new ReadOnlyVariableSetException();
  }

  public void setVariable(String name, Object value)
    throws ReadOnlyVariableSetException, UndefinedVariableException {
    
    throw new ReadOnlyVariableSetException();
  }

  public Object getVariable(String name) throws UndefinedVariableException {

    // Looks up dates for name from the current time, with 20 as the third argument; a null list is
    // the only sign of an unknown name and becomes UndefinedVariableException.
    List<CalendarDate> c = p.getDates(name, new Date(), 20);
    if (c == null)
        throw new UndefinedVariableException();

    return new CalendarInternal(c);
  }
  public void unsetVariable(String name) { }
  
  public AbstractVariableSet getSubSet(String name) throws UndefinedVariableException {
    throw new UndefinedVariableException();
  }

  public void setSubSet(String name, AbstractVariableSet subSet)
    throws ReadOnlyVariableSetException, UndefinedVariableException {
    
    throw new ReadOnlyVariableSetException();
  }
  
  public void defineSubSet(String name, AbstractVariableSet subSet)
    throws ReadOnlyVariableSetException {

    throw new ReadOnlyVariableSetException();
  }

  /**
   * Empty, so enumerating this set lists no names even though getVariable resolves some.
   */
  public String[] getLocalVariables() {
    return new String[]{};
  }

  public void clear() { }
}
