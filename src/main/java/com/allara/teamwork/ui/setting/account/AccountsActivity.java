package com.allara.teamwork.ui.setting.account;

import com.allara.teamwork.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;

import java.util.HashMap;

import unnamed.AccessToken;
import unnamed.SessionStore;
import unnamed.ApiError;
import unnamed.BaseAPIResponse;
import unnamed.ServiceLocator;
import unnamed.MessageTextResolver;
import unnamed.ConnectionProfile;
import unnamed.UserSessionHolder;
import unnamed.User;

/**
 * Screen that hosts the accounts list.
 */
public final class AccountsActivity
  extends BaseActivity
{
  private HashMap _$_findViewCache;
  
  public final void setupActionBar()
  {
    ActionBar localActionBar = getSupportActionBar();
    if (localActionBar != null)
    {
      localActionBar.setDisplayShowTitleEnabled(true);
      localActionBar.setDisplayHomeAsUpEnabled(true);
      localActionBar.setDisplayShowHomeEnabled(true);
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
              new AlertDialog.Builder(AccountsActivity.this).setMessage(AccountsActivity.this.getString(R.string.credential_invalid)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
                {
                  Bundle localBundle = new Bundle();
                  ConnectionProfile localSessionInfo = SessionStore.getCurrentSessionInfo(AccountsActivity.this.getApplicationContext());
                  User localUserProfile = SessionStore.getCurrentUser(AccountsActivity.this.getApplicationContext());
                  if ((localSessionInfo != null) && (localUserProfile != null))
                  {
                    AccessToken localAccessToken = localSessionInfo.getAccessToken();
                    localAccessToken.setValid(false);
                    TeamworkApplication localTeamworkApplication = getTeamworkApp();
                    SessionStore.setCurrentSessionInfo(localTeamworkApplication.getApplicationContext(), localSessionInfo);
                    String localJson = ServiceLocator.getDataStore().toJson(new UserSessionHolder(localUserProfile, localSessionInfo));
                    localBundle.putString("EXTRA_TB_ACCOUNT", localJson);
                    localBundle.putInt("EXTRA_ACTION", 1);
                    startSessionInactiveActivity(true, localBundle, null);
                  }
                }
              }).setCancelable(false).show();
              return;
            }
          }
          String localMessage;
          if ((paramBaseAPIResponse != null) && (paramBaseAPIResponse.getError() != null)) {
            localMessage = MessageTextResolver.getMessageText(AccountsActivity.this.getApplicationContext(), paramBaseAPIResponse.getError());
          } else {
            localMessage = AccountsActivity.this.getString(R.string.logout_failed);
          }
          new AlertDialog.Builder(AccountsActivity.this).setMessage(localMessage).setPositiveButton(R.string.ok, null).show();
          return;
        }
        TeamworkApplication localTeamworkApplication = getTeamworkApp();
        TeamworkApplication.SessionState localSessionState = localTeamworkApplication.getSessionState();
        if (localSessionState != null)
        {
          switch (localSessionState)
          {
          case Linked: 
            Fragment localFragment = getSupportFragmentManager().findFragmentById(R.id.accountsContainer);
            if ((localFragment != null) && ((localFragment instanceof AccountsFragment))) {
              ((AccountsFragment)localFragment).onLogoutResponse();
            }
            break;
          case SessionInvalid: 
            Bundle localBundle = new Bundle();
            ConnectionProfile localSessionInfo = SessionStore.getCurrentSessionInfo(AccountsActivity.this.getApplicationContext());
            User localUserProfile = SessionStore.getCurrentUser(AccountsActivity.this.getApplicationContext());
            localBundle.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getDataStore().toJson(new UserSessionHolder(localUserProfile, localSessionInfo)));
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
    setContentView(R.layout.activity_accounts);
    if (paramBundle == null)
    {
      getSupportFragmentManager().beginTransaction().add(R.id.accountsContainer, (Fragment)AccountsFragment.Companion.newInstance(getString(R.string.accounts_title))).commit();
    }
    setupActionBar();
  }
}
