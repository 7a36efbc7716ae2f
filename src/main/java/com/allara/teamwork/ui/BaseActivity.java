/*
 * Base activity that sends the user to the right screen for the application's session state and
 * shows connection snackbars, message snackbars, progress dialogs and session alerts. onCreate
 * creates the main-thread handler, registers this activity on three application handlers and then
 * calls redirectByAppState, which may start another screen, finish this one and set isRedirected;
 * onDestroy removes those listeners. Connection changes go through onStateChanged, which onResume
 * also calls, and it posts snackbar updates and error-code redirects to the handler. The
 * start*Activity helpers all do nothing when this activity already is the target class. A password
 * reset passes through two confirm dialogs and then a PasswordChangeTask that posts to the server
 * off the main thread.
 */
package com.allara.teamwork.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.snackbar.Snackbar;
import com.allara.teamwork.R;
import com.allara.teamwork.app.AppStateListener;
import com.allara.teamwork.app.MessageListener;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.migration.LegacyAccountStore;
import com.allara.teamwork.migration.MigrationActivity;
import com.allara.teamwork.migration.adhoc.AdhocMigrationActivity;
import com.allara.teamwork.ui.disclaimer.DisclaimerActivity;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;
import com.allara.teamwork.ui.profile.ChangePasswordActivity;
import com.allara.teamwork.ui.restriction.RootDeviceLockActivity;
import com.allara.teamwork.ui.setting.device.DeviceWipeActivity;

import java.util.HashMap;

import unnamed.ForegroundTracker;
import unnamed.ApiUrls;
import unnamed.BaseConnection;
import unnamed.BaseConnection.ConnectionState;
import unnamed.ConnectionStateListener;
import unnamed.ConnectionProfile;
import unnamed.DebugLog;
import unnamed.DeviceUtil;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import unnamed.LoginRequest;
import unnamed.LoginResult;
import unnamed.MessageTextResolver;
import unnamed.ProgressDialogFragment;
import unnamed.ServiceException;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.User;
import unnamed.UserSessionHolder;

/**
 * Implements the three listener interfaces. onForeground, onBackground, onUpdate, onMessageEvent
 * and onLogoutResponse are left empty here, and subclasses may override them.
 */
