package com.allara.teamwork.ui.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import unnamed.ConnectionProfile;
import unnamed.CustomField;
import unnamed.FieldItem;
import unnamed.ItemListAdapter;
import unnamed.LetterAvatarDrawable;
import unnamed.FieldListItem;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.User;
import unnamed.UserConfig;

/**
 * The signed-in user's own profile: avatar, display name, username and the custom fields the
 * user config defines, read from the stored user record.
 */
public class ProfileActivity extends BaseActivity {

    private ConnectionProfile session;
    private CircularImageView avatarView;
    private TextView nameView;
    private TextView usernameView;
    private ItemListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        session = SessionStore.getCurrentSessionInfo(getApplicationContext());
        setContentView(R.layout.activity_profile);
        setActionBarTitle(getString(R.string.profile_title));
        setupActionBar();

        avatarView = (CircularImageView) findViewById(R.id.profile_avatar);
        nameView = (TextView) findViewById(R.id.profile_name);
        usernameView = (TextView) findViewById(R.id.profile_username);

        adapter = new ItemListAdapter(this, new ArrayList<FieldListItem>());
        RecyclerView fieldList = (RecyclerView) findViewById(R.id.profile_fields);
        fieldList.setLayoutManager(new LinearLayoutManager(this));
        fieldList.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (session != null) {
            new LoadProfileTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class LoadProfileTask extends AsyncTask<Void, Void, Pair<User, ArrayList<FieldListItem>>> {
        @Override
        protected Pair<User, ArrayList<FieldListItem>> doInBackground(Void... params) {
            try {
                User user = getTeamworkApp().getFileStore().loadUser(session.getTbId());
                if (user == null) {
                    return null;
                }
                UserConfig userConfig = getTeamworkApp().getSessionStore().getUserConfig(session.getTbId());
                ArrayList<FieldItem> fields = new ArrayList<>();
                if (user.getCustomFieldsMapping() != null && userConfig != null) {
                    for (Map.Entry<String, String> entry : user.getCustomFieldsMapping().entrySet()) {
                        CustomField field = userConfig.getCustomField(entry.getKey());
                        if (field != null && !TextUtils.isEmpty(entry.getValue())) {
                            field.setValue(entry.getValue());
                            fields.add(new FieldItem(field));
                        }
                    }
                }
                // Grouped by type so the type icon shows once per group.
                Collections.sort(fields, new Comparator<FieldItem>() {
                    @Override
                    public int compare(FieldItem a, FieldItem b) {
                        int byType = a.getStorageInfo().getType().compareTo(b.getStorageInfo().getType());
                        return byType != 0 ? byType : a.getStorageInfo().getName().compareTo(b.getStorageInfo().getName());
                    }
                });
                ArrayList<FieldListItem> items = new ArrayList<>();
                String lastType = null;
                for (FieldItem item : fields) {
                    item.setSelected(!item.getStorageInfo().getType().equals(lastType));
                    lastType = item.getStorageInfo().getType();
                    items.add(item);
                }
                return Pair.create(user, items);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Pair<User, ArrayList<FieldListItem>> result) {
            if (result == null || isFinishing()) {
                return;
            }
            User user = result.first;
            nameView.setText(user.getDisplayName());
            usernameView.setText(user.getUsername());

            int size = getResources().getDimensionPixelSize(R.dimen.avatar_size_large2);
            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                ServiceLocator.getImageLoader(ProfileActivity.this).load(user.getAvatarUrl())
                        .resize(size, size).centerCrop().into(avatarView);
            } else {
                avatarView.setImageDrawable(new LetterAvatarDrawable(ProfileActivity.this, size,
                        user.getTbId(), false, user.getDisplayName()));
            }

            adapter.setItems(result.second);
            adapter.notifyDataSetChanged();
        }
    }
}
