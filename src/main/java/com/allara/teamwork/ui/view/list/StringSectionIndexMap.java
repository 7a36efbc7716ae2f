/*
 * Builds sections from strings grouped by their first character, optionally upper-cased in the
 * default locale. Null or empty strings are grouped under a single space.
 */
package com.allara.teamwork.ui.view.list;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StringSectionIndexMap extends SectionIndexMap {

	public StringSectionIndexMap(String[] strings, boolean useWithFirstLetter) {
		super(buildSections(strings, useWithFirstLetter));
	}

	private static Section[] buildSections(String[] strings, boolean useWithFirstLetter) {
		Map<String, ArrayList<String>> sectionMap = new HashMap<String, ArrayList<String>>();

		// The TreeSet orders sections by natural String order, while strings keep their input
		// order inside a section. With upper-casing, bob, Amy and ann give section A holding Amy
		// and ann, then B holding bob. Without it, A, a and b are three sections.
		Set<String> keys = new TreeSet<String>();

		for (String string : strings) {
			String key;

			if (TextUtils.isEmpty(string)) {
				key = " ";
			} else {
				key = useWithFirstLetter ? string.substring(0, 1).toUpperCase(Locale.getDefault()) : string.substring(0, 1);
			}

			ArrayList<String> list = sectionMap.get(key);

			if (list != null) {
				// 已有
			} else {
				list = new ArrayList<String>();
				sectionMap.put(key, list);
			}

			list.add(string);

			keys.add(key);
		}

		Section[] sections = new Section[keys.size()];
		int indexOfKey = 0;

		for (String key : keys) {
			ArrayList<String> list = sectionMap.get(key);
			Section section = new StringSection(list);
			section.setTitle(key);

			sections[indexOfKey++] = section;
		}

		return sections;
	}

	public static class StringSection extends Section {

		private ArrayList<String> items;

		/**
		 * Private, so only buildSections creates string sections.
		 */
		private StringSection(ArrayList<String> items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int positionInSection) {
			return getString(positionInSection);
		}

		public String getString(int positionInSection) {
			return items.get(positionInSection);
		}

	}

}
