package com.allara.teamwork.ui.shortcut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.allara.teamwork.R;

/**
 * Called back by the launcher once a pinned chat shortcut was added; tells the user which one.
 */
public class ShortcutPinnedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        Toast.makeText(context, context.getString(R.string.shortcut_pinned, title != null ? title : ""),
                Toast.LENGTH_SHORT).show();
    }
}
