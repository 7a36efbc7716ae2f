/*
 * Handles content shared into the app by another app's intent and aims it at one chat identified
 * by a ChatKey. Text goes straight to the chat screen as an argument. Files are read from
 * EXTRA_STREAM and resolved to DocumentInfo in a background AsyncTask behind a progress indicator.
 * Each file is then sent, passed to the video editor, or passed to the contact detail screen. The
 * send methods open the chat and finish the activity at once, and schedule the actual send on a
 * Timer 1500 ms later. Every method is static, and the class keeps no state.
 */
package com.allara.teamwork.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.multimedia.ShareContactDetailActivity;
import com.allara.teamwork.ui.multimedia.VideoEditorActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ConnectionProfile;
import unnamed.ChatKey;
import unnamed.ContactItem;
import unnamed.DocumentHelper;
import unnamed.DocumentInfo;
import unnamed.IntentHelper;

public class ShareIntentHandler {
    /**
     * Any intent with both a non-empty action and a non-empty MIME type counts as a share; the
     * action's value itself is not compared.
     */
    public static boolean isShareIntent(Intent intent){
        return !TextUtils.isEmpty(intent.getAction()) && !TextUtils.isEmpty(intent.getType());
    }

    /**
     * Text wins over a stream: when EXTRA_TEXT is non-empty, any attached file is ignored. A file
     * goes through shareGenericFile, which reads EXTRA_STREAM again itself. With neither, the user
     * sees a toast and the activity closes.
     */
    public static void handleShareIntent(final Intent intent, final BaseActivity activity, final ConnectionProfile profile, final ChatKey target){
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        final Uri sharedFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(!TextUtils.isEmpty(sharedText))
        {
            Bundle args = new Bundle();
            // The chat screen receives the shared text under this key in its argument bundle.
            args.putString("EXTRA_SHARE_TEXT", sharedText);
            IntentHelper.openChat(activity, activity.getTeamworkApp(), target.getId(), target.isGroup(), args, true);
            activity.finish();
        }
        else if(sharedFile != null)
        {
            shareGenericFile(intent, activity, profile, target);
        }
        else{
            Toast.makeText(activity, R.string.err_no_file_selected, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    /**
     * Resolves the single shared stream and sends it with sendFiles mode 0. A null stream finishes
     * the activity, but a resolve failure only shows a toast and leaves the activity open.
     */
    public static void shareImageFile(final Intent intent, final BaseActivity activity, final ConnectionProfile profile, final ChatKey target){
        final Uri sharedFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(sharedFile == null)
        {
            Toast.makeText(activity, R.string.err_no_file_selected, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        new AsyncTask<Void, Void, DocumentInfo>() {
            @Override
            protected void onPreExecute() {
                activity.showProgress();
            }

            @Override
            protected DocumentInfo doInBackground(Void... params) {
                try {
                    return DocumentHelper.resolveDocumentInfo(activity.getApplicationContext(), sharedFile);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DocumentInfo documentInfo) {
                try {
                    activity.hideProgress();
                    if (documentInfo != null) {
                        // Only type, path and name are filled; unlike the in-chat attachment path,
                        // no preview data is set.
                        ContactItem selectedItem = new ContactItem(documentInfo.getMimeType(), documentInfo.getPath(), documentInfo.getName(), null, null, null);

                        final ArrayList<ContactItem> itemsToBeSent = new ArrayList<ContactItem>();
                        itemsToBeSent.add(selectedItem);

                        // The send is delayed 1500 ms and runs on a separate Timer thread.
                        // openChat and finish() below run at once, so the chat screen opens before
                        // sendFiles is called.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                activity.getTeamworkApp().getGroupDb().sendFiles(0, target, itemsToBeSent);
                            }
                        }, 1500);

                        IntentHelper.openChat(activity, activity.getTeamworkApp(), target.getId(), target.isGroup(), null, true);
                        activity.finish();
                    } else {
                        Toast.makeText(activity, R.string.err_file_resolve, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Accepts 1 to 10 streams. None, a null list, or more than 10 (for example 11) shows a toast
     * and finishes the activity before any background work starts.
     */
    public static void shareMultipleFiles(final Intent intent, final BaseActivity activity, final ConnectionProfile profile, final ChatKey target){
        final ArrayList<Uri> sharedFiles = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if(sharedFiles == null || sharedFiles.size() == 0){
            Toast.makeText(activity, R.string.err_no_file_selected, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        else if(sharedFiles.size() > 10){
            // The limit of 10 is also passed as the format argument of the warning string.
            Toast.makeText(activity, activity.getString(R.string.multi_select_limit_warning, 10), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        new AsyncTask<Void, Void, ArrayList<ContactItem>>() {
            @Override
            protected void onPreExecute() {
                activity.showProgress();
            }

            @Override
            protected ArrayList<ContactItem> doInBackground(Void... params) {
                final ArrayList<ContactItem> itemsToBeSent = new ArrayList<ContactItem>();
                try{
                    // URIs that don't resolve are skipped silently, so 3 URIs where the second
                    // returns null send 2 items. An exception stops the loop but keeps the items
                    // resolved before it.
                    for(Uri sharedFile : sharedFiles){
                        DocumentInfo documentInfo = DocumentHelper.resolveDocumentInfo(activity.getApplicationContext(), sharedFile);
                        if(documentInfo != null){
                            ContactItem selectedItem = new ContactItem(documentInfo.getMimeType(), documentInfo.getPath(), documentInfo.getName(), null, null, null);
                            itemsToBeSent.add(selectedItem);
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                return itemsToBeSent;
            }

            @Override
            protected void onPostExecute(final ArrayList<ContactItem> itemsToBeSent) {
                try {
                    activity.hideProgress();
                    // A send happens only if at least one item resolved. All items go in one
                    // sendFiles call with mode 0 after the same 1500 ms delay.
                    if (itemsToBeSent != null && itemsToBeSent.size() > 0) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                activity.getTeamworkApp().getGroupDb().sendFiles(0, target, itemsToBeSent);
                            }
                        }, 1500);

                        IntentHelper.openChat(activity, activity.getTeamworkApp(), target.getId(), target.isGroup(), null, true);
                        activity.finish();
                    } else {
                        Toast.makeText(activity, R.string.err_file_resolve, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Opens VideoEditorActivity for result, with the resolved local path under EXTRA_VIDEO_PATH.
     * Nothing is sent here, and unlike the send methods, this never finishes the activity after
     * resolving.
     */
    public static void openVideoEditor(final Intent intent, final BaseActivity activity, final int requestCode){
        final Uri sharedFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(sharedFile == null)
        {
            Toast.makeText(activity, R.string.err_no_file_selected, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        new AsyncTask<Void, Void, DocumentInfo>() {
            @Override
            protected void onPreExecute() {
                activity.showProgress();
            }

            @Override
            protected DocumentInfo doInBackground(Void... params) {
                try {
                    return DocumentHelper.resolveDocumentInfo(activity.getApplicationContext(), sharedFile);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DocumentInfo documentInfo) {
                try {
                    activity.hideProgress();
                    // Only an mp4 extension is accepted, compared ignoring case. "MP4" passes,
                    // while "mov" gets the same resolve-error toast as a failed lookup.
                    if (documentInfo == null || !documentInfo.getExtension().equalsIgnoreCase("mp4")) {
                        Toast.makeText(activity, R.string.err_file_resolve, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent videoIntent = new Intent(activity, VideoEditorActivity.class);
                        videoIntent.putExtra("EXTRA_VIDEO_PATH", documentInfo.getPath());
                        activity.startActivityForResult(videoIntent, requestCode);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Passes the shared file's resolved path to ShareContactDetailActivity in export mode and
     * starts it for result with the caller's request code. The stream's MIME type is not checked
     * first.
     */
    public static void exportContact(final Intent intent, final BaseActivity activity, final int requestCode){
        final Uri sharedFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(sharedFile == null)
        {
            Toast.makeText(activity, R.string.err_no_file_selected, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        new AsyncTask<Void, Void, DocumentInfo>() {
            @Override
            protected void onPreExecute() {
                activity.showProgress();
            }

            @Override
            protected DocumentInfo doInBackground(Void... params) {
                try {
                    return DocumentHelper.resolveDocumentInfo(activity.getApplicationContext(), sharedFile);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DocumentInfo documentInfo) {
                try {
                    activity.hideProgress();
                    if (documentInfo != null) {
                        Intent contactDetailIntent = new Intent(activity.getApplicationContext(), ShareContactDetailActivity.class);
                        // Both the export-mode flag and the file-type flag are set to true, and
                        // dest_path carries the resolved local path rather than the original URI.
                        contactDetailIntent.putExtra("export_mode", true);
                        contactDetailIntent.putExtra("IS_FILE_TYPE", true);
                        contactDetailIntent.putExtra("dest_path", documentInfo.getPath());
                        activity.startActivityForResult(contactDetailIntent, requestCode);
                    } else {
                        Toast.makeText(activity, R.string.err_file_resolve, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Same flow as shareImageFile, except that sendFiles receives mode 3 instead of 0.
     * handleShareIntent routes every non-text share here, whatever its type.
     */
    public static void shareGenericFile(final Intent intent, final BaseActivity activity, final ConnectionProfile profile, final ChatKey target){
        final Uri sharedFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(sharedFile == null)
        {
            Toast.makeText(activity, R.string.err_no_file_selected, Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }

        new AsyncTask<Void, Void, DocumentInfo>() {
            @Override
            protected void onPreExecute() {
                activity.showProgress();
            }

            @Override
            protected DocumentInfo doInBackground(Void... params) {
                try {
                    return DocumentHelper.resolveDocumentInfo(activity.getApplicationContext(), sharedFile);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DocumentInfo documentInfo) {
                try {
                    activity.hideProgress();
                    if (documentInfo != null) {
                        ContactItem selectedItem = new ContactItem(documentInfo.getMimeType(), documentInfo.getPath(), documentInfo.getName(), null, null, null);

                        final ArrayList<ContactItem> itemsToBeSent = new ArrayList<ContactItem>();
                        itemsToBeSent.add(selectedItem);

                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Mode 3 is also the mode that ChatAttachmentSender.sendFileUri
                                // uses for its catch-all branch.
                                activity.getTeamworkApp().getGroupDb().sendFiles(3, target, itemsToBeSent);
                            }
                        }, 1500);

                        // openChat runs before the delayed send fires, and finish() closes this
                        // activity right after.
                        IntentHelper.openChat(activity, activity.getTeamworkApp(), target.getId(), target.isGroup(), null, true);
                        activity.finish();
                    } else {
                        Toast.makeText(activity, R.string.err_file_resolve, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.execute();
    }
}
