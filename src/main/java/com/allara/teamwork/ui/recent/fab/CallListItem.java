/*
 * Holds one call-list row, made of a contact, a date and a phone field, and decides whether that
 * row matches a search query.
 */
package com.allara.teamwork.ui.recent.fab;

import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import unnamed.Contact;
import unnamed.CustomField;
import unnamed.FilterableItem;

public class CallListItem implements FilterableItem
{
    private Contact contact;
    private Date date;
    private CustomField phone;

    public CallListItem(Contact contact, Date date, CustomField phone) {
        this.contact = contact;
        this.date = date;
        this.phone = phone;
    }

    public Contact getContact() {
        return contact;
    }

    public Date getDate() {
        return date;
    }

    public CustomField getPhone() {
        return phone;
    }

    /**
     * Does a case-insensitive substring match on the contact's display name, or on the phone value
     * when there is no contact. For example, "Anna Berg" matches "BER". An empty name or number
     * never matches, even for an empty query, and phone must be non-null whenever contact is null.
     */
    @Override
    public boolean matchesFilter(String query) {
        if (contact != null) {
            String name = contact.getDisplayName();
            return !TextUtils.isEmpty(name) && name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
        } else {
            String number = phone.getValue();
            return !TextUtils.isEmpty(number) && number.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Tags are not stored, so both tag methods do nothing.
     */
    @Override
    public void addTag(String tag) {

    }

    @Override
    public void removeTag(String tag) {

    }
}
