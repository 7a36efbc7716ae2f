package com.allara.teamwork.ui.module.payment;

import androidx.annotation.NonNull;

/**
 * Interface that defines the toolbar of an activity.
 */
public interface ToolbarInterface {

    /**
     * Setup function for initialized the toolbar view.
     */
    void setupToolbar();

    /**
     * Title of the activity in String.
     */
    @NonNull
    String getActivityTitle();
}
