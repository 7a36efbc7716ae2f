package com.allara.teamwork.ui.contact;

import unnamed.UserItem;

/**
 * Implemented by the activity hosting a ContactListFragment2 to receive the tapped contact.
 */
public interface ContactSelectListener {
    void onContactSelected(UserItem item);
}
