package com.allara.teamwork.ui.module.organization;

/**
 * Abstraction of a list item. Subclass to implement different item types (e.g. different layouts)
 */
public abstract class ListItem {
    public ListItem() {
    }
}
