package com.allara.teamwork.ui.setting.account;

/**
 * Row of the accounts list that switches the list into edit mode.
 */
public final class ManageItem extends AccountsItem {
}
