/*
 * Holds one report column's settings as plain mutable fields, set one at a time through setters
 * after the no-argument constructor runs. Nothing is checked or converted on set or get, so any
 * validation has to happen before the values arrive.
 */
package com.dallara.wf.senex.report.model;

import java.util.ArrayList;

/**
 * One column of a report model: its name, where its values come from (source, category, moment,
 * range) and which accounts and account types it covers.
 */
public class Column
{
    private String name;
    private String source;
    private String category;
    private String keep;
    private String moment;
    private String range;
    /**
     * Starts null; setAccounts and setAccountTypes keep the list passed in, not a copy, so the
     * caller's later edits to it appear here.
     */
    private ArrayList<Integer> accounts;
    private ArrayList<Integer> accountTypes;

    /**
     * Leaves every field null until its setter is called.
     */
    public Column()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setKeep(String keep)
    {
        this.keep = keep;
    }

    public String getMoment()
    {
        return moment;
    }

    public void setMoment(String moment)
    {
        this.moment = moment;
    }

    public String getRange()
    {
        return range;
    }

    public void setRange(String range)
    {
        this.range = range;
    }

    public ArrayList<Integer> getAccounts()
    {
        return accounts;
    }

    public void setAccounts(ArrayList<Integer> accounts)
    {
        this.accounts = accounts;
    }

    public ArrayList<Integer> getAccountTypes()
    {
        return accountTypes;
    }

    public void setAccountTypes(ArrayList<Integer> accountTypes)
    {
        this.accountTypes = accountTypes;
    }
}
