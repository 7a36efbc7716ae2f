package com.allara.teamwork.ui.recent.search;

import unnamed.Filterable2;

/**
 * Search row that carries the name used to highlight matches in the adapter.
 */
public abstract class NamedSearchItem extends SearchItem implements Filterable2 {

    private String name;

    public NamedSearchItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
