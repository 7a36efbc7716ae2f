/*
 * Handles taps on attachment message bubbles in the chat list: dispatchEvent maps an event name to
 * one of three handlers, and each reads the row at the given position from the fragment's message
 * adapter. Bubble and download taps act on the first attached file according to the row's transfer
 * state. The more button opens a dialog whose save action copies a stored video out on a
 * background task and reports the outcome with a snackbar.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.multimedia.SingleFileScanner;

import java.io.File;

/**
 * Routes chat bubble events for attachment messages; each handler assumes the row at the position
 * is a MessageRowData whose view state is an AttachmentState.
 */
public class FileBubbleEventHandler extends ChatEventHandler {
    public FileBubbleEventHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    @Override
    public void dispatchEvent(View view, int position, String event, Bundle arguments) {
        // Event names without a case are ignored.
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                handleBubbleClick(view, position, event, arguments);
                break;
            case "EVENT_DOWNLOAD_BUTTON_CLICK":
                handleDownloadClick(view, position, event, arguments);
                break;
            case "EVENT_MORE_BUTTON_CLICK":
                handleMoreClick(view, position, event, arguments);
                break;
        }
    }

    private void handleBubbleClick(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        final ChatMessage message = rowData.getMessage();
        // When tryResend handles the message, the file is neither shared, opened nor passed on.
        if (tryResend(message)) {
            return;
        }

        AttachmentState transferState = (AttachmentState) rowData.getViewState();
        PushFileMetaData payload = (PushFileMetaData) message.getContent();

        // Only the first file is used; a null or empty file list makes the tap do nothing.
        if (payload.getFiles() != null && payload.getFiles().size() > 0) {
            PushFileMetaData.FileInfo attachment = payload.getFiles().get(0);
            // Normal shares file 0, Downloading passes the file URL to
            // AttachmentActions.sendMessage, and Completed opens file 0; a state without a case
            // does nothing.
            switch (transferState.getState()) {
                case Normal:
                    AttachmentActions.shareFileMessage(chatFragment.getContext(),
                            chatFragment.getAccount().getTbId(), message, 0);
                    break;
                case Downloading:
                    AttachmentActions.sendMessage(attachment.getFileUrl());
                    break;
                case Completed:
                    AttachmentActions.openFileItem(chatFragment,
                            chatFragment.getAccount().getTbId(), message, 0, 11);
                    break;
            }
        }
    }

    /**
     * Unlike a bubble tap, this skips tryResend and acts only in the Normal state, where it shares
     * file 0 just as the bubble tap does.
     */
    private void handleDownloadClick(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        AttachmentState transferState = (AttachmentState) rowData.getViewState();
        final ChatMessage message = rowData.getMessage();
        PushFileMetaData payload = (PushFileMetaData) message.getContent();

        if (payload.getFiles() != null && payload.getFiles().size() > 0) {
            if (transferState.getState() == AttachmentState.DownloadState.Normal) {
                AttachmentActions.shareFileMessage(chatFragment.getContext(),
                        chatFragment.getAccount().getTbId(), message, 0);
            }
        }
    }

    /**
     * The video is resolved through file index 0 of the message; the dialog is shown on the
     * activity's support fragment manager under the tag VideoMenu.
     */
    private void handleMoreClick(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        final ChatMessage message = rowData.getMessage();

        SaveToGalleryDialog dialog = new SaveToGalleryDialog(chatFragment.getContext());
        dialog.setListener(new SaveToGalleryDialog.SaveListener() {
            @Override
            public void onSaveToGallery() {
                // onPreExecute and onPostExecute run on the main thread around the file work in
                // doInBackground; each casts getActivity() to BaseActivity, so the host activity
                // must be one.
                new AsyncTask<Void, Void, File>() {
                    @Override
                    protected void onPreExecute() {
                        ((BaseActivity) getActivity()).showProgressMessage(chatFragment.getString(R.string.msg_preparing_file) + "…");
                    }

                    @Override
                    protected File doInBackground(Void... params) {
                        String videoPath = FilePaths.getVideoPath(getActivity().getApplicationContext(),
                                chatFragment.getAccount().getTbId(), message, 0);
                        File videoFile = new File(videoPath);
                        // A missing stored file yields null, which onVideoExported reports with
                        // the file-does-not-exist snackbar.
                        if (!videoFile.exists()) return null;

                        // The millisecond timestamp in the name keeps repeated saves from
                        // overwriting each other, unless two land in the same millisecond.
                        String videoFilename = StorageUtils.getTeamworkDir(getActivity().getApplicationContext()) + File.separator +
                                "VID_" + System.currentTimeMillis() + ".mp4";
                        File publicFile = new File(videoFilename);

                        // The stored file and the new path are passed to
                        // FileEncryptor.decryptFile, and the new file is returned whether or not
                        // that call produced it; onVideoExported checks that it exists.
                        FileEncryptor.decryptFile(videoFile, publicFile);
                        return publicFile;
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        onVideoExported(file);
                    }

                    protected void onVideoExported(File file) {
                        ((BaseActivity) getActivity()).hideProgress();
                        // Success needs both a non-null result and a file on disk; the snackbar
                        // action opens the same directory the file was written to.
                        if (file != null && file.exists()) {
                            new SingleFileScanner(getActivity(), file);
                            ((BaseActivity) getActivity()).showSnackbarWithAction(
                                    chatFragment.getString(R.string.msg_saved_to_path, file.getPath()),
                                    0,
                                    chatFragment.getString(R.string.cmd_goto_gallery),
                                    new BaseActivity.ActionCallback() {
                                        @Override
                                        public void onActionClicked() {
                                            IntentHelper.openFolder(getActivity(),
                                                    StorageUtils.getTeamworkDir(getActivity()));
                                        }
                                    },
                                    false
                            );
                        } else {
                            ((BaseActivity) getActivity()).showSnackbar(
                                    chatFragment.getString(R.string.error_file_does_not_exist),
                                    0, false
                            );
                        }
                    }
                }.execute();
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "VideoMenu");
    }
}
