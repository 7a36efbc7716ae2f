package com.allara.teamwork.ui.view.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * Also acts as the list's scroll listener. onScroll casts the list to PinnedHeaderListView, so it
 * may only be attached to one.
 */
public abstract class PinnedSectionAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter {

	/**
	 * While null, section lookups return -1 and getPinnedHeaderState reports the header as hidden.
	 */
	private SectionIndexer sectionIndexer;

	private boolean sectionsEnabled = true;
	private int pinnedHeaderOffset = 0;

	public void setSectionIndexer(SectionIndexer sectionIndexer) {
		this.sectionIndexer = sectionIndexer;
	}

	/**
	 * Sets up the header to display a section title if the specified position
	 * corresponds to the start of that section. Otherwise it sets the header to
	 * be invisible.
	 */
	protected void configurePinnedHeader(TextView header, View sectionHeader, int position) {
		// The in-row header shows only on the first row of a section.
		int sectionNumber = getSectionForPosition(position);
		if (getPositionForSection(sectionNumber) == position) {
			header.setText(getSectionTitle(sectionNumber));
			header.setVisibility(View.VISIBLE);
			if (sectionHeader != null) {
				sectionHeader.setVisibility(View.GONE);
			}
		} else {
			header.setVisibility(View.GONE);
			if (sectionHeader != null) {
				sectionHeader.setVisibility(View.VISIBLE);
			}
		}
		// This overrides the sectionHeader visibility set above. It hides the divider only on a
		// section's last row: with sections starting at 0 and 4, row 3 has none.
		if (sectionHeader != null) {
			if (getPositionForSection(sectionNumber + 1) - 1 == position) {
				sectionHeader.setVisibility(View.GONE);
			} else {
				sectionHeader.setVisibility(View.VISIBLE);
			}
		}
		// Disabled sections hide the header whatever the position.
		if (!sectionsEnabled) {
			header.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the state the header should be in when the specified position is
	 * showing.
	 * @param position The position of the item in question.
	 * @return 0 if the header is hidden, 1 if it is visible, 2 if it is pushed up
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		if (sectionIndexer == null || getCount() == 0 || sectionsEnabled == false) {
			return 0;
		}

		if (position < 0) {
			return 0;
		}

		// The header should get pushed up if the top item shown
		// is the last item in a section for a particular letter.
		int section = getSectionForPosition(position);
		// With sections starting at 0 and 5, position 4 returns 2 (pushed up). The -1 check skips
		// the last section, which has no next one.
		int nextSectionPosition = getPositionForSection(section + 1);
		if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
			return 2;
		}

		return 1;
	}

	//
	// Pinned header
	//

	public void setSectionsEnabled(boolean enabled) {
		this.sectionsEnabled = enabled;
	}

	public boolean isSectionsEnabled() {
		return sectionsEnabled;
	}

	public int getPinnedHeaderOffset() {
		return pinnedHeaderOffset;
	}

	public void setPinnedHeaderOffset(int offset) {
		this.pinnedHeaderOffset = offset;
	}

	// 覆写OnScrollListener接口

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// 覆写SectionIndexer接口

	@Override
	public int getPositionForSection(int section) {
		if (sectionIndexer == null) {
			return -1;
		}

		return sectionIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (sectionIndexer == null) {
			return -1;
		}

		return sectionIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		if (sectionIndexer == null) {
			// Placeholder of one blank section when there is no indexer.
			return new String[] { " " };
		} else {
			return sectionIndexer.getSections();
		}
	}

	// 覆写Adapter接口

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay with an item when filtering reorders the
		// list.
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	public abstract CharSequence getSectionTitle(int section);

}
