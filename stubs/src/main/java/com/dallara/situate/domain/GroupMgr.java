// Stand-in for the platform's group manager interface (com.dallara.situate is not in the repository).
package com.dallara.situate.domain;

import com.dallara.situate.grouping.Group;

public interface GroupMgr
{
    String[] getMembers(String groupClass, String group);

    String[] findMembers(String groupClass, String group, String pattern);

    Group findGroupByPath(String groupClass, String path);

    Group findGroupById(String groupClass, String id);
}
