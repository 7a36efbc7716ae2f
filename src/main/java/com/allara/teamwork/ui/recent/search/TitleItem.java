/*
 * Named search row wrapping a NetworkItem; the adapter shows the wrapped network's name as a
 * section title. Filter matching and tag changes are forwarded unchanged to the wrapped item.
 */
package com.allara.teamwork.ui.recent.search;

import unnamed.Network;
import unnamed.NetworkItem;

public class TitleItem extends NamedSearchItem {

    private NetworkItem source;

    public TitleItem(String name, NetworkItem source) {
        super(name);
        this.source = source;
    }

    public Network getSection() {
        return source.getNetwork();
    }

    public NetworkItem getSource() {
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
