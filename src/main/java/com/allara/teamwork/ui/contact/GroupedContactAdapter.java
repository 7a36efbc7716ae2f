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
import unnamed.MatchedContactItem;
import unnamed.CustomField;
import unnamed.ViewUtils;

/**
 * Contacts with their matched fields (for example phone numbers), indexed by first letter. A row
 * shows the first field; when a contact has more than one and actions are enabled, an action
 * button lets the user choose among them.
 */
public class GroupedContactAdapter extends FilterableAdapter<MatchedContactItem> {

    public interface GroupContactListener {
        void onItemClick(View view, int position);

        void onActionClick(View view, int position);
    }

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<MatchedContactItem> groups;
    private boolean actionEnabled;
    private int highlightColor;
    private String query;
    private Drawable placeholder;
    private GroupContactListener listener;

    public GroupedContactAdapter(Context context, ArrayList<MatchedContactItem> groups, boolean actionEnabled) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.actionEnabled = actionEnabled;
        this.placeholder = ViewUtils.getDefaultAvatarDrawable(context.getResources());
        setGroups(groups);
    }

    public void setGroups(ArrayList<MatchedContactItem> groups) {
        this.groups = groups != null ? groups : new ArrayList<MatchedContactItem>();
        ArrayList<MatchedContactItem> filtered = getFilteredItems();
        setSectionIndexer(buildIndexer(filtered != null && filtered.size() > 0 ? filtered : this.groups));
    }

    public void setHeaderColor(int color) {
        setHeaderBackgroundColor(color);
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
        setHeaderTextColor(color);
    }

    public void setListener(GroupContactListener listener) {
        this.listener = listener;
    }

    @Override
    public ArrayList<MatchedContactItem> getAllItems() {
        return groups;
    }

    @Override
    public boolean matches(MatchedContactItem item, CharSequence query) {
        this.query = query.toString();
        return item.matchesFilter(query.toString());
    }

    @Override
    public SectionIndexMap buildIndexer(ArrayList<MatchedContactItem> items) {
        ArrayList<LetterSection> sections = new ArrayList<>();
        LetterSection current = null;
        for (MatchedContactItem item : items) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_grouped_contact, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MatchedContactItem item = getItem(position);
        Contact contact = item.getContact();
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_avatar_size);
        AvatarBinder.Companion.bindAvatar(contact, context, holder.avatar, placeholder, avatarSize);

        SpannableStringBuilder name = new SpannableStringBuilder(contact.getDisplayName() != null ? contact.getDisplayName() : "");
        ArrayList<CustomField> fields = item.getMatchedFields();
        String value = fields != null && fields.size() > 0 && fields.get(0).getValue() != null ? fields.get(0).getValue() : "";
        SpannableStringBuilder detail = new SpannableStringBuilder(value);
        if (getFilteredItems() != null && !TextUtils.isEmpty(query)) {
            name = ViewUtils.highlightWithColor(query, name, highlightColor);
            detail = ViewUtils.highlightWithColor(query, detail, highlightColor);
        }
        holder.name.setText(name);
        holder.detail.setText(detail);

        boolean showAction = actionEnabled && fields != null && fields.size() > 1;
        holder.action.setVisibility(showAction ? View.VISIBLE : View.GONE);
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onActionClick(v, position);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });

        configurePinnedHeader(holder.header, holder.divider, position);
        return convertView;
    }

    static class ViewHolder {
        final TextView header;
        final ImageView avatar;
        final TextView name;
        final TextView detail;
        final ImageView action;
        final View divider;

        ViewHolder(View view) {
            header = (TextView) view.findViewById(R.id.contact_section_header);
            avatar = (ImageView) view.findViewById(R.id.contact_avatar);
            name = (TextView) view.findViewById(R.id.contact_name);
            detail = (TextView) view.findViewById(R.id.contact_subtitle);
            action = (ImageView) view.findViewById(R.id.contact_action);
            divider = view.findViewById(R.id.contact_divider);
        }
    }

    static class LetterSection extends SectionIndexMap.Section {
        final ArrayList<MatchedContactItem> items = new ArrayList<>();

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
