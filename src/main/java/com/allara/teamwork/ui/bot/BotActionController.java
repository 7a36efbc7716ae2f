/*
 * Turns a bot action into its effect by checking its type and then its subtype: sending text into
 * the chat, opening a URL, or handing a submenu array onward. Unknown kinds or missing data only
 * produce a warning log. The send and URL paths both need a BaseActivity, taken either from the
 * host directly or from the activity a BaseFragment host is attached to; with neither, they
 * silently do nothing. The optional chat key is the send target and supplies the chat id and group
 * flag passed to the web view.
 */
package com.allara.teamwork.ui.bot;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BotAction;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.DebugLog;
import unnamed.IntentHelper;
import unnamed.SessionStore;
import unnamed.UrlBuilder;

public class BotActionController {
    @NonNull
    private final Object host;
    @Nullable
    private final ChatKey chatSession;

    @NonNull
    public final Object getHost() {
        return this.host;
    }

    public BotActionController(@NonNull Object host, @Nullable ChatKey chatSession) {
        Intrinsics.checkParameterIsNotNull(host, "host");
        this.host = host;
        this.chatSession = chatSession;
    }

    @Nullable
    public final ChatKey getChatSession() {
        return this.chatSession;
    }

    /**
     * Each branch needs both the type and the matching subtype. A correct type with another
     * subtype logs "unsupported" with the subtype appended, for example "Send_" followed by that
     * subtype.
     */
    public final void performAction(@NonNull BotAction action) {
        Intrinsics.checkParameterIsNotNull(action, "action");
        String type = action.getType();
        if (Intrinsics.areEqual((Object) type, (Object) (BotAction.SendTextMsg.Types.type()))) {
            if (Intrinsics.areEqual((Object) action.getSubType(), (Object) (BotAction.SendTextMsg.Types.textMsg.name()))) {
                String text;
                CharSequence textChars = text = action.getData().optString("text");
                // Whitespace-only text such as "   " has a trimmed length of 0 and is rejected the
                // same way as empty text.
                if (textChars == null || TextUtils.getTrimmedLength(textChars) == 0) {
                    DebugLog.logWarning("Tag_BotAction", "invalid bot action Send_TextMsg");
                } else {
                    // The action's custom meta travels with the message, while URL and submenu
                    // actions receive the action's properties instead.
                    JSONObject meta = action.getCustomMeta();
                    this.performActionSendTextMsg(text, meta);
                }
            } else {
                DebugLog.logWarning("Tag_BotAction", "unsupported bot action type Send_" + action.getSubType());
            }
        } else if (Intrinsics.areEqual((Object) type, (Object) (BotAction.GotoUrl.Types.type()))) {
            if (Intrinsics.areEqual((Object) action.getSubType(), (Object) (BotAction.GotoUrl.Types.url.name()))) {
                String url;
                CharSequence urlChars = url = action.getData().optString("url");
                // A blank URL is logged and dropped before any activity or session lookup happens.
                if (urlChars == null || TextUtils.getTrimmedLength(urlChars) == 0) {
                    DebugLog.logWarning("Tag_BotAction", "invalid bot action Goto_Url");
                } else {
                    JSONObject actionProperties = action.getProperties();
                    this.performActionGotoUrl(url, actionProperties);
                }
            } else {
                DebugLog.logWarning("Tag_BotAction", "unsupported bot action type Goto_" + action.getSubType());
            }
        } else if (Intrinsics.areEqual((Object) type, (Object) (BotAction.ShowSubmenu.Types.type()))) {
            if (Intrinsics.areEqual((Object) action.getSubType(), (Object) (BotAction.ShowSubmenu.Types.submenu.name()))) {
                JSONArray submenu = action.getSubmenu();
                // Only a missing submenu array is rejected; an empty array still passes through.
                if (submenu != null) {
                    JSONObject actionProperties = action.getProperties();
                    this.performActionShowSubMenu(submenu, actionProperties);
                } else {
                    DebugLog.logWarning("Tag_BotAction", "invalid bot action Show_Submenu");
                }
            } else {
                DebugLog.logWarning("Tag_BotAction", "unsupported bot action type Show_" + action.getSubType());
            }
        } else {
            DebugLog.logWarning("Tag_BotAction", "unsupported bot action " + action.getType());
        }

    }

