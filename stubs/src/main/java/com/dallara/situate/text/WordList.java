// Stand-in for the platform library's text.WordList (com.dallara.situate is not in the repository).
package com.dallara.situate.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins words into an English list: "Mon", "Tue", "Fri" gives "Mon, Tue and Fri". With setLast,
 * a final item is added ("1, 15 and the last day", or "last day" alone). An empty list gives the
 * zero string (empty unless set).
 */
public class WordList
{
    private final List<String> words = new ArrayList<>();
    private String zeroString = "";
    private boolean last;
    private String lastAlone;
    private String lastInList;

    public WordList()
    {
    }

    public void add(String word)
    {
        words.add(word);
    }

    public void add(int number)
    {
        words.add(Integer.toString(number));
    }

    public void setZeroString(String zeroString)
    {
        this.zeroString = zeroString;
    }

    /** When include is true, ends the list with lastInList, or is just lastAlone when there are no words. */
    public void setLast(boolean include, String lastAlone, String lastInList)
    {
        this.last = include;
        this.lastAlone = lastAlone;
        this.lastInList = lastInList;
    }

    @Override
    public String toString()
    {
        List<String> all = new ArrayList<>(words);
        if (last) {
            if (all.isEmpty())
                return lastAlone;
            all.add(lastInList);
        }
        if (all.isEmpty())
            return zeroString;
        if (all.size() == 1)
            return all.get(0);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < all.size() - 1; i++) {
            if (i > 0)
                b.append(", ");
            b.append(all.get(i));
        }
        return b.append(" and ").append(all.get(all.size() - 1)).toString();
    }
}