public class BaseActivity extends AppCompatActivity
        implements ConnectionStateListener, MessageListener, AppStateListener {

    /**
     * Set by getToolbar only once a main_toolbar view is found. While the layout has none it stays
     * null, so every later call looks it up again.
     */
    private Toolbar toolbar;
    /**
     * Holds the last title given to setActionBarTitle, which setupActionBar applies again; it is
     * null until a title is set.
     */
    protected CharSequence title;
    /**
     * True from onResume until onPause.
     */
    protected boolean isResumed;

    /**
     * A single fragment, created lazily by getProgressDialog and reused by every show, update and
     * hide call.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Created in onCreate on the main thread. The UI work from callbacks and public methods is
     * posted through it.
     */
    protected Handler handler;

    /**
     * The latest connection-state snackbar. An indefinite one is shown again whenever a message
     * snackbar is dismissed.
     */
    private Snackbar connectionSnackbar;
    private Snackbar messageSnackbar;
    /**
     * Becomes true once redirectByAppState takes any redirect branch. This also happens when the
     * target is this same class and no screen is started.
     */
    protected boolean isRedirected = false;

    /**
     * Receives taps on the action button of a snackbar shown by showSnackbarWithAction.
     */
    public interface ActionCallback {
        void onActionClicked();
    }

    /**
     * Posted to the handler so it can be called from any thread. The dialog can't be cancelled, so
     * only OK closes it, and OK opens LoginActivity in a new, cleared task and finishes this
     * activity.
     */
    public void showSessionExpiredDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.dialog_alter_message_session_expired)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startLoginActivity(true, true,null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    public void onStateChanged(BaseConnection connection, ConnectionState state, Exception exception) {
        // The snackbar is only shown for a linked session, but the error-code redirects below run
        // in every session state.
        // The snackbar, redirects and dialogs are posted to the handler because this callback may
        // arrive off the main thread, even while onCreate is still setting up the views.
        if (getAppState() == TeamworkApplication.SessionState.Linked) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showConnectionSnackbar(state, exception);
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a disconnect that carries a ServiceException leads anywhere. Other states,
                // plain exceptions and codes outside 1 to 7 stop after the snackbar step.
                if (state == ConnectionState.DISCONNECTED) {
                    if (exception != null && exception instanceof ServiceException) {
                        // Each server error code leads to its own redirect or alert
                        switch (((ServiceException) exception).getCode()) {
                            // Builds the same EXTRA_TB_ACCOUNT and EXTRA_ACTION 1 bundle as the
                            // SessionInvalid branch of redirectByAppState. Here the alert flag is
                            // always true and no auto-login flag is set.
                            case 1:
                                Bundle extras = new Bundle();
                                ConnectionProfile account = SessionStore.getCurrentSessionInfo(getApplicationContext());
                                User user = SessionStore.getCurrentUser(getApplicationContext());
                                // The account extra is the JSON of the current user and connection
                                // profile read from SessionStore.
                                String accountJson = ServiceLocator.getDataStore().toJson(new UserSessionHolder(user, account));
                                extras.putString("EXTRA_TB_ACCOUNT", accountJson);
                                extras.putInt("EXTRA_ACTION", 1);
                                extras.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", true);
                                startSessionInactiveActivity(true, extras, null);
                                break;
                            // Codes 2 and 6 show the same session-expired alert as
                            // showSessionExpiredDialog. It is built inline because this code
                            // already runs on the handler.
                            case 2:
                            case 6:
                                new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.dialog_alter_message_session_expired)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startLoginActivity(true, true,null);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                break;
                            // Codes 3, 4 and 7 each show their own signed-out message, and OK
                            // takes the same path to a cleared login task.
                            case 3:
                                new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.signed_out_code_3)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startLoginActivity(true, true,null);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                break;
                            case 4:
                                new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.signed_out_code_4)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startLoginActivity(true, true, null);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                break;
                            // Code 5 stops the connection and clears the stored session before the
                            // wipe screen replaces the whole task.
                            case 5:
                                getTeamworkApp().stopConnection();
                                getTeamworkApp().clearCurrentSession();
                                startDeviceWipeActivity(true);
                                break;
                            case 7:
                                new AlertDialog.Builder(BaseActivity.this).setMessage(R.string.signed_out_code_7)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startLoginActivity(true, true,null);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                break;
                        }
                    }
                }
            }
        });

    }

    /**
     * Anchors the snackbar on view_content, or else on the first child of the window's content
     * frame. When neither exists nothing is shown, and any exception is printed rather than thrown
     * into the connection callback.
     */
    protected void showConnectionSnackbar(ConnectionState state, Exception exception) {
        try {
            View view = findViewById(R.id.view_content);
            if (view == null) {
                ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
                if (contentView != null) {
                    view = contentView.getChildAt(0);
                }
            }
            if (view != null) {
                switch (state) {
                    case DISCONNECTED:
                        final String label;
                        // A ServiceException gives the short failure subject. Code 100 adds the
                        // brief dismiss line as a second line, and any other exception, or none,
                        // gives an empty label.
                        if (exception != null && exception instanceof ServiceException) {
                            ServiceException exptn = (ServiceException) exception;
                            int code = exptn.getCode();
                            if (code != 100) {
                                label = getString(R.string.message_unstable_connection_failure_subject_short);
                            } else {
                                label = getString(R.string.message_unstable_connection_failure_subject_short)
                                        + "\n" + getString(R.string.message_unstable_connection_failure_brief_dismiss);
                            }
                        } else {
                            label = "";
                        }
                        // The snackbar stays up until dismissed. Retry dismisses it and asks the
                        // application to restart the connection with this activity.
                        connectionSnackbar = Snackbar.make(view, label, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.action_retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        connectionSnackbar.dismiss();
                                        getTeamworkApp().restartConnection(BaseActivity.this);
                                    }
                                });
                        connectionSnackbar.show();
                        break;
                    case CONNECTED:
                        // CONNECTED uses LENGTH_LONG, so the dismissal callback in
                        // showSnackbarWithAction never shows it again.
                        connectionSnackbar = Snackbar.make(view, R.string.message_connecting_success, Snackbar.LENGTH_LONG);
                        connectionSnackbar.show();
                        break;
                    case CONNECTING:
                        // CONNECTING stays up until dismissed, so it comes back after every
                        // message snackbar that allows connection status.
                        connectionSnackbar = Snackbar.make(view, R.string.message_connecting_in_progress, Snackbar.LENGTH_INDEFINITE);
                        connectionSnackbar.show();
                        break;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shorter overloads all reach the five-argument version. With no action text there is no
     * button, and connection status is allowed.
     */
    public void showSnackbar(String message, int length) {
        showSnackbarWithAction(message, length, null, null);
    }

    public void showSnackbar(String message, int length, boolean allowShowConnectionStatus) {
        showSnackbarWithAction(message, length, null, null, allowShowConnectionStatus);
    }

    public void showSnackbarWithAction(String message, int length, String actionText, final ActionCallback callback) {
        showSnackbarWithAction(message, length, actionText, callback, true);
    }

    /**
     * Uses the same anchor lookup as showConnectionSnackbar. The action button is added only for
     * non-empty actionText, and a null callback makes the tap do nothing beyond the snackbar's own
     * dismissal.
     */
    public void showSnackbarWithAction(String message, int length, String actionText, final ActionCallback callback, final boolean allowShowConnectionStatus) {
        try {
            View view = findViewById(R.id.view_content);
            if (view == null) {
                ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
                if (contentView != null) {
                    view = contentView.getChildAt(0);
                }
            }
            if (view != null) {
                messageSnackbar = Snackbar.make(view, message, length);
                if (!TextUtils.isEmpty(actionText)) {
                    messageSnackbar.setAction(actionText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null)
                                callback.onActionClicked();
                        }
                    });
                }
                // Once the message is dismissed, an indefinite connection snackbar (disconnected
                // or connecting) is shown again so the connection problem stays visible. Passing
                // false for allowShowConnectionStatus leaves it hidden.
                messageSnackbar.addCallback(new Snackbar.Callback() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (allowShowConnectionStatus) {
                            if (connectionSnackbar != null && connectionSnackbar.getDuration() == Snackbar.LENGTH_INDEFINITE) {
                                connectionSnackbar.show();
                            }
                        }
                    }
                });
                messageSnackbar.getView();
                messageSnackbar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handler() binds to the current thread's looper, which is the main thread in onCreate. It
        // is created before the listeners are added so a callback during onCreate can already
        // post.
        handler = new Handler();
        // Each add here has a matching remove in onDestroy. A new registration needs both, or the
        // application keeps a reference to the finished activity.
        getTeamworkApp().getSsoHandler().addListener(this);
        getTeamworkApp().getLoginHandler().addListener(this);
        getTeamworkApp().getSsoAuthHandler().addListener(this);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate. A subclass that calls super first can read isRedirected to
        // tell whether this activity is already leaving.
        redirectByAppState();
    }

    /**
     * The checks run in a fixed order: app version migration first, then legacy accounts, then
     * session state. For example, a stored version code of 41 with 42 installed goes to
     * AdhocMigrationActivity, while equal codes fall through to the next check.
     */
    protected void redirectByAppState() {
        int lastConfigVersionCode = SessionStore.getAppVersionCode(getApplicationContext());
        int versionCode = DeviceUtil.getVersionCode(getApplicationContext());
        if (lastConfigVersionCode < versionCode) {
            DebugLog.info("AppFlow", "Migrate from old version " + lastConfigVersionCode + " to " + versionCode);
            // CLEAR_TOP removes activities above an existing migration activity in the task
            // instead of stacking a second one.
            Intent i = new Intent(this, AdhocMigrationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(i);
            isRedirected = true;
            finish();
        } else if (LegacyAccountStore.hasAccounts(getApplicationContext())) {
            // Accounts of the legacy store are moved before the session check; MigrationActivity
            // clears that store, so this runs once.
            startActivity(new Intent(this, MigrationActivity.class));
            isRedirected = true;
            finish();
        } else {
            TeamworkApplication.SessionState appState = getAppState();
            // Logs the class, state, whether the service is null, service readiness and the
            // password-update flag, in that order, joined by slashes.
            DebugLog.info("AppFlow", "Redirect from app state: " + getClass().getName()
                    + "/" + appState.name() + "/" + (getTeamworkApp().getService() == null)
                    + "/" + getTeamworkApp().isServiceReady()
                    + "/" + getTeamworkApp().isPasswordUpdateRequired());
            switch (appState) {
                // DeviceUnsafe, DeviceNeedWipe and DeviceInactive stop the connection before
                // leaving. Unlinked doesn't.
                case DeviceUnsafe:
                    getTeamworkApp().stopConnection();
                    startRootDeviceLockActivity(true, true);
                    isRedirected = true;
                    break;

                case DeviceNeedWipe:
                    getTeamworkApp().stopConnection();
                    startDeviceWipeActivity(true);
                    isRedirected = true;
                    break;

                case DeviceInactive:
                    getTeamworkApp().stopConnection();
                    startLoginActivity(true, true, null);
                    isRedirected = true;
                    break;

                // Copies the auto-login and alert flags from the launching intent. With no extras
                // at all, the defaults are false and true; when extras exist but lack the alert
                // key, getBoolean returns false, so the alert is turned off.
                case SessionInvalid:
                    Bundle extras = new Bundle();
                    ConnectionProfile account = SessionStore.getCurrentSessionInfo(getApplicationContext());
                    User user = SessionStore.getCurrentUser(getApplicationContext());
                    String accountJson = ServiceLocator.getDataStore().toJson(new UserSessionHolder(user, account));
                    extras.putString("EXTRA_TB_ACCOUNT", accountJson);
                    extras.putInt("EXTRA_ACTION", 1);
                    boolean autoLogin = false;
                    boolean alertSessionInvalid = true;
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        autoLogin = getIntent().getExtras().getBoolean("EXTRA_FLAG_AUTO_LOGIN");
                        alertSessionInvalid = getIntent().getExtras().getBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID");
                    }
                    extras.putBoolean("EXTRA_FLAG_AUTO_LOGIN", autoLogin);
                    extras.putBoolean("EXTRA_FLAG_ALERT_SESSION_INVALID", alertSessionInvalid);

                    startSessionInactiveActivity(true, extras, null);
                    isRedirected = true;
                    break;

                // For example, disclaimer version 3 against agreed version 2 opens the disclaimer
                // screen. With equal versions, the password check decides.
                case Linked:
                    if (SessionStore.getDisclaimerVersion(getApplicationContext()) > SessionStore.getDisclaimerAgreeVersion(getApplicationContext())) {
                        startDisclaimerActivity(true, true);
                        isRedirected = true;
                    } else {
                        account = SessionStore.getCurrentSessionInfo(getApplicationContext());
                        user = SessionStore.getCurrentUser(getApplicationContext());

                        // A password update required by the application or by the stored user
                        // opens SessionInactiveActivity with EXTRA_ACTION 0. Otherwise a linked
                        // session stays here and isRedirected stays false.
                        if (getTeamworkApp().isPasswordUpdateRequired() || (user != null && user.isRequireUpdatePassword())) {
                            extras = new Bundle();
                            accountJson = ServiceLocator.getDataStore().toJson(new UserSessionHolder(user, account));
                            extras.putString("EXTRA_TB_ACCOUNT", accountJson);
                            extras.putInt("EXTRA_ACTION", 0);
                            // Passes the current intent as EXTRA_REDIRECT_INTENT along with the
                            // account extras.
                            startSessionInactiveActivity(true, extras, getIntent());
                            isRedirected = true;
                        }
                    }
                    break;

                case Unlinked:
                    startLoginActivity(true, true, null);
                    isRedirected = true;
                    break;
            }
        }
    }

    /**
     * Looks up the toolbar right after inflating, so main_toolbar is the support action bar before
     * a subclass calls getSupportActionBar. Only this layout-id overload does this.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * For a linked session, reports the connection state again on every resume. A missing
     * connection counts as DISCONNECTED with no exception, so it gives an empty-label snackbar and
     * no redirect. A connection that isn't connected replays its current state, and a connected
     * one clears any leftover connection snackbar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Paired with onActivityPaused in onPause.
        ForegroundTracker.get(getApplication()).onActivityResumed(this);
        if (getAppState() == TeamworkApplication.SessionState.Linked) {
            if (getTeamworkApp().getConnection() == null) {
                onStateChanged(null, ConnectionState.DISCONNECTED, null);
            } else {
                if (!getTeamworkApp().getConnection().isConnected()) {
                    onStateChanged(getTeamworkApp().getConnection(), getTeamworkApp().getConnection().getState(), null);
                } else {
                    if (connectionSnackbar != null)
                        connectionSnackbar.dismiss();
                }
            }
        }
        // Every resume stores -1 as the last active time.
        SessionStore.setLastActiveTime(getApplicationContext(), -1L);
        // After the connection handling, an inactive device still goes to a cleared login task.
        if (getAppState() == TeamworkApplication.SessionState.DeviceInactive) {
            startLoginActivity(true, true, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        ForegroundTracker.get(getApplication()).onActivityPaused(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Removes the three listeners added in onCreate, then dismisses both snackbars and drops the
     * references so no snackbar outlives the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getTeamworkApp().getSsoHandler().removeListener(this);
        getTeamworkApp().getLoginHandler().removeListener(this);
        getTeamworkApp().getSsoAuthHandler().removeListener(this);
        if (connectionSnackbar != null) {
            connectionSnackbar.dismiss();
            connectionSnackbar = null;
        }
        if (messageSnackbar != null) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }
    }

    /**
     * Sets or clears only the translucent-status bit and leaves the window's other flags
     * unchanged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Any main_toolbar that is found becomes the support action bar, so getSupportActionBar
     * reflects it from then on.
     */
    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.main_toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * Stores the title even when there is no action bar, so a later setupActionBar still applies
     * it.
     */
    public void setActionBarTitle(String title) {
        this.title = title;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Makes no change when there is no action bar, so it belongs after setContentView has set up
     * the toolbar.
     */
    public void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorLightBlue)));
        }
    }

    /**
     * The application object must be a TeamworkApplication, or the cast throws ClassCastException.
     */
    public TeamworkApplication getTeamworkApp() {
        return ((TeamworkApplication) getApplication());
    }

    public TeamworkApplication getTeamworkApplication() {
        return getTeamworkApp();
    }

    public TeamworkApplication.SessionState getAppState() {
        return getTeamworkApp().getSessionState();
    }

    /**
     * Hides the keyboard for the window that the given view belongs to, with no flags.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(final View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Never returns null, so the null checks in the posted runnables always pass.
     */
    private ProgressDialogFragment getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
        }
        return progressDialog;
    }

    public void showProgress() {
        showProgressMessage(null);
    }

    /**
     * Does nothing when the activity is finishing. When the dialog is already showing, the new
     * message is ignored, and updateProgressMessage is the way to change its text. A null message
     * shows the default loading text.
     */
    public void showProgressMessage(final String message) {
        if (isFinishing()) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                ProgressDialogFragment progressDialog = getProgressDialog();
                if (progressDialog != null && !progressDialog.isShowing()) {
                    if (message != null) {
                        progressDialog.setMessage(message);
                        progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
                    } else {
                        progressDialog.setMessage(getString(R.string.process_dialog_loading_text));
                        progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
                    }
                }
            }
        });
    }

    /**
     * Changes the text only while the dialog is showing. Because it is posted after earlier show
     * calls, it runs after them.
     */
    public void updateProgressMessage(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ProgressDialogFragment progressDialog = getProgressDialog();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.updateMessage(message);
                }
            }
        });
    }

    /**
     * Unlike showProgressMessage, this has no isFinishing guard, so a pending dialog is still
     * dismissed while the activity finishes.
     */
    public void hideProgress() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ProgressDialogFragment progressDialog = getProgressDialog();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Starts MainActivity in a new, cleared task. Bundle extras are merged in, and the redirect
     * intent travels as EXTRA_REDIRECT_INTENT. The class-name check is exact, so a subclass of
     * MainActivity would still start it.
     */
    public void startMainActivity(boolean finish, Bundle data, Intent redirect) {
        if (!getClass().getName().equals(MainActivity.class.getName())) {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (data != null)
                i.putExtras(data);
            if (redirect != null)
                i.putExtra("EXTRA_REDIRECT_INTENT", redirect);
            startActivity(i);
            if (finish)
                finish();
        }
    }

    /**
     * Uses CLEAR_TOP rather than a new task, so activities below SessionInactiveActivity in the
     * task are kept.
     */
    public void startSessionInactiveActivity(boolean finish, Bundle data, Intent redirect) {
        if (!getClass().getName().equals(SessionInactiveActivity.class.getName())) {
            Intent inactiveIntent = new Intent(this, SessionInactiveActivity.class);
            inactiveIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (data != null)
                inactiveIntent.putExtras(data);
            if (redirect != null)
                inactiveIntent.putExtra("EXTRA_REDIRECT_INTENT", redirect);
            startActivity(inactiveIntent);
            if (finish)
                finish();
        }
    }

    /**
     * Only clearTask gives a new, cleared task. Without it, LoginActivity is stacked on top of
     * this task.
     */
    public void startLoginActivity(boolean finish, boolean clearTask, Bundle data) {
        if (!getClass().getName().equals(LoginActivity.class.getName())) {
            Intent i = new Intent(this, LoginActivity.class);
            if (clearTask) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            if (data != null)
                i.putExtras(data);
            startActivity(i);
            if (finish)
                finish();
        }
    }

    public void startDeviceWipeActivity(boolean finish) {
        if (!getClass().getName().equals(DeviceWipeActivity.class.getName())) {
            Intent i = new Intent(this, DeviceWipeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            if (finish)
                finish();
        }
    }

    /**
     * Builds an ACTION_VIEW intent with an explicit class, so only RootDeviceLockActivity receives
     * it.
     */
    public void startRootDeviceLockActivity(boolean finish, boolean clearTask) {
        if (!getClass().getName().equals(RootDeviceLockActivity.class.getName())) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setClass(this, RootDeviceLockActivity.class);
            if (clearTask) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
            if (finish)
                finish();
        }
    }

    /**
     * Passes the disclaimer URL and version from SessionStore as extras.
     */
    public void startDisclaimerActivity(boolean finish, boolean clearTask) {
        if (!getClass().getName().equals(DisclaimerActivity.class.getName())) {
            Intent i = new Intent(this, DisclaimerActivity.class);
            if (clearTask) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            i.putExtra("EXTRA_URL", SessionStore.getDisclaimerUrl(getApplicationContext()));
            i.putExtra("EXTRA_VERSION", SessionStore.getDisclaimerVersion(getApplicationContext()));
            startActivity(i);
            if (finish)
                finish();
        }
    }

    /**
     * Opens the password change screen in mode 1 in a cleared task and finishes this activity.
     */
    public void startChangePasswordFlow() {
        startChangePasswordActivity(true, true, 1);
    }

    public void startChangePasswordActivity(boolean finish, boolean clearTask, int initMode) {
        if (!getClass().getName().equals(ChangePasswordActivity.class.getName())) {
            Intent i = new Intent(this, ChangePasswordActivity.class);
            if (clearTask) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            i.putExtra("EXTRA_MODE", initMode);
            startActivity(i);
            if (finish)
                finish();
        }
    }

    /**
     * First of two confirm dialogs. It has no cancel button, and OK leads to the email
     * confirmation in requestPasswordReset.
     */
    public void showResetPasswordConfirm(final ConnectionProfile account, final User user) {
        new AlertDialog.Builder(this).setMessage(R.string.dialog_change_password_of_admin_user_confirm_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPasswordReset(account, user);
                    }
                })
                .show();
    }

    /**
     * Needs a non-null user, since the message and the task both use getUsername. The username is
     * sent as the email parameter, and Cancel closes the dialog without any request.
     */
    public void requestPasswordReset(final ConnectionProfile account, final User user) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.dialog_change_password_of_admin_user_confirm_message_email_format, user.getUsername()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new PasswordChangeTask(account, user.getUsername()).execute();
                    }
                }).setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onForeground() {

    }

    @Override
    public void onBackground() {

    }

    @Override
    public void onUpdate() {

    }

    /**
     * The application only reports logout results here, so each one is handed to onLogoutResponse.
     */
    @Override
    public void onMessage(BaseAPIResponse response) {
        onLogoutResponse(response);
    }

    /**
     * Empty here. Every onMessage response reaches it, and subclasses override it to react.
     */
    public void onLogoutResponse(BaseAPIResponse response) {

    }

    @Override
    public void onMessageEvent(LoginRequest loginRequest, LoginResult loginResult) {

    }

    /**
     * An inner task that shows progress before it starts, posts the reset request on a background
     * thread, and shows the result dialog on the main thread.
     */
    class PasswordChangeTask extends AsyncTask<Void, Object, BaseAPIResponse> {

        private ConnectionProfile account;
        private String email;

        public PasswordChangeTask(ConnectionProfile account, String email) {
            this.account = account;
            this.email = email;
        }

        protected void onPreExecute() {
            showProgress();
        }

        protected BaseAPIResponse doInBackground(Void... params) {
            HashMap<String, String> parameters = new HashMap<>();
            // comID is sent only when the profile has a non-empty one. email is always sent.
            if (!TextUtils.isEmpty(account.getComId())) {
                parameters.put("comID", account.getComId());
            }
            parameters.put("email", email);
            String url = ApiUrls.buildUrl("teamwork/public-api/password/change");
            // The response may be null, and showPasswordChangeResult treats null as a connection
            // error.
            return ApiHelper.post(url, parameters);
        }

        protected void onPostExecute(BaseAPIResponse passwordChangeResult) {
            showPasswordChangeResult(passwordChangeResult);
        }

        /**
         * Hides progress first, even when the activity is finishing, so the dialog is never left
         * showing. No result dialog is shown once the activity is finishing or destroyed.
         */
        protected void showPasswordChangeResult(BaseAPIResponse response) {
            hideProgress();
            if (isFinishing() || getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }

            boolean isResultOK = (response != null && response.isSuccess());
            String msg = null;

            if (isResultOK) {
                msg = getString(R.string.dialog_change_password_of_admin_user_message_success);
                new AlertDialog.Builder(BaseActivity.this).setMessage(msg)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                // A null response, or one without an error object, shows the connection-error tip.
                // Otherwise MessageTextResolver turns the error into text.
                if (response == null || response.getError() == null) {
                    msg = getString(R.string.dialog_change_password_of_admin_user_message_failure_tip_connection_error);
                } else {
                    msg = MessageTextResolver.getMessageText(getApplicationContext(), response.getError());
                }
                new AlertDialog.Builder(BaseActivity.this).setMessage(msg)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

        }

    }
}