    /**
     * Reached from performAction only with a non-null array; here it does nothing beyond checking
     * that both arguments are non-null.
     */
    public void performActionShowSubMenu(@NonNull JSONArray actions, @NonNull JSONObject actionProperties) {
        Intrinsics.checkParameterIsNotNull(actions, "actions");
        Intrinsics.checkParameterIsNotNull(actionProperties, "actionProperties");
    }

    //sendTextMsg
    private final void performActionSendTextMsg(String text, JSONObject customMeta) {
        // the host is either an activity or a fragment attached to one
        Object object = this.host;
        BaseActivity baseActivity;
        if (object instanceof BaseActivity) {
            baseActivity = (BaseActivity) object;
        } else {
            baseActivity = null;
        }
        if (baseActivity == null) {
            Object fragment = this.host;
            BaseFragment baseFragment;
            if (fragment instanceof BaseFragment) {
                baseFragment = (BaseFragment) fragment;
            } else {
                baseFragment = null;
            }
            // A fragment that is not yet attached, or that is attached to an activity that is not
            // a BaseActivity, gives null here, and the action is dropped.
            FragmentActivity fragmentActivity = baseFragment != null ? baseFragment.getActivity() : null;
            if (fragmentActivity instanceof BaseActivity) {
                baseActivity = (BaseActivity) fragmentActivity;
            } else {
                baseActivity = null;
            }
        }
        if (baseActivity != null) {
            ChatKey receiver;
            if (this.chatSession != null) {
                receiver = this.chatSession;
            } else {
                // Without a chat there is no receiver, so nothing is sent.
                return;
            }
            TeamworkApplication app = baseActivity.getTeamworkApp();
            Intrinsics.checkExpressionValueIsNotNull(app, "activity.teamworkApplication");
            // Only the receiver, text and custom meta vary; the other three arguments are always
            // null from here.
            app.getGroupDb().sendText(receiver, text, null, null, null, customMeta);
        }
    }


    //gotoUrl
    private final void performActionGotoUrl(String url, JSONObject actionProperties) {
        // the host is either an activity or a fragment attached to one
        Object object = this.host;
        BaseActivity baseActivity;
        if (object instanceof BaseActivity) {
            baseActivity = (BaseActivity) object;
        } else {
            baseActivity = null;
        }
        if (baseActivity == null) {
            Object fragment = this.host;
            BaseFragment baseFragment;
            if (fragment instanceof BaseFragment) {
                baseFragment = (BaseFragment) fragment;
            } else {
                baseFragment = null;
            }
            FragmentActivity fragmentActivity = baseFragment != null ? baseFragment.getActivity() : null;
            if (fragmentActivity instanceof BaseActivity) {
                baseActivity = (BaseActivity) fragmentActivity;
            } else {
                baseActivity = null;
            }
        }
        if (baseActivity != null) {
            ConnectionProfile userSessionInfo = SessionStore.getCurrentSessionInfo(baseActivity.getApplicationContext());
            // With no current session, the URL is not opened at all, not even through the external
            // path that does not use session headers.
            if (userSessionInfo != null) {
                ConnectionProfile currentSession = userSessionInfo;
                // Missing property keys fall back to false, false and an empty uiStyle string.
                boolean useNewWindow = actionProperties.optBoolean("useNewWindow", false);
                String uiStyle = actionProperties.optString("uiStyle");
                boolean allowShare = actionProperties.optBoolean("allowShare", false);
                if (useNewWindow) {
                    // Opens the URL without the session header or language parameters that the
                    // in-app path builds.
                    IntentHelper.openUrlWithScheme((Context) baseActivity, url);
                } else {
                    Context appContext = baseActivity.getApplicationContext();
                    HashMap extraParams = UrlBuilder.buildLangParams(appContext);
                    HashMap webSsoParams = UrlBuilder.buildHeaderParams(currentSession);
                    // With no chat key, the web view receives id -1 and a non-group flag.
                    int sessionId = this.chatSession != null ? this.chatSession.getId() : -1;
                    boolean isGroup = this.chatSession != null ? this.chatSession.isGroup() : false;
                    IntentHelper.openSsoWebView((AppCompatActivity) baseActivity, url, null, extraParams, webSsoParams, sessionId, isGroup, uiStyle, allowShare);
                }

            }


        }
    }
}
