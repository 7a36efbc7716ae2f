/*
 * Serves list data straight from a SectionIndexMap, passing section lookups through and using each
 * item's section number as its view type.
 */
package com.allara.teamwork.ui.view.list;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class SectionIndexerAdapter extends BaseAdapter implements SectionIndexer {

    private SectionIndexMap indexer;

    public void setIndexer(SectionIndexMap indexer) {
        this.indexer = indexer;
    }

    public SectionIndexer getIndexer() {
        return indexer;
    }

    // 覆写SectionIndexer接口

    @Override
    public int getPositionForSection(int section) {
        // Only the SectionIndexer methods tolerate a missing indexer; getCount, getItem and the
        // view-type methods need setIndexer to be called first.
        if (indexer == null) {
            return -1;
        }

        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (indexer == null) {
            return -1;
        }

        return indexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        if (indexer == null) {
            return new String[]{" "};
        } else {
            return indexer.getSectionArray();
        }
    }

    @Override
    public int getCount() {
        return indexer.getCount();
    }

    @Override
    public Object getItem(int position) {
        return indexer.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per section, and at least one so an empty map stays valid. With three
        // sections, rows report types 0 to 2 and are recycled only within their own section.
        return Math.max(1, indexer.getSectionArray().length);
    }

    @Override
    public int getItemViewType(int position) {
        return indexer.getSectionForPosition(position);
    }

    // 覆写Adapter接口

    @Override
    public long getItemId(int position) {
        return position;
    }

}
