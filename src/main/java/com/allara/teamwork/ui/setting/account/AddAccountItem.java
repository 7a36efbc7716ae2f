package com.allara.teamwork.ui.setting.account;

/**
 * Last row of the accounts list, which adds another account.
 */
public final class AddAccountItem extends AccountsItem {
}
