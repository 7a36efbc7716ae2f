package com.allara.teamwork.ui.contact;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.list.FilterableAdapter;
import com.allara.teamwork.ui.view.list.SectionIndexMap;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AvatarBinder;
import unnamed.Contact;
import unnamed.UserItem;
import unnamed.ViewUtils;

/**
 * Contact list with a pinned letter index and a text filter. In select mode every row shows a
 * check mark that follows the item's selected flag.
 */
public class IndexedContactAdapter extends FilterableAdapter<UserItem> {

    public static final int DISPLAY_MODE_SELECT = 0;
    public static final int DISPLAY_MODE_NORMAL = 1;

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<UserItem> contacts;
    private int displayMode = DISPLAY_MODE_NORMAL;
    private int sectionColor;
    private int shadowColor;
    private int sortBarColor;
    private int accentColor;
    private String query;
    private Drawable placeholder;

    public IndexedContactAdapter(Context context, ArrayList<UserItem> contacts) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.placeholder = ViewUtils.getDefaultAvatarDrawable(context.getResources());
        setContacts(contacts);
    }

    public void setContacts(ArrayList<UserItem> contacts) {
        this.contacts = contacts != null ? contacts : new ArrayList<UserItem>();
        ArrayList<UserItem> filtered = getFilteredItems();
        setSectionIndexer(buildIndexer(filtered != null && filtered.size() > 0 ? filtered : this.contacts));
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setSectionColor(int color) {
        this.sectionColor = color;
        setHeaderBackgroundColor(color);
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        setHeaderTextColor(color);
    }

    public void setSortBarColor(int color) {
        this.sortBarColor = color;
        setHeaderBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        this.accentColor = color;
        setHeaderTextColor(color);
    }

    @Override
    public ArrayList<UserItem> getAllItems() {
        return contacts;
    }

    @Override
    public boolean matches(UserItem item, CharSequence query) {
        this.query = query.toString();
        return item.matchesFilter(query.toString());
    }

    @Override
    public SectionIndexMap buildIndexer(ArrayList<UserItem> items) {
        // Sections follow the list order: consecutive names with the same first letter share one.
        ArrayList<LetterSection> sections = new ArrayList<>();
        LetterSection current = null;
        for (UserItem item : items) {
            String key = sectionKey(item.getContact().getDisplayName());
            if (current == null || !current.getTitle().equals(key)) {
                current = new LetterSection(key);
                sections.add(current);
            }
            current.items.add(item);
        }
        return new SectionIndexMap(sections.toArray(new SectionIndexMap.Section[0]));
    }

    private static String sectionKey(String name) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            return "#";
        }
        String trimmed = name.trim();
        String first = trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
        return Character.isLetter(first.codePointAt(0)) ? first.toUpperCase(Locale.getDefault()) : "#";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_indexed_contact, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserItem item = getItem(position);
        Contact contact = item.getContact();
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_avatar_size);
        AvatarBinder.Companion.bindAvatar(contact, context, holder.avatar, placeholder, avatarSize);

        SpannableStringBuilder name = new SpannableStringBuilder(contact.getDisplayName() != null ? contact.getDisplayName() : "");
        String title = item.getTitle() != null ? item.getTitle() : "";
        SpannableStringBuilder subtitle = new SpannableStringBuilder(title);
        if (getFilteredItems() != null && !TextUtils.isEmpty(query)) {
            int color = accentColor != 0 ? accentColor : shadowColor;
            name = ViewUtils.highlightWithColor(query, name, color);
            subtitle = ViewUtils.highlightWithColor(query, subtitle, color);
        }
        holder.name.setText(name);
        holder.subtitle.setText(subtitle);
        holder.subtitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        if (displayMode == DISPLAY_MODE_SELECT) {
            holder.check.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }

        configurePinnedHeader(holder.header, holder.divider, position);
        return convertView;
    }

    static class ViewHolder {
        final TextView header;
        final ImageView avatar;
        final TextView name;
        final TextView subtitle;
        final ImageView check;
        final View divider;

        ViewHolder(View view) {
            header = (TextView) view.findViewById(R.id.contact_section_header);
            avatar = (ImageView) view.findViewById(R.id.contact_avatar);
            name = (TextView) view.findViewById(R.id.contact_name);
            subtitle = (TextView) view.findViewById(R.id.contact_subtitle);
            check = (ImageView) view.findViewById(R.id.contact_check);
            divider = view.findViewById(R.id.contact_divider);
        }
    }

    static class LetterSection extends SectionIndexMap.Section {
        final ArrayList<UserItem> items = new ArrayList<>();

        LetterSection(String title) {
            super(title);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int positionInSection) {
            return items.get(positionInSection);
        }
    }
}
