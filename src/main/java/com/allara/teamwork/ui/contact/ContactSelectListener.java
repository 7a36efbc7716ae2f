package com.allara.teamwork.ui.contact;

import unnamed.UserItem;

/**
 * Implemented by the activity hosting a SingleContactPickerFragment to receive the tapped contact.
 */
public interface ContactSelectListener {
    void onContactSelected(UserItem item);
}
