/*
 * Opens and shares chat message attachments. Each open method works out an extension, MIME type,
 * display title and local cache path from the message content, then runs a FileOpenTask. That task
 * shows a progress dialog and, on a background thread, downloads the URL to the local path only if
 * nothing is there yet. It then decrypts that copy into a fresh temp file and hands the temp file
 * to an external viewer with ACTION_VIEW. The share methods instead enqueue a download with
 * FileDownloadManager, tagged with an AttachmentTypes value; the host passed around is cast to
 * BaseFragment or AppCompatActivity throughout.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.allara.teamwork.ui.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentActions {

    /**
     * One-shot AsyncTask that downloads, decrypts and opens a single attachment; all inputs are
     * fixed in the constructor, so execute is called with no arguments, and like any AsyncTask an
     * instance can run only once.
     */
    static class FileOpenTask extends AsyncTask<Void, Void, File> {

        /**
         * Either a BaseFragment or an AppCompatActivity; it supplies the activity for the progress
         * dialog and is the object startActivityForResult is called on, so the result with
         * requestCode comes back to that host.
         */
        Object host;

        int requestCode;
        String url;
        /**
         * Location of the cached copy; whether a file exists here decides if a download happens at
         * all.
         */
        String localPath;
        String mimeType;
        String extension;
        /**
         * Used only as the temp file's prefix, with its extension stripped; the temp file's suffix
         * comes from the extension field instead.
         */
        String fileName;
        /**
         * Used only off the main thread to create the temp file; openFile derives its own context
         * from host.
         */
        Context context;

        /**
         * Runs on the main thread from onPostExecute. A null or missing file, which downloadFile
         * returns when no cached copy exists after the download step, ends in the same
         * app-not-found toast as a missing viewer app. Any other exception is caught and printed,
         * so a failure here never reaches the caller.
         */
        private void openFile(File file) {

            try {

                // Hidden first so the dialog opened in onPreExecute goes away on every path,
                // including the toast ones.
                ActivityExtensionKt.hideProgressDialog(getHostActivity(host));

                Context context;
                if (host instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) host;
                    context = baseFragment.getContext();
                } else {
                    context = (Context) host;
                }

                if (file != null && file.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri fileUri = FileProvider.getUriForFile(context,
                                context.getPackageName() + ".provider", file);

                        // Without these grants the receiving app could not open the content URI.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setDataAndType(fileUri, mimeType);

                        try {

                            if (host instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) host;
                                baseFragment.startActivityForResult(intent, requestCode);
                            } else {
                                AppCompatActivity hostActivity = (AppCompatActivity) host;
                                hostActivity.startActivityForResult(intent, requestCode);
                            }

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, context.getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), mimeType);

                        try {

                            if (host instanceof BaseFragment) {
                                BaseFragment baseFragment = (BaseFragment) host;
                                baseFragment.startActivityForResult(intent, requestCode);
                            } else {
                                AppCompatActivity hostActivity = (AppCompatActivity) host;
                                hostActivity.startActivityForResult(intent, requestCode);
                            }

                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, context.getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected File doInBackground(Void... params) {
            return downloadFile(params);
        }

        /**
         * Returns a decrypted temp copy or null. Example: if localPath already exists, no network
         * call is made and the cached file is decrypted again into a new temp file; if it does not
         * exist and the URL is malformed, nothing is downloaded, output still does not exist, and
         * null is returned.
         */
        protected File downloadFile(Void... params) {

            File output = new File(localPath);
            if (!output.exists()) {

                URL url = null;
                try {
                    url = new URL(this.url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (url != null) {
                    // Writes straight to localPath, which the exists check below then relies on.
                    FileUtil.downloadFile(url, localPath, true);
                }
            }

            File tempFile = null;

            if (output.exists()) {

                try {
                    // A new temp file is made on every call, so each open gets its own decrypted
                    // copy.
                    tempFile = StorageUtils.createPrefixedTempFile(context.getApplicationContext(), FileUtil.stripExtension(fileName), "." + extension);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileEncryptor.decryptFile(output, tempFile);
            }

            return tempFile;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; openFile hides the dialog again.
            ActivityExtensionKt.showProgressDialog(getHostActivity(host));
        }

        @Override
        protected void onPostExecute(File file) {
            openFile(file);
        }

        public FileOpenTask(Object host, Context context, int requestCode, String mimeType, String extension, String fileName, String url, String localPath) {
            this.host = host;
            this.context = context;
            this.requestCode = requestCode;
            this.mimeType = mimeType;
            this.extension = extension;
            this.fileName = fileName;
            this.url = url;
            this.localPath = localPath;
        }

        /**
         * A host that is neither a BaseFragment nor an AppCompatActivity fails here with
         * ClassCastException.
         */
        private AppCompatActivity getHostActivity(Object host) {
            return host instanceof BaseFragment ? (AppCompatActivity) ((BaseFragment) host).getActivity() : (AppCompatActivity) host;
        }
    }

    /**
     * Values for the "type" key of the task context JSON, telling the file share path and the
     * article attachment share path apart.
     */
    public static class AttachmentTypes {
        public static final String fileType = "Teamwork_File";
        public static final String blastAttachmentType = "Teamwork_BlastV2_Attachment";
    }

    /**
     * Opens a bare URL with no message behind it; the title comes from the cloud_url_name string,
     * and extension and MIME type come from the URL alone since no content type is known.
     */
    public static void downloadAndOpen(Object host, String url, int requestCode) {

        Context context;
        if (host instanceof BaseFragment) {
            context = ((BaseFragment) host).getContext();
        } else {
            context = ((AppCompatActivity) host).getApplicationContext();
        }

        String extension = DocumentHelper.resolveExtension(null, url);
        String mimeType = DocumentHelper.getMimeType(extension);
        String fileTitle = context.getString(R.string.cloud_url_name);

        String localPath = null;
        try {
            // The temp file is created only to reserve a unique path and is then deleted, so
            // downloadFile finds nothing there and always downloads.
            localPath = StorageUtils.createTempFile(context.getApplicationContext(), "." + extension).getPath();
            FileUtil.deleteFile(new File(localPath));
        } catch (IOException e) {
            e.printStackTrace();
        }

        new FileOpenTask(host, context, requestCode, mimeType, extension, fileTitle, url, localPath).execute();
    }

    /**
     * Stores attachmentUrl on the article and saves the message before opening, so the stored
     * message carries the URL; content of any other type is ignored with no feedback.
     */
    public static void openAttachment(Object host, int accountId, ChatMessage message, String attachmentUrl, ConversationDatabase messageStore, int requestCode) {

        // content type 7 is an ArticleMessage
        if (message.getContent().getType() == 7) {

            Context context;
            if (host instanceof BaseFragment) {
                context = ((BaseFragment) host).getContext();
            } else {
                context = ((AppCompatActivity) host).getApplicationContext();
            }

            ArticleMessage articleMessage = (ArticleMessage) message.getContent();
            articleMessage.setAttachmentUrl(attachmentUrl);

            messageStore.updateMessage(new ChatKey(message.getLocalId(), message.isPinned()), message);

            String extension = DocumentHelper.resolveExtension(null, attachmentUrl);
            String mimeType = DocumentHelper.getMimeType(extension);
            String fileTitle = context.getString(R.string.cloud_url_name);

            String path = FilePaths.getBlastAttachmentPath(context.getApplicationContext(), accountId, message, extension);
            new FileOpenTask(host, context, requestCode, mimeType, extension, fileTitle, attachmentUrl, path).execute();
        }
    }

    /**
     * itemIndex must be a valid position in the article's attachment list. The attachment's own
     * content type is passed on as the MIME type, so the viewer is chosen from it rather than from
     * the extension.
     */
    public static void openBlastItem(Object host, int accountId, ChatMessage message, int itemIndex, int requestCode) {

        if (message.getContent().getType() == 7) {

            ArticleMessage articleMessage = (ArticleMessage) message.getContent();
            // only version 2 articles carry an attachment list
            if (articleMessage.getVersion() != 2) {
                return;
            }

            Context context;
            if (host instanceof BaseFragment) {
                context = ((BaseFragment) host).getContext();
            } else {
                context = ((AppCompatActivity) host).getApplicationContext();
            }

            ArticleMessage.Attachment attachment = articleMessage.getAttachments().get(itemIndex);

            String contentType = attachment.getContentType();
            String extension = DocumentHelper.resolveExtension(contentType, attachment.getUrl());
            String fileTitle = attachment.getName();

            String path = FilePaths.getBlastV2AttachmentPath(context.getApplicationContext(), accountId, message, extension, itemIndex);
            new FileOpenTask(host, context, requestCode, contentType, extension, fileTitle, attachment.getUrl(), path).execute();
        }
    }

    /**
     * An itemIndex of -1, which indexOfFile returns for no match, makes this a no-op.
     */
    public static void openFileItem(Object host, int accountId, ChatMessage message, int itemIndex, int requestCode) {

        // content type 3 is a PushFileMetaData
        if (message.getContent().getType() == 3 && itemIndex != -1) {

            Context context;
            if (host instanceof BaseFragment) {
                context = ((BaseFragment) host).getContext();
            } else {
                context = ((AppCompatActivity) host).getApplicationContext();
            }

            PushFileMetaData file = (PushFileMetaData) message.getContent();
            PushFileMetaData.FileInfo fileInfo = file.getFiles().get(itemIndex);

            String fileTitle = fileInfo.getName();
            String contentType = fileInfo.getContentType();
            String extension = DocumentHelper.resolveExtension(contentType, fileInfo.getFileUrl());

            String attachmentUrl = fileInfo.getFileUrl();

            // Images, videos and contact cards use the item 0 path whatever itemIndex is; other
            // files use itemIndex. Example: "video/mp4" at index 2 goes through getVideoPath with
            // 0, while "application/pdf" at index 2 goes through getFilePath with 2.
            String cacheKey;
            if (contentType.startsWith("image")) {
                cacheKey = FilePaths.getImagePath(context.getApplicationContext(), accountId, message, 0);
            } else if (contentType.startsWith("video")) {
                cacheKey = FilePaths.getVideoPath(context.getApplicationContext(), accountId, message, 0);
            } else if (contentType.startsWith("text/vcard")) {
                cacheKey = FilePaths.getContactCardPath(context.getApplicationContext(), accountId, message, 0);
            } else {
                cacheKey = FilePaths.getFilePath(context.getApplicationContext(), accountId, message, extension, itemIndex);
            }

            new FileOpenTask(host, context, requestCode, contentType, extension, fileTitle, attachmentUrl, cacheKey).execute();
        }
    }

    /**
     * Enqueues a background download of one file item into its cache path instead of opening it.
     * Here the video path uses itemIndex, and images and contact cards fall through to
     * getFilePath; other files get the same getFilePath path that openFileItem uses.
     */
    public static void shareFileMessage(Context context, int accountId, ChatMessage message, int itemIndex) {

        if (message.getContent().getType() != 3) {
            return;
        }

        PushFileMetaData file = (PushFileMetaData) message.getContent();
        PushFileMetaData.FileInfo fileInfo = file.getFiles().get(itemIndex);
        String attachmentUrl = fileInfo.getFileUrl();

        String extension = DocumentHelper.resolveExtension(fileInfo.getContentType(), attachmentUrl);

        String filePath;
        if (fileInfo.getContentType().startsWith("video")) {
            filePath = FilePaths.getVideoPath(context.getApplicationContext(), accountId, message, itemIndex);
        } else {
            filePath = FilePaths.getFilePath(context.getApplicationContext(), accountId, message, extension, itemIndex);
        }

        JSONObject taskContext = new JSONObject();
        try {
            taskContext.put("type", AttachmentTypes.fileType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileDownloadManager.enqueueDownload(attachmentUrl, attachmentUrl, filePath, message, taskContext);
    }

    /**
     * Same flow for an article attachment, cached under getBlastV2AttachmentPath with the same
     * arguments openBlastItem computes, so a shared download and a later open point at one file.
     * The article version is not checked here.
     */
    public static void shareBlastAttachmentMessage(Context context, int accountId, ChatMessage message, int itemIndex) {

        if (message.getContent().getType() != 7) {
            return;
        }

        ArticleMessage blastMessage = (ArticleMessage) message.getContent();
        ArticleMessage.Attachment attachment = blastMessage.getAttachments().get(itemIndex);
        String attachmentUrl = attachment.getUrl();

        String extension = DocumentHelper.resolveExtension(attachment.getContentType(), attachmentUrl);
        String filePath = FilePaths.getBlastV2AttachmentPath(context.getApplicationContext(), accountId, message, extension, itemIndex);

        JSONObject taskContext = new JSONObject();
        try {
            taskContext.put("type", AttachmentTypes.blastAttachmentType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FileDownloadManager.enqueueDownload(attachmentUrl, attachmentUrl, filePath, message, taskContext);
    }

    /**
     * Only cancels the FileDownloadManager task with this id.
     */
    public static void sendMessage(String taskId) {
        FileDownloadManager.cancelTask(taskId);
    }

    /**
     * Returns the position of the first entry whose file URL equals fileUrl, or -1. index is
     * incremented in step with i, so it is just the loop position. A null fileUrl matches nothing,
     * because equals is called on each entry's URL.
     */
    public static int indexOfFile(String fileUrl, ArrayList<PushFileMetaData.FileInfo> files) {

        int index = 0;
        for (int i = 0; i < files.size(); ++i) {

            PushFileMetaData.FileInfo file = files.get(i);
            if (file.getFileUrl().equals(fileUrl)) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    /**
     * Same search over article attachments, returning the first matching position or -1.
     */
    public static int indexOfBlastAttachment(String attachmentUrl, ArrayList<ArticleMessage.Attachment> attachments) {

        for (int i = 0; i < attachments.size(); ++i) {
            ArticleMessage.Attachment attachment = attachments.get(i);
            if (attachment.getUrl().equals(attachmentUrl)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Checks the download task's marker file for the cache key, not the downloaded file itself.
     */
    public static boolean fileExists(String cacheKey) {
        File output = FileDownloadTask.getMarkerFile(cacheKey);
        return output.exists();
    }
}
