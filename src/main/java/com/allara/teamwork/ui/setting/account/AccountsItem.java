package com.allara.teamwork.ui.setting.account;

import unnamed.KotlinMetadata;

@KotlinMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\0\f\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\b\u0016\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002\u00a8\u0006\u0003", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsItem;", "", "()V", "Teamwork3.0_acmeProductionRelease"})
public class AccountsItem {}
