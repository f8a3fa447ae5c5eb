/*
 * Converts directory attributes into a variable set, and scans role entries for the owners linked
 * to a principal. attributesToVariableSet maps each named attribute's type code to a Java value
 * and defines it as a variable, dropping only the attributes that fail. loadGroups searches the
 * role root. getUserOwner and getGroupOwner each consume such an enumeration and keep, from the
 * last role the principal belongs to, its workflowOwner string or its own name respectively.
 */
package com.dallara.wf.helper;

import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.Principal;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.VariableSet;

public class WorkflowHelper
{
    public static VariableSet attributesToVariableSet(Attributes attrs)
    {
        VariableSet v = new VariableSet();
        // A null attributes object gives an empty variable set rather than null.
        if (attrs != null)
        {
            String[] attrNames = attrs.getAttributeNames();

            for (String name : attrNames)
            {
                Object value = null;
                // Null or empty names are skipped and never defined.
                if (name == null || name.length() <= 0)
                    continue;

                Any a = attrs.getAttribute(name);
                if (a != null)
                {
                    try
                    {
                        // Codes 2, 3, 4, 6 and 7 use the boolean, 32-bit, 64-bit, double and
                        // string readers. Code 1 and any unlisted code, such as 5, leave value
                        // null, and the variable is still defined holding null.
                        switch (a.getType())
                        {
                        case 1:
                            value = null;
                            break;
                        case 2:
                            value = a.getBoolean();
                            break;
                        case 3:
                            value = a.getInt32();
                            break;
                        case 4:
                            value = a.getInt64();
                            break;
                        case 6:
                            value = a.getDouble();
                            break;
                        case 7:
                            value = a.getString();
                            break;
                        }
                        // A read or define failure drops only this attribute; the loop goes on
                        // with the next name.
                        v.defineVariable(name, value);
                    }
                    catch (DirectoryException e)
                    {
                    }
                    catch (ReadOnlyVariableSetException e)
                    {
                    }
                }
            }
        }

        return v;
    }

    private static DirectoryEnumeration loadGroups(Directory dir) throws DirectoryException
    {
        DirName dirName;
        DirectoryEnumeration dirEnum;
        dirName = DirName.createFromString("/role:");
        // The enumeration is returned unread, so the caller drives the iteration.
        dirEnum = dir.search(dirName, false, null);
        return dirEnum;

    }

    private static String getUserOwner(Principal p, DirectoryEnumeration dirEnum)
    {
        String newUserOwner;
        newUserOwner = null;
        try
        {
            // Every role entry is scanned and a later match overwrites an earlier one. With two
            // matching roles that both set workflowOwner, the second entry's value is returned.
            while (dirEnum.next()) // loop through entries
            {
                String wfOwner;
                Any at;
                DirNameEntry dn;
                Attributes a;
                String name;
                dn = dirEnum.getName();
                a = dirEnum.getAttributes();
                name = dn.getStringAttribute("name");

                if (p.containsSituateGroup(name) && a != null)
                {
                    at = a.getAttribute("workflowOwner");
                    if (at != null)
                    {
                        wfOwner = at.getString();
                        // Empty owner strings are ignored, so they cannot replace an owner found
                        // earlier.
                        if (wfOwner != null && wfOwner.equals("") == false)
                        {
                            newUserOwner = wfOwner;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Any exception mid-scan ends it, and the owner found so far is returned, or null.
        return newUserOwner;
    }

    private static String getGroupOwner(Principal p, DirectoryEnumeration dirEnum)
    {
        String newGroupOwner;
        newGroupOwner = null;
        try
        {
            while (dirEnum.next()) // loop through entries
            {
                boolean wfOwner;
                Any at;
                DirNameEntry dn;
                Attributes a;
                String name;

                dn = dirEnum.getName();
                a = dirEnum.getAttributes();
                name = dn.getStringAttribute("name");

                if (p.containsSituateGroup(name) && a != null)
                {
                    at = a.getAttribute("workflowGroupOwner");
                    if (at != null)
                    {
                        // Here the attribute is a flag. When it is true, the role's own name
                        // becomes the owner, again with the last matching role taking precedence.
                        wfOwner = at.getBoolean();
                        if (wfOwner)
                        {
                            newGroupOwner = name;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Null means no matching role had the flag set, or the scan failed before one was found.
        return newGroupOwner;
    }
}
