/*
 * Implemented by the host activity to receive the group item tapped in the list.
 */
package com.allara.teamwork.ui.group;

import unnamed.GroupItem;

public interface OnMemberSelectedListener
{
    void onMemberSelected(GroupItem item);
}
