package com.allara.teamwork.ui.setting.account;

/**
 * Header row at the top of the accounts list.
 */
public final class HeaderItem extends AccountsItem {
}
