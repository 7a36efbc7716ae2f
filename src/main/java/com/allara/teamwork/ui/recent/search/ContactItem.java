/*
 * Wraps a UserItem as a named search row. The contact lookup, filter matching and tag changes all
 * pass straight through to that wrapped item, while the name is kept separately by the base class.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.Contact;
import unnamed.UserItem;

public class ContactItem extends NamedSearchItem {

    private UserItem source;

    public ContactItem(String name, UserItem source) {
        super(name);
        this.source = source;
    }

    public Contact getContact() {
        return source.getContact();
    }

    public UserItem getSource() {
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
