/*
 * Static helpers that build Intents and start either other apps (browser, dialer, mail, maps, app
 * store, system settings, camera, gallery and pickers) or the app's own screens. Methods that take
 * the host as an Object act only when it is an AppCompatActivity or a BaseFragment, and start the
 * activity through that host so results return to it; toContext turns the host into a Context.
 * External launches are guarded by a resolveActivity check or a try/catch that ends in a toast.
 * Methods that take a URL percent-decode it first and launch nothing when the decoded value is
 * empty. openChat and openGroupOrContact load a group or contact on an AsyncTask behind a progress
 * dialog, check visibility, then open a screen with the entity serialized to JSON.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.bot.SSOWebViewActivity;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.chat.ForwardActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.location.PlacePickerActivity;
import com.allara.teamwork.ui.messagelibrary.MessageLibraryActivity;
import com.allara.teamwork.ui.module.blast.BlastV1WebViewActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.multimedia.AlbumPickerActivity;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;
import com.allara.teamwork.ui.multimedia.ImagePreviewActivity;
import com.allara.teamwork.ui.multimedia.VideoEditorActivity;
import com.allara.teamwork.ui.profile.ProfileActivity;
import com.allara.teamwork.ui.qrcode.BarcodeCaptureActivity;
import com.allara.teamwork.ui.recent.search.SearchActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class IntentHelper {
    /**
     * Log tag passed to DebugLog by the web view openers, which log each URL before and after it
     * is decoded.
     */
    public static final String TAG = "CommonIntent";

    /**
     * Parses url as given and views it with whatever app claims it. resolveActivity is checked
     * first, so a URL that no app handles shows the not-found toast rather than throwing
     * ActivityNotFoundException. startMapIntent also uses this method as its fallback.
     */
    public static void openUrl(Context context, String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }else {
            Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public static void dialPhone(Context context, String phone){
        // Uri.fromParts stores the number as the opaque part of a tel URI and escapes characters
        // such as '#', so they stay part of the number instead of becoming a fragment. ACTION_DIAL
        // only fills in the dialer and the user still places the call, so no call permission is
        // involved.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }else {
            Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public static void sendEmail(Context context, String emailTo, String subject, String message){
        // SENDTO with a mailto URI limits the candidates to apps that handle mail addresses rather
        // than every app that can share text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailTo, null));
        if (intent.resolveActivity(context.getPackageManager()) != null){
            // Subject and body extras are added only when non-empty, so null or "" leaves those
            // fields blank in the mail app.
            if (!TextUtils.isEmpty(subject))
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (!TextUtils.isEmpty(message))
                intent.putExtra(Intent.EXTRA_TEXT, message);

            // The resolve check above runs on the bare SENDTO intent because it has to test
            // whether a mail app exists at all. Only after that is the intent wrapped in a chooser
            // with the localized title.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser_title)));
        }else {
            Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFolder(Context context, String folderPath){
        Uri myUri = Uri.parse(folderPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Pairs the parsed path with the "resource/folder" MIME type, so only apps that register
        // that type match. When none do, the not-found toast is shown.
        intent.setDataAndType(myUri, "resource/folder");
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }else {
            Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMapLocation(Object context, float latitude, float longitude){
        // The floats are concatenated in their default string form. For example, 1.5f and 2.25f
        // give "loc:1.5,2.25" in the q parameter, which marks an exact point rather than a text
        // search.
        Uri intentUri = Uri.parse("http://maps.google.com/maps?q=loc:"+latitude+","+longitude);
        startMapIntent(context, intentUri);
    }

    public static void showMapSearch(Object context, String query){
        // Uses the geo URI form in which coordinates 0,0 plus a q parameter ask a map app to
        // search for the text. The query is inserted as given, without percent-encoding.
        Uri intentUri = Uri.parse("geo:0,0?q=" + query);
        startMapIntent(context, intentUri);
    }

    public static void showMapDirections(Object context, float latitude, float longitude){
        // daddr supplies only the destination coordinates of a directions request, formatted the
        // same way as in showMapLocation.
        Uri intentUri = Uri.parse("http://maps.google.com/maps?daddr="+latitude+","+longitude);
        startMapIntent(context, intentUri);
    }

    /**
     * Shared launcher for the three map methods. Hosts other than AppCompatActivity or
     * BaseFragment are ignored without any message.
     */
    private static void startMapIntent(Object context, Uri intentUri){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            try {
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                // Pinning the intent to a fixed package and activity class means resolveActivity
                // succeeds only when that particular map app is installed, rather than any app
                // that views the URI.
                mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                if (mapIntent.resolveActivity(toContext(context).getPackageManager()) != null) {
                    // Launches through whichever host was given, activity or fragment, using the
                    // same intent in both cases.
                    if (context instanceof AppCompatActivity) {
                        ((AppCompatActivity) context).startActivity(mapIntent);
                    } else {
                        ((BaseFragment) context).startActivity(mapIntent);
                    }
                } else {
                    // Without the pinned app, the same URI string goes to openUrl. Any app that
                    // views it can then take it: a browser for the http links, or another map app
                    // for geo. If none can, openUrl shows the not-found toast.
                    openUrl(toContext(context), intentUri.toString());
                }
            } catch (Exception e) {
                // Any exception raised while resolving or starting the intent ends in the
                // not-found toast instead of propagating to the caller.
                Toast.makeText(toContext(context), toContext(context).getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries the store URL first and, if nothing handles it, a web form of the same link, so
     * devices without a store app can still reach the listing.
     */
    public static void openMarketUrl(Context context, String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null){
            context.startActivity(intent);
        }else {
            // Rewrites the market details prefix into the web store page prefix and keeps the
            // package id after "id=" unchanged. A URL without that exact prefix is left unchanged
            // by replace, so the same URL is simply tried a second time.
            String webUrl = url.replace("market://details?id=", "https://play.google.com/store/apps/details?id=");
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            if (webIntent.resolveActivity(context.getPackageManager()) != null){
                context.startActivity(webIntent);
            }else {
                Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The settings screens are started without a resolve check. Instead, ActivityNotFoundException
     * or any other exception from startActivity is caught and turned into the not-found toast.
     */
    public static void openWifiSettings(Context context){
        try {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(i);
        }catch (Exception e){
            Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openPasswordSettings(Context context){
        try {
            // This literal action string is the value of
            // DevicePolicyManager.ACTION_SET_NEW_PASSWORD, the platform action for setting the
            // device lock.
            Intent i = new Intent("android.app.action.SET_NEW_PASSWORD");
            context.startActivity(i);
        }catch (Exception e){
            Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Falls back in two steps: the security settings first, then the top-level settings screen,
     * and the toast only when both launches throw.
     */
    public static void openSecuritySettings(Context context){
        try {
            Intent i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            context.startActivity(i);
        }catch (Exception e){
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(i);
            }catch (Exception e1){
                Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openDownloadsSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: URI selects the application details page of the downloads provider
            // package, using the same scheme the platform expects for
            // ACTION_APPLICATION_DETAILS_SETTINGS.
            intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
            context.startActivity(intent);
        }catch (Exception e){
            try {
                // If that package's details page cannot be opened, the list of installed
                // applications is shown so the user can look for it there.
                Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                context.startActivity(i);

            }catch (Exception e1){
                Toast.makeText(context, context.getString(R.string.common_application_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void pickImage(Object context, File imageFile, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            try {
                if (context instanceof AppCompatActivity) {
                    AppCompatActivity parentActivity = (AppCompatActivity) context;
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The file URI in EXTRA_OUTPUT is attached on every Android version here,
                    // unlike captureImage, which switches to FileProvider from N on.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                    // When a fragment starts the request, the result is delivered to that
                    // fragment's onActivityResult under requestCode, not only to its activity.
                    parentActivity.startActivityForResult(intent, requestCode);
                } else {
                    BaseFragment parentFragment = (BaseFragment) context;
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                    parentFragment.startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                // Any exception, including ActivityNotFoundException when no gallery app is
                // installed, shows the photo-app-not-found toast for LENGTH_LONG.
                Toast.makeText(toContext(context), toContext(context).getString(R.string.common_photo_app_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void captureImage(Object context, File imageFile, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            try {
                // Stores the current time in epoch milliseconds as the session's last active time
                // just before control leaves the app for the camera.
                SessionStore.setLastActiveTime(toContext(context).getApplicationContext(), new Date().getTime());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".provider", so package "a.b" gives
                    // "a.b.provider", and it must match a FileProvider declared in the manifest.
                    // getUriForFile throws IllegalArgumentException for a file outside the
                    // provider's configured paths, and that exception lands in the catch below.
                    Uri fileProviderUri = FileProvider.getUriForFile(toContext(context).getApplicationContext(),
                            toContext(context).getApplicationContext().getPackageName() + ".provider",
                            imageFile);
                    // The grant flags let the camera app write the capture into the content URI.
                    // setFlags replaces any flags already on the intent rather than adding to
                    // them.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProviderUri);
                } else {
                    // Below N a plain file URI is allowed, so the file is passed to the camera
                    // directly.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                }

                // Because EXTRA_OUTPUT is set, the camera writes into imageFile. The host should
                // read that file when requestCode comes back, not expect the image inside the
                // result intent.
                if (context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).startActivityForResult(intent, requestCode);
                } else {
                    ((BaseFragment) context).startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(toContext(context), toContext(context).getString(R.string.common_photo_app_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void captureVideo(Object context, File videoFile, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            try {
                // Follows the same sequence as captureImage for video: stamp the session time,
                // build a FileProvider URI from N on, and deliver the result to the host that
                // started it.
                SessionStore.setLastActiveTime(toContext(context).getApplicationContext(), new Date().getTime());
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri fileProviderUri = FileProvider.getUriForFile(toContext(context).getApplicationContext(),
                            toContext(context).getApplicationContext().getPackageName() + ".provider",
                            videoFile);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProviderUri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                }

                if (context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).startActivityForResult(intent, requestCode);
                } else {
                    ((BaseFragment) context).startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(toContext(context), toContext(context).getString(R.string.common_photo_app_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void pickPlace(Object context, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            try {
                if (context instanceof AppCompatActivity) {
                    AppCompatActivity parentActivity = (AppCompatActivity) context;
                    // Opens the in-app place picker rather than an external app, so it fails only
                    // if the intent cannot be started at all.
                    parentActivity.startActivityForResult(new Intent(parentActivity, PlacePickerActivity.class), requestCode);
                } else {
                    BaseFragment parentFragment = (BaseFragment) context;
                    // In the fragment branch the intent is built from getActivity, while the
                    // request itself is started through the fragment so the result reaches it.
                    parentFragment.startActivityForResult(new Intent(parentFragment.getActivity(), PlacePickerActivity.class), requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(toContext(context), toContext(context).getString(R.string.common_photo_app_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void pickContact(Object context, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            try {
                // ACTION_PICK on the contacts content URI lets the user choose a single contact.
                // The result intent's data is that contact's content URI.
                if (context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).startActivityForResult(
                            new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
                } else {
                    ((BaseFragment) context).startActivityForResult(
                            new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(toContext(context), toContext(context).getString(R.string.common_photo_app_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void pickFile(Object context, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            try {
                if (context instanceof AppCompatActivity) {
                    AppCompatActivity parentActivity = (AppCompatActivity) context;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    parentActivity.startActivityForResult(intent, requestCode);
                } else {
                    BaseFragment parentFragment = (BaseFragment) context;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    parentFragment.startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                Toast.makeText(toContext(context), toContext(context).getString(R.string.common_photo_app_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static void openWebView(AppCompatActivity context, @Nullable ConnectionProfile sessionInfo, String url,
                                                        @Nullable String webTitle, @Nullable HashMap<String, String> params,
                                                        @Nullable HashMap<String, String> headers){
        // Activity-only shortcut: the native app bar stays visible, and requestCode -1 starts the
        // web view without waiting for a result.
        openWebViewWithSession(context, sessionInfo, url, webTitle, params, headers, false, -1);
    }

    public static void openWebViewWithSession(Object context, @Nullable ConnectionProfile sessionInfo, String url,
                                        @Nullable String webTitle, @Nullable HashMap<String, String> params,
                                        @Nullable HashMap<String, String> headers, boolean hideNativeBar, int requestCode){
        // Any other host type returns at once, without logging or launching.
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            DebugLog.logInfo(TAG, "Url: " + url);
            // The URL is percent-decoded exactly once before use. For example, "a%2Fb%3Fx%3D1"
            // becomes "a/b?x=1", and '+' becomes a space. On failure url is set to null, so the
            // empty check below ends the call.
            try {
                // URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz".
                // It is caught here along with UnsupportedEncodingException.
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                url = null;
            }

            // A null, empty or undecodable URL launches nothing and shows no message to the user.
            if (TextUtils.isEmpty(url))
                return;

            DebugLog.logInfo(TAG, "DecodedUrl: " + url);

            Intent intent = new Intent(toContext(context), HABWebViewActivity.class);
            intent.putExtra("EXTRA_WEB_URL", url);
            if (!TextUtils.isEmpty(webTitle))
                intent.putExtra("EXTRA_WEB_TITLE", webTitle);
            // The session profile is sent as a JSON string produced by the shared data store
            // serializer, and the receiving activity has to parse it with the same format.
            if (sessionInfo != null)
                intent.putExtra("EXTRA_SESSION_INFO", ServiceLocator.getDataStore().toJson(sessionInfo));
            // params and headers travel as Serializable HashMap extras. They are not merged into
            // the URL here, unlike openBlastWebView.
            if (params != null)
                intent.putExtra("EXTRA_URL_PARAMS", params);
            if (headers != null)
                intent.putExtra("EXTRA_HEADER_PARAMS", headers);
            // The progress indicator is always requested. Hiding the native bar is up to the
            // caller.
            intent.putExtra("EXTRA_IS_SHOW_PROGRESS", true);
            intent.putExtra("EXTRA_HIDE_NATIVE_APP_BAR", hideNativeBar);

            if (context instanceof AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;
                // -1 is the no-result sentinel. Any other value, including other negative numbers,
                // goes through startActivityForResult on the chosen host.
                if (requestCode != -1) {
                    parentActivity.startActivityForResult(intent, requestCode);
                }else {
                    parentActivity.startActivity(intent);
                }
            } else {
                BaseFragment parentFragment = (BaseFragment) context;
                if (requestCode != -1) {
                    parentFragment.startActivityForResult(intent, requestCode);
                }else {
                    parentFragment.startActivity(intent);
                }
            }
        }
    }

    /**
     * Variant for the single sign-on web view, started from an activity only. It decodes the URL
     * and guards against empty values like openWebViewWithSession, but it takes no session profile
     * and always sends the chat target id, the group flag and the share flag.
     */
    public static void openSsoWebView(AppCompatActivity context, String url, String webTitle, HashMap<String, String> params, HashMap<String, String> headers, int tbid, boolean isGroup, String styles, boolean allowShare){
        DebugLog.logInfo(TAG, "Url: " + url);
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            url = null;
        }

        if (TextUtils.isEmpty(url))
            return;

        DebugLog.logInfo(TAG, "DecodedUrl: " + url);

        Intent intent = new Intent(context, SSOWebViewActivity.class);
        intent.putExtra("EXTRA_WEB_URL", url);
        if (!TextUtils.isEmpty(webTitle))
            intent.putExtra("EXTRA_WEB_TITLE", webTitle);
        if (params != null)
            intent.putExtra("EXTRA_URL_PARAMS", params);
        if (headers != null)
            intent.putExtra("EXTRA_HEADER_PARAMS", headers);
        // The UI style string is attached only when it is non-empty, so the receiver finds no
        // EXTRA_UI_STYLE at all otherwise.
        if (!TextUtils.isEmpty(styles))
            intent.putExtra("EXTRA_UI_STYLE", styles);

        // These three primitive extras are always written, so a tbid of 0 and false flags reach
        // the receiver as real values.
        intent.putExtra("EXTRA_CHATSESSION_TBID", tbid);
        intent.putExtra("EXTRA_IS_GROUP", isGroup);
        intent.putExtra("EXTRA_ALLOW_SHARE", allowShare);

        intent.putExtra("EXTRA_IS_SHOW_PROGRESS", true);

        context.startActivity(intent);
    }

    /**
     * In this variant, params are merged into the URL string itself by UrlBuilder.appendParams,
     * while headers stay a map extra.
     */
    public static void openBlastWebView(AppCompatActivity context, String url, String title, @Nullable HashMap<String, String> params, @Nullable HashMap<String, String> headers, Bundle moduleParams){
        DebugLog.logInfo(TAG, "Url: " + url);
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            url = null;
        }

        if (TextUtils.isEmpty(url))
            return;

        DebugLog.logInfo(TAG, "DecodedUrl: " + url);

        if (params != null) {
            // appendParams runs on the already decoded URL, so the parameters it adds are never
            // passed through URLDecoder.
            url = UrlBuilder.appendParams(url, params);
        }

        // A second empty check guards the string returned by appendParams before anything is
        // launched.
        if (TextUtils.isEmpty(url))
            return;

        DebugLog.logInfo(TAG, "ParamsUrl: " + url);

        Intent intent = new Intent(context, BlastV1WebViewActivity.class);
        intent.putExtra("EXTRA_WEB_URL", url);
        if (!TextUtils.isEmpty(title))
            intent.putExtra("EXTRA_WEB_TITLE", title);
        if (headers != null)
            intent.putExtra("EXTRA_HEADER_PARAMS", headers);
        // The menu id extra is fixed at -1 for every launch from this helper.
        intent.putExtra("EXTRA_MENU_ID", -1);
        intent.putExtra("EXTRA_IS_SHOW_PROGRESS", true);

        if (moduleParams != null){
            // putExtras copies moduleParams over the extras set above. A key in moduleParams with
            // the same name, for example "EXTRA_WEB_TITLE", replaces the value already stored.
            intent.putExtras(moduleParams);
        }
        context.startActivity(intent);
    }

    public static void openUrlWithScheme(Context context, String url){
        try {
            // Decodes the URL as the web view openers do, and returns silently when the result is
            // empty.
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            url = null;
        }

        if (TextUtils.isEmpty(url))
            return;

        if (!url.startsWith("https://") && !url.startsWith("http://")){
            url = "http://" + url;
        }

        // No resolve check is made here. A failure from startActivity is caught and shown as a
        // long toast.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }catch (Exception e){
            Toast.makeText(context, context.getString(R.string.common_photo_app_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public static void openChat(AppCompatActivity context, TeamworkApplication app, int targetId, boolean isGroup, Bundle extras, boolean ignorePermission){
        // Without a current session the target cannot be loaded, so the call returns with no
        // feedback.
        ConnectionProfile sessionProfile = SessionStore.getCurrentSessionInfo(app.getApplicationContext());
        if (sessionProfile == null)
            return;

        if (isGroup){
            // The lookup runs on an AsyncTask. onPreExecute and onPostExecute run on the main
            // thread around doInBackground on a worker thread, so the progress dialog opens before
            // the load and closes after it.
            new AsyncTask<Void, Void, Group>() {
                @Override
                protected void onPreExecute() {
                    ActivityExtensionKt.showProgressDialog(context);
                }

                @Override
                protected Group doInBackground(Void... voids) {
                    Group groupInfo = null;
                    try {
                        // The group config is fetched for the session's own tbId, and the group is
                        // then loaded by targetId with that config.
                        GroupConfig groupConfig = app.getSessionStore().getGroupConfig(sessionProfile.getTbId());
                        groupInfo = app.getGroupStore().getGroup(sessionProfile, groupConfig, targetId, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return groupInfo;
                }

                @Override
                protected void onPostExecute(Group grp) {
                    try {
                        // The dialog is hidden before branching, so it closes on every outcome
                        // below, including a missing result.
                        ActivityExtensionKt.hideProgressDialog(context);
                        if (grp != null){
                            // When ignorePermission is true the visibility check is skipped.
                            // Otherwise a group the user may not see produces a toast that names
                            // the group noun, and no screen opens.
                            if (!ignorePermission && !PermissionChecks.canSeeGroup(grp, sessionProfile.getTbId(), app.getGroupStore())){
                                Toast.makeText(context, context.getString(R.string.common_not_see_message_area_title, context.getString(R.string.group_noun)), Toast.LENGTH_SHORT).show();
                            }else {
                                Intent i = new Intent(context, ChatActivity.class);
                                // With CLEAR_TOP, if a ChatActivity is already in the task, the
                                // activities above it are finished, so repeated opens do not stack
                                // chat screens.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("EXTRA_IS_GROUP", true);
                                // The group is passed as JSON. The caller's extras are merged
                                // afterwards, so keys in extras with the same names override both
                                // extras set here.
                                i.putExtra("EXTRA_PARTICIPANT", ServiceLocator.getDataStore().toJson(grp));

                                if (extras != null)
                                    i.putExtras(extras);

                                context.startActivity(i);
                            }
                        }else {
                            Toast.makeText(context, R.string.group_is_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }.execute();
        }else {
            // Opening a one-to-one chat with oneself is refused: a targetId equal to the session's
            // tbId returns before any loading starts.
            if (targetId == sessionProfile.getTbId())
                return;

            new AsyncTask<Void, Void, Contact>() {
                @Override
                protected void onPreExecute() {
                    ActivityExtensionKt.showProgressDialog(context);
                }

                @Override
                protected Contact doInBackground(Void... voids) {
                    Contact contactInfo = null;
                    try {
                        // The contact lookup uses the user config for the session's tbId and the
                        // message store, mirroring the group branch above.
                        UserConfig contactConfig = app.getSessionStore().getUserConfig(sessionProfile.getTbId());
                        contactInfo = app.getMessageStore().getContact(sessionProfile, contactConfig, targetId, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return contactInfo;
                }

                @Override
                protected void onPostExecute(Contact ctp) {
                    try {
                        ActivityExtensionKt.hideProgressDialog(context);
                        if (ctp != null){
                            // Contact visibility also depends on the contact store and the network
                            // config of the session, unlike the group check.
                            if (!ignorePermission && !PermissionChecks.canSeeContact(ctp, sessionProfile.getTbId(),
                                       app.getContactStore(), app.getSessionStore().getNetworkConfig(sessionProfile.getTbId()))){
                                Toast.makeText(context, context.getString(R.string.common_not_see_message_area_title, context.getString(R.string.participant_noun)), Toast.LENGTH_SHORT).show();
                            }else {
                                Intent i = new Intent(context, ChatActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("EXTRA_IS_GROUP", false);
                                // The contact is serialized to JSON under the same
                                // EXTRA_PARTICIPANT key as a group, and EXTRA_IS_GROUP tells the
                                // chat screen which type to parse.
                                i.putExtra("EXTRA_PARTICIPANT", ServiceLocator.getDataStore().toJson(ctp));
                                if (extras != null)
                                    i.putExtras(extras);

                                context.startActivity(i);
                            }
                        }else {
                            Toast.makeText(context, R.string.group_is_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    /**
     * Opens the detail page of a group or contact, following the same load, check and launch flow
     * as openChat. It targets GroupDetailActivity or ContactDetailActivity and uses a generic
     * permission message.
     */
    public static void openGroupOrContact(AppCompatActivity context, TeamworkApplication app, int nodeId, boolean isGroup, boolean ignorePermission){
        ConnectionProfile sessionProfile = SessionStore.getCurrentSessionInfo(app.getApplicationContext());
        if (sessionProfile == null)
            return;

        if (isGroup){
            new AsyncTask<Void, Void, Group>() {
                @Override
                protected void onPreExecute() {
                    ActivityExtensionKt.showProgressDialog(context);
                }

                @Override
                protected Group doInBackground(Void... voids) {
                    Group groupInfo = null;
                    try {
                        GroupConfig groupConfig = app.getSessionStore().getGroupConfig(sessionProfile.getTbId());
                        groupInfo = app.getGroupStore().getGroup(sessionProfile, groupConfig, nodeId, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return groupInfo;
                }

                @Override
                protected void onPostExecute(Group grp) {
                    try {
                        ActivityExtensionKt.hideProgressDialog(context);
                        if (grp != null){
                            if (!ignorePermission &&
                                    !PermissionChecks.canSeeGroup(grp, sessionProfile.getTbId(), app.getGroupStore())){
                                Toast.makeText(context, R.string.you_do_not_have_permission__to_see_page, Toast.LENGTH_SHORT).show();
                            }else {
                                Intent i = new Intent(context, GroupDetailActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The group JSON goes under EXTRA_GROUP. No caller extras are
                                // merged in this path.
                                i.putExtra("EXTRA_GROUP", ServiceLocator.getDataStore().toJson(grp));
                                context.startActivity(i);
                            }
                        }else {
                            Toast.makeText(context, R.string.group_is_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }.execute();
        }else {
            // For the user's own id no lookup runs, and the user's own page is opened directly.
            if (sessionProfile.getTbId() == nodeId){
                // When AppSettings.authToken is non-empty, it is passed as the url argument of
                // openWebView, so it is decoded like any URL, with web params and header params
                // built by UrlBuilder. Otherwise ProfileActivity opens.
                if (!TextUtils.isEmpty(AppSettings.authToken)){
                    IntentHelper.openWebView(context, sessionProfile, AppSettings.authToken, null,
                            UrlBuilder.buildWebParams(context.getApplicationContext()), UrlBuilder.buildHeaderParams(sessionProfile));
                }else {
                    context.startActivity(new Intent(context, ProfileActivity.class));
                }
            }else {
                // Other contacts load in the background as in openChat. Self was already handled
                // above, so no id check is repeated here.
                new AsyncTask<Void, Void, Contact>() {
                    @Override
                    protected void onPreExecute() {
                        ActivityExtensionKt.showProgressDialog(context);
                    }

                    @Override
                    protected Contact doInBackground(Void... voids) {
                        Contact contactInfo = null;
                        try {
                            UserConfig contactConfig = app.getSessionStore().getUserConfig(sessionProfile.getTbId());
                            contactInfo = app.getMessageStore().getContact(sessionProfile, contactConfig, nodeId, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return contactInfo;
                    }

                    @Override
                    protected void onPostExecute(Contact ctp) {
                        try {
                            ActivityExtensionKt.hideProgressDialog(context);
                            if (ctp != null){
                                if (!ignorePermission &&
                                        !PermissionChecks.canSeeContact(ctp, sessionProfile.getTbId(), app.getContactStore(), app.getSessionStore().getNetworkConfig(sessionProfile.getTbId()))){
                                    Toast.makeText(context, R.string.you_do_not_have_permission__to_see_page, Toast.LENGTH_SHORT).show();
                                }else {
                                    Intent i = new Intent(context, ContactDetailActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The contact JSON goes under EXTRA_CONTACT, and CLEAR_TOP
                                    // keeps only one ContactDetailActivity on top of the stack.
                                    i.putExtra("EXTRA_CONTACT", ServiceLocator.getDataStore().toJson(ctp));
                                    context.startActivity(i);
                                }
                            }else {
                                Toast.makeText(context, R.string.group_is_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Open album picker activity to select one or more images/videos
     *
     * @param context   Host Activity or Fragment
     * @param title     The title of album picker
     * @param requestCode   The request code
     */
    public static void openAlbumPicker(Object context, String title, int requestCode) {
        // Fills in the defaults: videos enabled, at most 10 items, and no module bundle.
        openAlbumPickerWithOptions(context, title, true,10, null, requestCode);
    }

    /**
     * Open album picker activity with options to select one or more images/videos
     *
     * @param context   Host Activity or Fragment
     * @param title     The title of album picker
     * @param enableVideo   TRUE to enable videos support OR FALSE
     * @param maxMediaPick  The maximum media selection
     * @param moduleParams  Some bundled data
     * @param requestCode   The request code
     */
    public static void openAlbumPickerWithOptions(Object context, String title, boolean enableVideo,
                                                 int maxMediaPick, Bundle moduleParams,
                                                 int requestCode) {
        // Any other host type is ignored, and no toast or exception handling surrounds these
        // launches.
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            if (context instanceof  AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;

                Intent intent = new Intent(parentActivity, AlbumPickerActivity.class);
                intent.putExtra("EXTRA_TITLE", title);
                intent.putExtra("EXTRA_ENABLE_VIDEO", enableVideo);
                intent.putExtra("EXTRA_MAX_MEDIA_PICK", maxMediaPick);
                // EXTRA_BUNDLE is written even when moduleParams is null. It is then stored as a
                // null Bundle, so the receiver reads null for it in either case.
                intent.putExtra("EXTRA_BUNDLE", moduleParams);
                parentActivity.startActivityForResult(intent, requestCode);
            }else {
                BaseFragment parentFragment = (BaseFragment) context;

                // The fragment branch builds the intent from getContext but starts it through the
                // fragment, so the selection is returned to the fragment.
                Intent intent = new Intent(parentFragment.getContext(), AlbumPickerActivity.class);
                intent.putExtra("EXTRA_TITLE", title);
                intent.putExtra("EXTRA_ENABLE_VIDEO", enableVideo);
                intent.putExtra("EXTRA_MAX_MEDIA_PICK", maxMediaPick);
                intent.putExtra("EXTRA_BUNDLE", moduleParams);
                parentFragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Open message library activity
     *
     * @param context   Host Activity or Fragment
     * @param chatSessionInfo   The chat target information
     * @param requestCode   The request code
     */
    public static void openMessageLibrary(Object context, ChatKey chatSessionInfo, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            if (context instanceof  AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;

                Intent intent = new Intent(parentActivity, MessageLibraryActivity.class);
                // The chat key is sent as a JSON string from the shared data store serializer, not
                // as a Parcelable.
                intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getDataStore().toJson(chatSessionInfo));
                parentActivity.startActivityForResult(intent, requestCode);
            }else {
                BaseFragment parentFragment = (BaseFragment) context;

                Intent intent = new Intent(parentFragment.getContext(), MessageLibraryActivity.class);
                intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getDataStore().toJson(chatSessionInfo));
                parentFragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Open global search activity
     *
     * @param context   Host Activity or Fragment
     * @param chatSessionInfo   The chat target information
     *
     */
    public static void openSearch(Object context, ChatKey chatSessionInfo, String constraint, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            if (context instanceof  AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;

                Intent intent = new Intent(parentActivity, SearchActivity.class);
                // The constraint is always written and may be null. The chat session extra is
                // added only when chatSessionInfo is non-null, so the receiver sees no
                // EXTRA_SEARCH_CHATSESSION otherwise.
                intent.putExtra("EXTRA_CONSTRAINT", constraint);
                if (chatSessionInfo != null)
                    intent.putExtra("EXTRA_SEARCH_CHATSESSION", ServiceLocator.getDataStore().toJson(chatSessionInfo));
                parentActivity.startActivityForResult(intent, requestCode);
            }else {
                BaseFragment parentFragment = (BaseFragment) context;

                Intent intent = new Intent(parentFragment.getContext(), SearchActivity.class);
                intent.putExtra("EXTRA_CONSTRAINT", constraint);
                if (chatSessionInfo != null)
                    intent.putExtra("EXTRA_SEARCH_CHATSESSION", ServiceLocator.getDataStore().toJson(chatSessionInfo));
                parentFragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Open forward activity
     *
     * @param context   Host Activity or Fragment
     * @param chatSessionInfo   The chat target information
     * @param messageKeys       The list of forwarding messages
     *
     */
    public static void openForward(Object context, ChatKey chatSessionInfo, ArrayList<ChatMessage.MessageKey> messageKeys, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            if (context instanceof  AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;

                Intent forwardActivity = new Intent(parentActivity, ForwardActivity.class);
                forwardActivity.putExtra("EXTRA_CHATSESSION", ServiceLocator.getDataStore().toJson(chatSessionInfo));
                // The whole list of message keys is serialized into one JSON array string instead
                // of being passed as a list extra.
                forwardActivity.putExtra("EXTRA_MESSAGEKEYS", ServiceLocator.getDataStore().toJson(messageKeys));
                parentActivity.startActivityForResult(forwardActivity, requestCode);
            }else {
                BaseFragment parentFragment = (BaseFragment) context;

                Intent forwardActivity = new Intent(parentFragment.getContext(), ForwardActivity.class);
                forwardActivity.putExtra("EXTRA_CHATSESSION", ServiceLocator.getDataStore().toJson(chatSessionInfo));
                forwardActivity.putExtra("EXTRA_MESSAGEKEYS", ServiceLocator.getDataStore().toJson(messageKeys));
                parentFragment.startActivityForResult(forwardActivity, requestCode);
            }
        }
    }

    /**
     * Open image preview and editor activity
     *
     * @param context   Host Activity or Fragment
     * @param items     The list of images
     * @param mode      The preview mode
     * @param moduleParams  Some bundled data
     * @param requestCode   The request code
     *
     */
    public static void openImagePreview(Object context, ArrayList<ImagePickerItem> items, int mode, Bundle moduleParams, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            if (context instanceof  AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;

                Intent intent = new Intent(parentActivity, ImagePreviewActivity.class);
                intent.putExtra("EXTRA_MODE", mode);
                // items go in as an ArrayList extra. moduleParams is merged afterwards, so a key
                // of the same name in it overrides EXTRA_MODE or the item list.
                intent.putExtra("EXTRA_IMAGE_PICKER_ITEMS", items);
                if (moduleParams != null)
                    intent.putExtras(moduleParams);
                parentActivity.startActivityForResult(intent, requestCode);
            }else {
                BaseFragment parentFragment = (BaseFragment) context;

                // The fragment path builds the intent from getActivity, while most other
                // fragment paths use getContext.
                Intent intent = new Intent(parentFragment.getActivity(), ImagePreviewActivity.class);
                intent.putExtra("EXTRA_MODE", mode);
                intent.putExtra("EXTRA_IMAGE_PICKER_ITEMS", items);
                if (moduleParams != null)
                    intent.putExtras(moduleParams);
                parentFragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Open video editor activity
     *
     * @param context   Host Activity or Fragment
     * @param videoPath     The file path of the video
     * @param requestCode   The request code
     *
     */
    public static void openVideoEditor(Object context, String videoPath, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            if (context instanceof  AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;

                Intent intent = new Intent(parentActivity, VideoEditorActivity.class);
                // Only the path string is sent, and whether the file exists is not checked before
                // launching.
                intent.putExtra("EXTRA_VIDEO_PATH", videoPath);
                parentActivity.startActivityForResult(intent, requestCode);
            }else {
                BaseFragment parentFragment = (BaseFragment) context;

                Intent intent = new Intent(parentFragment.getContext(), VideoEditorActivity.class);
                intent.putExtra("EXTRA_VIDEO_PATH", videoPath);
                parentFragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Open Barcode capture activity
     *
     * @param context   Host Activity or Fragment
     * @param verifyDomain  OPTIONAL: The domain to verify, not passed on when null/empty
     * @param requestCode    The request code
     *
     */
    public static void openBarcodeCapture(Object context, String verifyDomain, int requestCode){
        if ((context instanceof AppCompatActivity) || (context instanceof BaseFragment)) {
            if (context instanceof  AppCompatActivity) {
                AppCompatActivity parentActivity = (AppCompatActivity) context;

                Intent intent = new Intent(parentActivity, BarcodeCaptureActivity.class);
                if (!TextUtils.isEmpty(verifyDomain)) {
                    // The extra key is "VerifyDomain", without the EXTRA_ prefix used elsewhere,
                    // and the receiver must read exactly that key. An empty or null domain adds no
                    // extra.
                    intent.putExtra("VerifyDomain", verifyDomain);
                }
                parentActivity.startActivityForResult(intent, requestCode);
            } else {
                BaseFragment parentFragment = (BaseFragment) context;

                Intent intent = new Intent(parentFragment.getContext(), BarcodeCaptureActivity.class);
                if (!TextUtils.isEmpty(verifyDomain)) {
                    intent.putExtra("VerifyDomain", verifyDomain);
                }
                parentFragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static Intent buildViewIntent(String url){
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            url = "";
        }

        if (!url.startsWith("https://") && !url.startsWith("http://")){
            url = "http://" + url;
        }

        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * An activity is itself a Context and is returned as is. A fragment yields getContext, which
     * is null when the fragment is not attached, and any other object yields null.
     */
    public static Context toContext(Object context){
        if (context instanceof AppCompatActivity)
            return (AppCompatActivity)context;
        else if (context instanceof BaseFragment){
            return ((BaseFragment)context).getContext();
        }

        return null;
    }
}
