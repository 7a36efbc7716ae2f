/*
 * Turns chat attachments into outgoing messages for the conversation of the ChatFragment passed to
 * the constructor. Picked media paths are sent at once. A location is reverse-geocoded on a
 * background thread before it is sent. A file URI is resolved to DocumentInfo in the background
 * and then routed by type: an immediate send, the video editor, the contact picker, or a send that
 * may first ask the user to confirm data usage. Sends go through the application's group database,
 * and progress UI is shown through the fragment's BaseActivity.
 */
package com.allara.teamwork.ui.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;

import unnamed.ContactItem;
import unnamed.DocumentHelper;
import unnamed.DocumentInfo;
import unnamed.FileUtil;
import unnamed.ImageConstants;
import unnamed.IntentHelper;
import unnamed.NetworkChecker;
import unnamed.PermissionHelper;
import unnamed.PermissionKind;
import unnamed.ServiceLocator;

public class ChatAttachmentSender {
    /**
     * Supplies context, strings, the conversation and the application. It is read when a method is
     * called and, in the async methods, again inside their callbacks.
     */
    private ChatFragment chat;

    public ChatAttachmentSender(ChatFragment chat){
        this.chat = chat;
    }

    /**
     * Sends all picked items in one sendFilesWithExtra call with mode 0, or shows a toast and
     * sends nothing. Validation is all-or-nothing: one item with a null or empty path rejects the
     * whole batch, so three items where the second has "" send none.
     */
    public void sendMediaItems(ArrayList<ImagePickerItem> items, JSONObject metadata)
    {
        if(items == null || items.size() == 0)
        {
            Toast.makeText(chat.getContext(), chat.getString(R.string.err_no_file_selected), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check whether every item has a valid path
        boolean validation = true;
        for (ImagePickerItem item : items) {
            if(TextUtils.isEmpty(item.getPath()))
            {
                validation = false;
                break;
            }
        }
        if(!validation)
        {
            Toast.makeText(chat.getContext(), chat.getString(R.string.err_invalid_media_path), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<ContactItem> itemsToBeSent = new ArrayList<ContactItem>();
        for (ImagePickerItem item : items) {
            // Every item gets the same content type, whatever its own path is. The lowercased name
            // of ImageConstants.COMPRESS_FORMAT is looked up as a file extension, so a constant
            // named PNG would be looked up as "png". An unknown extension gives a null type.
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String contentType = myMime.getMimeTypeFromExtension(ImageConstants.COMPRESS_FORMAT.name().toLowerCase());

            // Only the type and path are filled; the other four ContactItem arguments stay null.
            ContactItem selectedItem = new ContactItem(contentType, item.getPath(), null, null, null, null);
            itemsToBeSent.add(selectedItem);
        }
        chat.getTeamworkApplication().getGroupDb().sendFilesWithExtra(0, chat.getConversation(), itemsToBeSent, metadata);
    }

    /**
     * Reverse-geocodes the point to at most one address, then sends the coordinates with any
     * address text found. A geocoding failure does not block the send: both address lines stay
     * null and the location still goes out with its coordinates.
     */
    public void sendLocation(final double latitude, final double longitude, final JSONObject metadata)
    {
        // Taken while the fragment is attached, so the send below still works after it detaches.
        final TeamworkApplication app = chat.getTeamworkApplication();
        new AsyncTask<Void, Void, List<Address>>() {

            @Override
            protected void onPreExecute() {
                // getActivity() and the cast are guarded because the fragment may have no activity
                // or a different activity type; a failure only skips the spinner.
                try {
                    ((BaseActivity)chat.getActivity()).showProgress();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            protected List<Address> doInBackground(Void... params) {
                List<Address> addresses = null;
                try {
                    // Runs off the main thread because Geocoder lookups can block on network I/O,
                    // and maxResults 1 keeps only the first match. Any exception, including a
                    // missing context, leaves addresses null.
                    addresses = ServiceLocator.getGeocoder(chat.getContext()).getFromLocation(latitude, longitude, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                try {
                    try {
                        ((BaseActivity)chat.getActivity()).hideProgress();
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }
                    String addressLine1 = null;
                    String addressLine2 = null;
                    // An empty or null result leaves both address lines null.
                    if(addresses != null && addresses.size() > 0){
                        Address address = addresses.get(0);
                        addressLine1 = address.getFeatureName();
                        String addressLine = "";
                        for(int idx=0;idx<=address.getMaxAddressLineIndex();idx++){
                            addressLine += " " + address.getAddressLine(idx);
                        }
                        addressLine2 = addressLine.trim();
                    }
                    // Narrows each coordinate to float by parsing its decimal text again, so the
                    // sent values keep only float precision, about seven significant digits.
                    float lat = Float.parseFloat(Double.toString(latitude));
                    float lon = Float.parseFloat(Double.toString(longitude));
                    // The catch below swallows any failure in building or sending, and the user
                    // sees no message in that case.
                    app.getGroupDb().sendLocation(chat.getConversation(), addressLine1, addressLine2, null, lat, lon, metadata);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Resolves a document URI on a background thread and then dispatches on its type; a null URI
     * only shows a long toast.
     */
    public void sendFileUri(final Uri uri, final JSONObject metadata)
    {
        if(uri == null)
        {
            Toast.makeText(chat.getContext(), chat.getString(R.string.err_no_file_selected), Toast.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, DocumentInfo>() {
            @Override
            protected void onPreExecute() {
                try {
                    ((BaseActivity)chat.getActivity()).showProgressMessage(chat.getString(R.string.preparing_attachment));
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            protected DocumentInfo doInBackground(Void... params) {
                try {
                    // If the fragment has lost its context by this point, the exception is caught
                    // too, and the result is reported as a resolve error below.
                    return DocumentHelper.resolveDocumentInfo(chat.getContext().getApplicationContext(), uri);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DocumentInfo documentInfo) {
                // hideProgress shares the outer try here, so an exception from it skips both the
                // routing and the error toast below.
                try {
                    ((BaseActivity)chat.getActivity()).hideProgress();
                    if(documentInfo != null)
                    {
                        // Unlike picked media, this item also carries the name, the preview
                        // description and the preview path from DocumentInfo.
                        ContactItem selectedItem = new ContactItem(documentInfo.getMimeType(), documentInfo.getPath(), documentInfo.getName(), documentInfo.getPreviewDescription(), null, documentInfo.getPreviewPath());

                        final ArrayList<ContactItem> itemsToBeSent = new ArrayList<ContactItem>();
                        itemsToBeSent.add(selectedItem);

                        // Branches on prefixes of getContactName() on the item just built. "image"
                        // sends at once with mode 0, "video" opens the editor, "text/vcard" opens
                        // the contact picker, and anything else is sent with mode 3.
                        if(selectedItem.getContactName().startsWith("image"))
                        {
                            chat.getTeamworkApplication().getGroupDb().sendFilesWithExtra(0, chat.getConversation(), itemsToBeSent, metadata);
                        }
                        else if(selectedItem.getContactName().startsWith("video")){
                            // Nothing is sent in this branch; the editor is started with
                            // getPhone() and request code 9.
                            IntentHelper.openVideoEditor(chat, selectedItem.getPhone(), 9);
                        }
                        else if(selectedItem.getContactName().startsWith("text/vcard"))
                        {
                            // The picker opens only when checkPermission returns true for request
                            // code 2, and the resolved vCard file itself is not sent in this
                            // branch.
                            if(PermissionHelper.INSTANCE.checkPermission(chat, PermissionKind.Contacts, 2, true)) {
                                IntentHelper.pickContact(chat, 5);
                            }
                        }
                        else
                        {
                            // Files larger than 10 MB need confirmation when not on Wi-Fi
                            if(!NetworkChecker.isOnWifi(chat.getContext().getApplicationContext()) && documentInfo.getSize() > 10485760L) {
                                // 10485760 bytes is 10 × 1024 × 1024. A file of exactly that size,
                                // or any file on Wi-Fi, is sent straight away, while a 12 MiB file
                                // on mobile data shows this dialog first.
                                new AlertDialog.Builder(chat.getContext())
                                        .setMessage(chat.getString(R.string.data_usage_warning, FileUtil.formatFileSize(10485760L)))
                                        .setPositiveButton(R.string.data_usage_send, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The file is sent only from the positive button.
                                                // The cancel button has no listener, so dismissing
                                                // the dialog drops the attachment.
                                                chat.getTeamworkApplication().getGroupDb().sendFilesWithExtra(3, chat.getConversation(), itemsToBeSent, metadata);
                                            }
                                        })
                                        .setNegativeButton(R.string.action_cancel, null)
                                        .show();
                            }
                            else
                                chat.getTeamworkApplication().getGroupDb().sendFilesWithExtra(3, chat.getConversation(), itemsToBeSent, metadata);
                        }
                    }
                    else
                    {
                        Toast.makeText(chat.getContext(), R.string.err_file_resolve, Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.execute();
    }
}
