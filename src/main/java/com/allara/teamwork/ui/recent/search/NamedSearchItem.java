/*
 * Base for search rows that carry a fixed name and take part in filtering through FilterableItem.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.FilterableItem;

public abstract class NamedSearchItem extends SearchItem implements FilterableItem {

    private String name;

    public NamedSearchItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
