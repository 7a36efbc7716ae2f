/*
 * Shows a non-modal drop-down list of people who can be mentioned in a chat, anchored to a given
 * view. loadMentions queries the conversation's visible users on a background thread and hands
 * them to MentionAdapter, and filterMentions then narrows that list by a case-insensitive name
 * prefix. The size and offset setters only store values, and show() pushes them to the
 * ListPopupWindow, so they take effect on the next show. Adapter changes are relayed to the
 * observer given by setDataSetObserver, except the one change caused by a finished load, which
 * suppressChange swallows.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.ConnectionProfile;
import unnamed.ContactListFactory;
import unnamed.DebugLog;
import unnamed.DeviceUtil;
import unnamed.Group;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.UserItem;
import unnamed.ViewUtils;

public class MentionPopup {

	/**
	 * Callback for row taps. It receives the tapped row view, its position in the current filtered
	 * or full list, and the row id passed by the list.
	 */
	public interface ItemClickListener {
		void onItemClick2(View listView, int position, long rowId);
	}

	private ItemClickListener itemClickListener;
	private ListPopupWindow popupWindow;
	private MentionAdapter adapter;
	private ArrayList<MentionItem> items;
	private DataSetObserver observer;
	private View anchorView;
	private TeamworkApplication app;
	private ConnectionProfile conversation;
	private int groupId;
	private Context context;

	/**
	 * Default size and offsets in pixels. initPopup applies them, and every call to show() applies
	 * them again.
	 */
	private int width = 100;
	private int height = 100;
	private int horizontalOffset = 0;
	private int verticalOffset = 0;
	private boolean showing = false;

	/**
	 * 为true时忽略下一次数据变化通知
	 */
	private boolean suppressChange;

	public void setOnItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Builds the whole popup at once, and initPopup binds the anchor given here to the window.
	 */
	public MentionPopup(Context context, View anchor,
			ConnectionProfile conversation, TeamworkApplication app, int groupId) {
		this.context = context;
		this.anchorView = anchor;
		this.conversation = conversation;
		this.app = app;
		this.groupId = groupId;

		initPopup(context);
	}

	/**
	 * Pixel height of one row (50dp), set in initPopup. ViewHolder uses it for each row's layout
	 * and getContentHeight multiplies by it, so the estimate matches the drawn rows.
	 */
	private int itemHeight;

	public void initPopup(Context context) {
		items = new ArrayList<>();
		adapter = new MentionAdapter(context, items);
		// Relays adapter notifications to the external observer, which may be null or replaced at
		// any time.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onInvalidated() {
				super.onInvalidated();
				if (observer != null) {
					observer.onInvalidated();
				}
			}

			@Override
			public void onChanged() {
				super.onChanged();
				// applyResults sets the flag just before notifyDataSetChanged, so the change from
				// a load is consumed and the flag reset here. Changes published by the filter
				// still reach the observer.
				if(suppressChange) {
					suppressChange = false;
				} else {
					if (observer != null) {
						observer.onChanged();
					}
				}
			}
		});

		itemHeight = (int) ViewUtils.dpToPixels(context, 50);

		popupWindow = new ListPopupWindow(context);
		popupWindow.setAdapter(adapter);

		popupWindow.setWidth(width);
		popupWindow.setHeight(height);

		popupWindow.setVerticalOffset(verticalOffset);
		popupWindow.setHorizontalOffset(horizontalOffset);
		// Non-modal with INPUT_METHOD_NEEDED, so the popup does not take focus from the text field
		// and the soft keyboard stays usable while the list is open.
		popupWindow.setModal(false);
		popupWindow.setAnimationStyle(android.R.style.Animation);
		popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);

		popupWindow.setAnchorView(anchorView);
		popupWindow
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (itemClickListener != null) {
							itemClickListener.onItemClick2(view, position, id);
						}
					}
				});

		// Resets the flag whether the dismissal came from dismiss() or from the window itself, for
		// example a touch outside it.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showing = false;
			}
		});
	}

	/**
	 * Re-applies the stored size and offsets because the setters below only change fields. Calling
	 * a setter without then calling show() has no visible effect.
	 */
	public void show() {
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);

		popupWindow.setVerticalOffset(verticalOffset);
		popupWindow.setHorizontalOffset(horizontalOffset);
		popupWindow.show();

		showing = true;

		// The list view exists only once the popup is showing, so the scroll listener is attached
		// after show() and again on every call.
		if(popupWindow.isShowing() && popupWindow.getListView() != null) {
			popupWindow.getListView().setOnScrollListener(scrollListener);
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滚动时重新设置输入法模式
			popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};

	public void dismiss() {
		popupWindow.dismiss();
	}

	public void setDataSetObserver(DataSetObserver observer) {
		this.observer = observer;
	}

	/**
	 * Filtering runs asynchronously, so the adapter and the observer see the new rows only when
	 * publishResults runs. A null or empty prefix clears the filter and restores the full list.
	 */
	public void filterMentions(String prefix) {
		adapter.getFilter().filter(prefix);
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Estimates the list height in pixels as row count times itemHeight, plus 16dp on SDK 19 and
	 * below. With 3 rows at density 2 this gives 3 × 100 = 300 px, or 332 px on SDK 19.
	 */
	public int getContentHeight() {
		int count = adapter.getCount();
		int height = count * itemHeight;

		if(DeviceUtil.getSdkVersion() <= 19) {
			height += ViewUtils.dpToPixels(context, 16);
		}
		return height;
	}

	/**
	 * Returns null for a negative or out-of-range position.
	 */
	public MentionItem getItem2(int position) {
		return adapter.getMentionItem(position);
	}

	public int getItemCount() {
		DebugLog.logInfo("MentionText",
                "List Item Count: " + adapter.getCount());

		return adapter.getCount();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHorizontalOffset() {
		return horizontalOffset;
	}

	public void setHorizontalOffset(int horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}

	public int getVerticalOffset() {
		return verticalOffset;
	}

	public void setVerticalOffset(int verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

	/**
	 * Runs on the thread pool, so repeated calls can overlap. Each load replaces the adapter's
	 * list when it finishes on the UI thread.
	 */
	public void loadMentions() {
		new LoadMentionsTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class LoadMentionsTask extends
			AsyncTask<Void, Integer, ArrayList<MentionItem>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected ArrayList<MentionItem> doInBackground(Void... params) {
			return queryMentions(params);
		}

		@Override
		protected void onPostExecute(ArrayList<MentionItem> results) {
			applyResults(results);
		}

		/**
		 * Builds one MentionItem per visible user. When groupId is positive and the group is
		 * found, users whose contact id maps to a positive value in the group's member list come
		 * first, marked in-group, followed by the rest in their original order. Otherwise every
		 * user is marked in-group. Any exception is printed and the list built so far is returned,
		 * so a failed query yields an empty or partial list rather than null.
		 */
		protected ArrayList<MentionItem> queryMentions(Void... values) {
			ArrayList<MentionItem> entities = null;

			try {
				entities = new ArrayList<>();

				// The network map keys for the conversation's TbId, and a one-element group list
				// holding that same id, are the inputs to listVisibleUsers.
				ArrayList<Integer> myKeys = new ArrayList<>(app
                        .getContactStore().getNetworkMap(conversation.getTbId())
                        .keySet());
				ArrayList<Integer> resGroups = new ArrayList<>();
				resGroups.add(conversation.getTbId());

				ArrayList<UserItem> members = ContactListFactory.listVisibleUsers(
                        conversation, app.getSessionStore(),
						app.getContactStore(), app.getMessageStore(),
						myKeys, resGroups, true);

				Group group = app.getGroupStore().findGroup(conversation.getTbId(), groupId);

				if(MentionPopup.this.groupId > 0 && group != null) {
					ArrayList<MentionItem> inGroupList = new ArrayList<>();
					ArrayList<MentionItem> notInGroupList = new ArrayList<>();

					for(UserItem m : members) {
						Integer userId = group.getMembersList().get(m.getContact().getTbId());
						if(userId != null && userId > 0) {
							inGroupList.add(new MentionItem(m, true));
						} else {
							notInGroupList.add(new MentionItem(m, false));
						}
					}

					entities.addAll(inGroupList);
					entities.addAll(notInGroupList);
				} else {
					for(UserItem m : members) {
						entities.add(new MentionItem(m, true));
					}
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
			return entities;
		}

		/**
		 * Runs on the UI thread. The flag is set before notifying so that the outer observer is
		 * not told about this reload. A null result leaves the adapter untouched.
		 */
		protected void applyResults(ArrayList<MentionItem> results) {
			try {
				if (results != null) {
					suppressChange = true;
					adapter.setItems(results);
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Adapter over the loaded items with an optional filtered view. When filteredItems is
	 * non-null, getCount, getItem and getMentionItem read from it; otherwise they read from the
	 * full list.
	 */
	public class MentionAdapter extends ArrayAdapter {
		private ArrayList<MentionItem> items;
		private ArrayList<MentionItem> filteredItems;
		private Filter filter;
		private LayoutInflater inflater;
		private Context context;
		private Drawable defaultAvatar;

		@Override
		public Object getItem(int position) {
			return getMentionItem(position);
		}

		public MentionAdapter(Context context, ArrayList<MentionItem> items) {
			super(context, R.layout.chat_editor_mention_list_item, items);
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;

			this.defaultAvatar = ViewUtils.getDefaultGroupDrawable(
					context.getResources());

			createFilter();
		}

		public ArrayList<MentionItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<MentionItem> items) {
			this.items = items;
		}

		/**
		 * Reuses recycled row views through the ViewHolder stored in each view's tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.chat_editor_mention_list_item, parent, false);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MentionItem item = getMentionItem(position);

			UserItem userItem = item.getMember();
			int userId = userItem.getContact().getTbId();

			String avatarUrl = userItem.getContact().getAvatarUrl();
			String name = userItem.getContact().getDisplayName();

			// The avatar is a remote image loaded by URL with defaultAvatar as placeholder,
			// resized to a group_avatar_size square and center-cropped. When the URL is empty it
			// is a LetterAvatarDrawable built from the user id and display name.
			int size = context.getResources().getDimensionPixelSize(
                    R.dimen.group_avatar_size);
			if (!TextUtils.isEmpty(avatarUrl)) {
				ServiceLocator.getImageLoader(context)
						.load(avatarUrl)
						.placeholder(defaultAvatar).resize(size, size).centerCrop()
						.into(holder.avatar);
			} else {
				LetterAvatarDrawable avatar = new LetterAvatarDrawable(context,
						size, userId, false, name);

				holder.avatar.setImageDrawable(avatar);
			}

			holder.nameView.setText(name);
			// The status line shows only for users outside the group. Rows are recycled, so both
			// branches must set the visibility.
			if(item.isInGroup()) {
				holder.statusView.setVisibility(View.GONE);
			} else {
				holder.statusView.setText("Not in group");
				holder.statusView.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			ArrayList<MentionItem> filteredItems = getFilteredItems();
			if (filteredItems != null) {
				return filteredItems.size();
			} else {
				return getItems().size();
			}
		}

		public MentionItem getMentionItem(int position) {
			if (position < 0)
                return null;

			ArrayList<MentionItem> filteredItems = getFilteredItems();
			if (filteredItems != null) {
				if (position < filteredItems.size())
                    return filteredItems.get(position);
				return null;
			} else {
				ArrayList<MentionItem> items = getItems();

				if (position < items.size())
                    return items.get(position);
				return null;
			}
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		private ArrayList<MentionItem> getFilteredItems() {
			return filteredItems;
		}

		/**
		 * performFiltering runs on the Filter's worker thread and publishResults on the UI thread,
		 * so filteredItems is swapped only on the UI thread. Returning null for an empty
		 * constraint makes publishResults clear the filter.
		 */
		private void createFilter() {
			filter = new Filter() {
				CharSequence lastConstraint = null;

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					if (constraint == null || constraint.length() == 0) {
						return null;
					}

					ArrayList<MentionItem> filteredItems = new ArrayList<MentionItem>();

					FilterResults result = new FilterResults();

					for (MentionItem item : getItems()) {
						if (matches(item, constraint)) {
							filteredItems.add(item);
						}
					}

					result.values = filteredItems;
					result.count = filteredItems.size();

					return result;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					filteredItems = results == null ? null : (ArrayList<MentionItem>) results.values;
					lastConstraint = constraint == null ? null : constraint;
					notifyDataSetChanged();
				}
			};
		}

		/**
		 * Case-insensitive prefix match on the display name under the default locale. For example,
		 * "jo" matches "John" and "JOANNA" but not "Major". An empty constraint matches every
		 * item, and a user with an empty display name matches no non-empty constraint.
		 */
		public boolean matches(MentionItem item, CharSequence constraint) {
			if (TextUtils.isEmpty(constraint))
                return true;

			String nickName = item.getMember().getContact().getDisplayName();

			if (TextUtils.isEmpty(nickName) || !nickName.toLowerCase(
					Locale.getDefault()).startsWith(
					constraint.toString().toLowerCase(Locale.getDefault()))) {
				return false;
			}

			return true;
		}

		class ViewHolder {
			private LinearLayout container;
			private CircularImageView avatar;
			private TextView nameView;
			private TextView statusView;

			public ViewHolder(View view) {
				container = (LinearLayout) view.findViewById(
						R.id.mention_entry_layout);
				// Forces each row to itemHeight, the same value getContentHeight multiplies by.
				container.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, itemHeight));

				avatar = (CircularImageView) view.findViewById(R.id.avatar);
				nameView = (TextView) view.findViewById(R.id.name_field);
				nameView.setSingleLine();

				statusView = (TextView) view.findViewById(R.id.status);
				statusView.setSingleLine();
			}
		}

	}

	/**
	 * Pairs a user with whether they belong to the conversation's group. Loads without a group
	 * mark every user as in-group.
	 */
	public class MentionItem {
		private UserItem member;
		private boolean inGroup;

		public MentionItem(UserItem member, boolean inGroup) {
			this.member = member;
			this.inGroup = inGroup;
		}

		public UserItem getMember() {
			return member;
		}

		public boolean isInGroup() {
			return inGroup;
		}
	}
}
