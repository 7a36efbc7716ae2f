package com.allara.teamwork.ui.recent.search;

/**
 * Section title row with the number of results in that section.
 */
public class SectionHeader extends SearchItem {

    private String title;
    private int count;

    public SectionHeader(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }
}
