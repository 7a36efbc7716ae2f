/*
 * Lets a sectioned list show either all items or only those matching a text query. The Filter asks
 * subclasses for the full list and a match test on a worker thread. On the UI thread it stores the
 * matches, rebuilds the section indexer through buildIndexer and notifies observers. getCount and
 * getItem read the matches while a query is active and the full list otherwise.
 */
package com.allara.teamwork.ui.view.list;

import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public abstract class FilterableAdapter<T> extends ColoredSectionAdapter implements Filterable {

	private ArrayList<T> filteredItems;

	private final Filter filter = new Filter() {
		CharSequence lastQuery = null;

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// An empty or null query returns no results, which publishResults turns into a null
			// match list, meaning show everything.
			if (constraint == null || constraint.length() == 0)
				return null;

			ArrayList<T> filteredItems = new ArrayList<T>();
			FilterResults results = new FilterResults();

			// getAllItems is called on the filtering thread here.
			for (T item : getAllItems()) {
				if (matches(item, constraint))
					filteredItems.add(item);
			}

			results.values = filteredItems;
			results.count = filteredItems.size();

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filteredItems = results == null ? null : (ArrayList<T>) results.values;
			// The index is rebuilt and observers notified when the query text changes or a new
			// filtered list replaces the old one.
			boolean changed = !TextUtils.equals(constraint, lastQuery) || filteredItems != null;
			lastQuery = constraint == null ? null : constraint;

			if (changed) {
				// An empty match list builds the indexer from the full list.
				if (filteredItems != null && filteredItems.size() > 0) {
					setSectionIndexer(buildIndexer(filteredItems));
				} else {
					setSectionIndexer(buildIndexer(getAllItems()));
				}

				notifyDataSetChanged();
			}
		}
	};

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public T getItem(int position) {
		// Positions outside the current list give null instead of throwing.
		if (position < 0)
			return null;

		ArrayList<T> filtered = getFilteredItems();

		if (filtered != null) {
			if (position < filtered.size())
				return filtered.get(position);
			else
				return null;
		} else {
			ArrayList<T> list = getAllItems();

			if (position < list.size())
				return list.get(position);
			else
				return null;
		}

	}

	@Override
	public int getCount() {
		ArrayList<T> filtered = getFilteredItems();

		if (filtered != null)
			return filtered.size();
		else
			return getAllItems().size();
	}

	public ArrayList<T> getFilteredItems() {
		return filteredItems;
	}

	public abstract ArrayList<T> getAllItems();

	public abstract boolean matches(T item, CharSequence query);

	public abstract SectionIndexMap buildIndexer(ArrayList<T> filteredItems);

}
