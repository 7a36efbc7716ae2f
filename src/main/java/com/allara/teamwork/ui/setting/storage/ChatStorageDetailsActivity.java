package com.allara.teamwork.ui.setting.storage;

import android.os.Bundle;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

/**
 * Storage of one conversation (EXTRA_CONVERSATION_ID, group when EXTRA_CONVERSATION_TYPE is true),
 * shown by ChatStorageDetailsFragment. The fragment sets the result when the conversation is
 * deleted.
 */
public class ChatStorageDetailsActivity extends BaseActivity {
    public static final String EXTRA_CONVERSATION_TYPE = "EXTRA_CONVERSATION_TYPE";
    public static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.activity_chat_storage_details);
        setupActionBar();
        if (savedInstanceState == null) {
            boolean isGroup = getIntent().getBooleanExtra(EXTRA_CONVERSATION_TYPE, false);
            int conversationId = getIntent().getIntExtra(EXTRA_CONVERSATION_ID, 0);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_layout, ChatStorageDetailsFragment.Companion.newInstance(
                            getString(R.string.chat_storage_title), isGroup, conversationId))
                    .commit();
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
}
