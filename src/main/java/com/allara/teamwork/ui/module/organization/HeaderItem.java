/*
 * Full-width list entry whose single string the adapter loads as the header image.
 */
package com.allara.teamwork.ui.module.organization;

public class HeaderItem extends ListItem {
    private String text;

    public HeaderItem(String text) {
        super();
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
