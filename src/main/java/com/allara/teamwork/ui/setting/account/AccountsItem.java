package com.allara.teamwork.ui.setting.account;


public class AccountsItem {}
