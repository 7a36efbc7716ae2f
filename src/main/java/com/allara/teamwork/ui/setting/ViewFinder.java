/*
 * Declares one method that takes a view resource id and returns nothing.
 */
package com.allara.teamwork.ui.setting;

public interface ViewFinder {
    void findView(int id);
}
