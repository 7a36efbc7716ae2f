package com.allara.teamwork.ui.setting.account;

import androidx.annotation.NonNull;
import unnamed.UserSessionHolder;

public final class AccountsListItem
  extends AccountsItem
{
  @NonNull
  private final UserSessionHolder tbAccount;
  
  public AccountsListItem(@NonNull UserSessionHolder paramAccount)
  {
    super();
    this.tbAccount = paramAccount;
  }
  
  @NonNull
  public final UserSessionHolder getTbAccount()
  {
    return this.tbAccount;
  }
}
