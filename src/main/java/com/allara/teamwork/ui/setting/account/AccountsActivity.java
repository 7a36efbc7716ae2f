package com.allara.teamwork.ui.setting.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import java.util.HashMap;

import unnamed.AccessToken;
import unnamed.AccountStore;
import unnamed.ApiError;
import unnamed.BaseAPIResponse;
import unnamed.DataStoreFactory;
import unnamed.KotlinMetadata;
import unnamed.MessageTextResolver;
import unnamed.NonNull;
import unnamed.Nullable;
import unnamed.ConnectionProfile;
import unnamed.UserSessionHolder;
import unnamed.UserProfile;

/**
 * Screen that hosts the accounts list.
 */
@KotlinMetadata(kind = 1, metadataVersion = {1, 1, 13}, bytecodeVersion = {1, 0, 3}, data = "\u00006\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0012\u0010\u0003\u001a\u00020\u00042\b\u0010\u0005\u001a\u0004\u0018\u00010\u0006H\u0014J\u0010\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\nH\u0016J\u0012\u0010\u000b\u001a\u00020\u00042\b\u0010\f\u001a\u0004\u0018\u00010\rH\u0016J\u0010\u0010\u000e\u001a\u00020\b2\u0006\u0010\u000f\u001a\u00020\u0010H\u0016J\b\u0010\u0011\u001a\u00020\u0004H\u0002\u00a8\u0006\u0012", strings = {"Lcom/allara/teamwork/ui/setting/account/AccountsActivity;", "Lcom/allara/teamwork/ui/BaseActivity;", "()V", "onCreate", "", "savedInstanceState", "Landroid/os/Bundle;", "onCreateOptionsMenu", "", "menu", "Landroid/view/Menu;", "onLogoutResponse", "apiResponse", "Lcom/allara/teamwork/base/api/BaseAPIResponse;", "onOptionsItemSelected", "item", "Landroid/view/MenuItem;", "setupActionBar", "Teamwork3.0_acmeProductionRelease"})
public final class AccountsActivity
  extends BaseActivity
{
  private HashMap _$_findViewCache;
  
  private final void setupActionBar()
  {
    ActionBar localActionBar = b();
    if (localActionBar != null)
    {
      localActionBar.d(true);
      localActionBar.c(true);
      localActionBar.b(true);
    }
  }
  
  public void _$_clearFindViewByIdCache()
  {
    if (this._$_findViewCache != null) {
      this._$_findViewCache.clear();
    }
  }
  
  public View _$_findCachedViewById(int paramInt)
  {
    if (this._$_findViewCache == null) {
      this._$_findViewCache = new HashMap();
    }
    View localView2 = (View)this._$_findViewCache.get(Integer.valueOf(paramInt));
    View localView1 = localView2;
    if (localView2 == null)
    {
      localView1 = findViewById(paramInt);
      this._$_findViewCache.put(Integer.valueOf(paramInt), localView1);
    }
    return localView1;
  }
  
  @Override
  public void onLogoutResponse(@Nullable final BaseAPIResponse paramBaseAPIResponse)
  {
    if (!this.isResumed) {
      return;
    }
    this.handler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        AccountsActivity.this.hideProgress();
        if ((paramBaseAPIResponse == null) || (!paramBaseAPIResponse.isSuccess()))
        {
          if ((paramBaseAPIResponse != null) && (paramBaseAPIResponse.getError() != null))
          {
            ApiError localApiError = paramBaseAPIResponse.getError();
            if (localApiError.getMessageCode() == 100)
            {
              new AlertDialog.Builder(AccountsActivity.this).b(AccountsActivity.this.getString(2131689636)).a(2131689981, new DialogInterface.OnClickListener()
              {
                @Override
                public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                {
                  Bundle localBundle = new Bundle();
                  ConnectionProfile localSessionInfo = AccountStore.getCurrentSessionInfo(AccountsActivity.this.getApplicationContext());
                  UserProfile localUserProfile = AccountStore.getCurrentUser(AccountsActivity.this.getApplicationContext());
                  if ((localSessionInfo != null) && (localUserProfile != null))
                  {
                    AccessToken localAccessToken = localSessionInfo.getAccessToken();
                    localAccessToken.setValid(false);
                    TeamworkApplication localTeamworkApplication = getTeamworkApp();
                    AccountStore.setCurrentSessionInfo(localTeamworkApplication.getApplicationContext(), localSessionInfo);
                    String localJson = DataStoreFactory.getInstance().toJson(new UserSessionHolder(localUserProfile, localSessionInfo));
                    localBundle.putString("EXTRA_TB_ACCOUNT", localJson);
                    localBundle.putInt("EXTRA_ACTION", 1);
                    startSessionInactiveActivity(true, localBundle, null);
                  }
                }
              }).a(false).c();
              return;
            }
          }
          String localMessage;
          if ((paramBaseAPIResponse != null) && (paramBaseAPIResponse.getError() != null)) {
            localMessage = MessageTextResolver.getMessageText(AccountsActivity.this.getApplicationContext(), paramBaseAPIResponse.getError());
          } else {
            localMessage = AccountsActivity.this.getString(2131689586);
          }
          new AlertDialog.Builder(AccountsActivity.this).b(localMessage).a(2131689981, null).c();
          return;
        }
        TeamworkApplication localTeamworkApplication = getTeamworkApp();
        TeamworkApplication.SessionState localSessionState = localTeamworkApplication.getSessionState();
        if (localSessionState != null)
        {
          switch (localSessionState)
          {
          case Linked: 
            Fragment localFragment = p().a(2131230971);
            if ((localFragment != null) && ((localFragment instanceof AccountsFragment))) {
              ((AccountsFragment)localFragment).loadAccounts();
            }
            break;
          case SessionInvalid: 
            Bundle localBundle = new Bundle();
            ConnectionProfile localSessionInfo = AccountStore.getCurrentSessionInfo(AccountsActivity.this.getApplicationContext());
            UserProfile localUserProfile = AccountStore.getCurrentUser(AccountsActivity.this.getApplicationContext());
            localBundle.putString("EXTRA_TB_ACCOUNT", DataStoreFactory.getInstance().toJson(new UserSessionHolder(localUserProfile, localSessionInfo)));
            localBundle.putInt("EXTRA_ACTION", 1);
            localBundle.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", false);
            startSessionInactiveActivity(true, localBundle, null);
            break;
          case Unlinked: 
            startLoginActivity(true, true, null);
            break;
          default: 
            break;
          }
        }
      }
    });
  }
  
  @Override
  public boolean onCreateOptionsMenu(@NonNull Menu paramMenu)
  {
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem paramMenuItem)
  {
    if (paramMenuItem.getItemId() != 16908332) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    finish();
    return true;
  }
  
  @Override
  protected void onCreate(@Nullable Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(2131427357);
    if (paramBundle == null)
    {
      p().a().a(2131230971, (Fragment)AccountsFragment.Companion.newInstance(getString(2131689488))).i();
    }
    setupActionBar();
  }
}
