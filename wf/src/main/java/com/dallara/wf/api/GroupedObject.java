/*
 * Script-facing view of one group class. Membership questions go to the GroupMgr with the stored
 * groupClass, while object lookups and pattern matches go to the GroupedObjectSupport. objects
 * joins the two: it resolves a group's member names first and then fetches those objects.
 */
package com.dallara.wf.api;

import com.dallara.situate.domain.GroupMgr;
import com.dallara.situate.domain.GroupedObjectSupport;

import java.util.List;

public class GroupedObject<T> {
    final static String S_FIND = "find";
    final static String S_MEMBERS = "members";

    private String groupClass;
    private GroupedObjectSupport os;
    private GroupMgr gm;

    public GroupedObject(String groupClass, GroupedObjectSupport os, GroupMgr gm) {
	this.groupClass = groupClass;
	this.os = os;
	this.gm = gm;
    }

    protected String getGroupClass() {
	return groupClass;
    }

    public Object find(String groupedObjectName) {
	return os.find(groupedObjectName);
    }

    public String[] members(String groupName) {
	return gm.getMembers(groupClass, groupName);
    }

    public List<T> objects(String groupName) {
	String[] membersInGroup = gm.getMembers(groupClass, groupName);
	return os.getObjects(groupName, membersInGroup);
    }

    public Object[] match(String groupedObjectName) {
	return os.match(groupedObjectName);
    }

    /**
     * Linear scan with exact, case-sensitive equals; a group with no member list gives false.
     */
    public boolean isExists(String groupName, String member) {
	String[] members = gm.getMembers(groupClass, groupName);
	if (members == null) {
	    return false;
	}
	for (String asset : members) {
	    if (asset.equals(member)) {
		return true;
	    }
	}
	return false;
    }

    public String[] findMembers(String groupName, String pattern) {
	return gm.findMembers(groupClass, groupName, pattern);
    }
}
