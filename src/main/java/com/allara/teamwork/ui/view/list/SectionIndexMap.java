/*
 * Maps flat list positions to sections and back. The constructor gives each section a contiguous
 * position range in array order, and lookups search those ranges. The Section objects are stored
 * as passed, and their ranges are overwritten whenever a map is built over them.
 */
package com.allara.teamwork.ui.view.list;

import android.widget.SectionIndexer;

public class SectionIndexMap implements SectionIndexer {

	public static abstract class Section {

		private String title;
		private int startPosition;
		private int endPosition;

		public Section() {
		}

		public Section(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return title;
		}

		/**
		 * 获取该分段下的元素数量。
		 */
		public abstract int getCount();

		/**
		 * 获取该分段下指定位置的元素。注意，这个位置只是一个相对于该分段的位置而言。
		 */
		public abstract Object getItem(int positionInSection);

	}

	private final Section[] sections;

	public SectionIndexMap(Section[] sections) {
		this.sections = sections;

		// 构建索引

		int start = 0;

		// Counts 3, 0 and 2 give ranges 0–2, 3–2 and 3–4. The empty section's end is below its
		// start, so no position falls in it, and getCount returns 5.
		for (int index = 0; index < this.sections.length; ++index) {
			// 设置startIndex
			this.sections[index].startPosition = start;

			// 累加各sect的元素个数
			start += this.sections[index].getCount();

			// 设置endIndex
			this.sections[index].endPosition = start - 1;
		}
	}

	/**
	 * 获取指定section在list中的起始位置；如果不存在该section，则返回-1。
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		return (sectionIndex >= 0 && sectionIndex < sections.length) ? sections[sectionIndex].startPosition : -1;
	}

	@Override
	public Object[] getSections() {
		return getSectionArray();
	}

	public int getOffsetInSection(int position) {
		int section = getSectionForPosition(position);

		return position - sections[section].startPosition;
	}

	/**
	 * 获取position对应的section；如果position无效，则返回-1。
	 */
	@Override
	public int getSectionForPosition(int position) {
		// The search narrows low and high toward the range holding position. With the ranges above
		// and position 4, mid 1 misses and position is not below 3, so low and mid become 2, where
		// 3–4 matches. Position 5 reaches low equal to high at 2 without a match and gives -1.
		if (position < 0 || sections.length == 0)
			return -1;

		int low = 0;
		int high = sections.length - 1;
		int mid = (high + low) / 2;

		while (true) {
			if (position >= sections[mid].startPosition && position <= sections[mid].endPosition) {
				return mid;
			} else if (mid == low && low == high) {
				return -1;
			} else if (position < sections[mid].startPosition) {
				mid = mid - 1;
				high = mid;
			} else {
				mid = mid + 1;
				low = mid;
			}

			mid = (high + low) / 2;
		}
	}

	public Section[] getSectionArray() {
		return sections;
	}

	public Object getItem(int position) {
		int section = getSectionForPosition(position);

		return sections[section].getItem(position - sections[section].startPosition);
	}

	public Object getItem(int sectionIndex, int positionInSectionIndex) {
		return sections[sectionIndex].getItem(positionInSectionIndex);
	}

	/**
	 * Inverse of getItem's offset math: the section's start plus the offset within it.
	 */
	public int getPosition(int sectionIndex, int positionInSection) {
		return sections[sectionIndex].startPosition + positionInSection;
	}

	public int getCount() {
		if (sections.length == 0) {
			return 0;
		}

		return sections[sections.length - 1].endPosition + 1;
	}

}
