package com.allara.teamwork.ui.module.notice;

import androidx.annotation.NonNull;

/**
 * Events NoticeActivity passes to its notice lists: the search text and a request to reload.
 */
public interface OnNoticeEventListener {
    void onSearchConstraint(@NonNull String constraint);

    void onUpdate();
}
