/*
 * Named search row wrapping a group entry from the unnamed package. Because that type shares this
 * class's simple name, it is written fully qualified throughout. Filtering and tagging are
 * delegated to it unchanged.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.Group;

public class GroupItem extends NamedSearchItem {

    private unnamed.GroupItem source;

    public GroupItem(String name, unnamed.GroupItem source) {
        super(name);
        this.source = source;
    }

    public Group getGroup() {
        return source.getGroup();
    }

    public unnamed.GroupItem getSource() {
        return source;
    }

    @Override
    public boolean matchesFilter(String filter) {
        return source.matchesFilter(filter);
    }

    @Override
    public void addTag(String tag) {
        source.addTag(tag);
    }

    @Override
    public void removeTag(String tag) {
        source.removeTag(tag);
    }
}
