/*
 * Adds header colors to the pinned-section adapter and draws each header as a TextView that shows
 * its section's title with a fading alpha.
 */
package com.allara.teamwork.ui.view.list;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public abstract class ColoredSectionAdapter extends PinnedSectionAdapter {

	private int headerBackgroundColor;
	private int headerTextColor;

	public void setHeaderBackgroundColor(int color) {
		headerBackgroundColor = color;
	}

	public void setHeaderTextColor(int color) {
		headerTextColor = color;
	}

	@Override
	public CharSequence getSectionTitle(int section) {
		// Titles come from the section objects' toString, which for SectionIndexMap sections
		// returns their title.
		return getSections()[section].toString();
	}

	@Override
	public void styleHeaderView(View headerView, int position, int alpha) {
		TextView headerTextView = (TextView) headerView;
		int section = getSectionForPosition(position);

		Object[] sections = getSections();
		if (sections != null && sections.length != 0) {
			headerTextView.setText(getSectionTitle(section));
		}

		// Before API 11 a view has no setAlpha, so alpha is folded into each color's alpha
		// channel, replacing whatever alpha the set color had. Later levels keep the colors and
		// scale the whole view instead: alpha 128 gives 128/255, about 0.5.
		if (Build.VERSION.SDK_INT < 11) {
			if (alpha == 0xFF) {
				headerTextView.setBackgroundColor(headerBackgroundColor);
				headerTextView.setTextColor(headerTextColor);
			} else {
				headerTextView.setBackgroundColor(Color.argb(alpha, Color.red(headerBackgroundColor), Color.green(headerBackgroundColor), Color.blue(headerBackgroundColor)));
				headerTextView.setTextColor(Color.argb(alpha, Color.red(headerTextColor), Color.green(headerTextColor), Color.blue(headerTextColor)));
			}
		} else {
			headerTextView.setBackgroundColor(headerBackgroundColor);
			headerTextView.setTextColor(headerTextColor);
			headerTextView.setAlpha(alpha / 255f);
		}
	}

}
