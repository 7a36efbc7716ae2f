/*
 * Shows a bottom sheet listing a chat message's attachments, with the sender's avatar, name and
 * send time when the sender is found among the conversation's contacts. setupDialog builds
 * everything from the fields set by the five-argument constructor. It marks each attachment
 * Completed when its type needs no file or its file already exists on disk, and Normal otherwise.
 * Tapping a row passes the message and that attachment to the listener and closes the sheet; the
 * close button and dragging the sheet down to hidden also close it.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AttachmentPickerDialog extends BottomSheetDialogFragment {
    private TextView titleText;
    private LinearLayout contactLayout;
    private CircularImageView avatarView;
    private TextView contactName;
    private TextView timeText;
    private ImageView closeButton;
    private RecyclerView attachmentList;

    private Handler handler;
    /**
     * Dismissing on STATE_HIDDEN means that dragging the sheet all the way down closes the
     * fragment itself.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset) {
        }
    };

    /**
     * Used both to look up the sender in the contact map and to build each attachment's local file
     * path.
     */
    private int conversationId;

    private ChatMessage message;

    private String title;

    /**
     * The order of this list matters, because each attachment's index is part of its file path.
     */
    private ArrayList<ArticleMessage.Attachment> attachments;

    private AttachmentAdapter adapter;

    private ContactManager contacts;

    private AttachmentSelectListener listener;

    public void setListener(AttachmentSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The system recreates a restored dialog through this constructor; the fields stay null, and
     * setupDialog closes the dialog.
     */
    public AttachmentPickerDialog() {
        super();
    }

    public AttachmentPickerDialog(int convId,
                                  ChatMessage msg,
                                  String title,
                                  ArrayList<ArticleMessage.Attachment> attRefs,
                                  ContactManager cm) {
        super();

        this.conversationId = convId;
        this.message = msg;
        this.title = title;
        this.attachments = attRefs;
        this.contacts = cm;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // Recreated by the system (the screen turned, or the app's process ended), the dialog has
        // no message to list, and it closes.
        if (message == null) {
            dismiss();
            return;
        }

        handler = new Handler();

        View view = View.inflate(getContext(), R.layout.bottom_sheet_attachment_picker, null);
        dialog.setContentView(view);

        titleText = view.findViewById(R.id.title_text);
        contactLayout = view.findViewById(R.id.contact_layout);
        avatarView = view.findViewById(R.id.avatar_view);
        contactName = view.findViewById(R.id.name_text);
        timeText = view.findViewById(R.id.time_text);

        titleText.setText(title);

        // One 24 dp size, in pixels, serves both the loaded image and the letter avatar.
        int avatarSize = (int) ViewUtils.dpToPixels(getContext(), 24);
        Drawable defaultDrawable = ViewUtils.getDefaultGroupDrawable(getContext().getResources());

        // getContactMap must return a non-null map for this conversation. A sender missing from
        // that map hides the whole contact row, time included.
        Contact contact = contacts.getContactMap(conversationId).get(message.getSenderId());

        if (contact!=null) {
            // With an avatar URL, the image loads with the default group drawable as placeholder
            // and is resized and center-cropped to a square. Without one, a letter avatar is drawn
            // from the contact's getTbId and display name.
            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                ServiceLocator.getImageLoader(getContext())
                        .load(contact.getAvatarUrl())
                        .placeholder(defaultDrawable)
                        .resize(avatarSize, avatarSize)
                        .centerCrop()
                        .into(avatarView);
            } else {
                LetterAvatarDrawable avatarDrawable = new LetterAvatarDrawable(getContext(), avatarSize, contact.getTbId(), false, contact.getDisplayName());
                avatarView.setImageDrawable(avatarDrawable);
            }
            contactName.setText(contact.getDisplayName());
            contactLayout.setVisibility(View.VISIBLE);

            // hh:mm aa is a 12-hour clock with an AM/PM marker in the device locale; for example,
            // 14:05 shows as 02:05 PM in an English locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
            String timeString = dateFormat.format(message.getTimestamp());
            timeText.setText(timeString);
        } else {
            contactLayout.setVisibility(View.GONE);
        }

        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Items are rebuilt on each setup, so each state reflects the disk at that moment.
        ArrayList<AttachmentItem> list = new ArrayList<>();

        // i goes into the path builder, so each row checks the file slot for its own position in
        // the list.
        for (int i=0; i<attachments.size(); i++) {
            ArticleMessage.Attachment att = attachments.get(i);

            AttachmentItem item = new AttachmentItem(att);

            // These three content types count as done without any file, which matches the adapter
            // hiding their size.
            if (att.getContentType().equals("application/tw-url") ||
                    att.getContentType().equals("application/tw-form") ||
                    att.getContentType().equals("application/tw-article")
            ) {
                item.setState(AttachmentItem.DownloadState.Completed);
            } else {
                // The extension comes from the content type and URL. The path also takes the
                // application context, the conversation id, the message and the index.
                String extension = DocumentHelper.resolveExtension(att.getContentType(), att.getUrl());

                String filePath = FilePaths.getBlastV2AttachmentPath(getContext().getApplicationContext(), conversationId, message, extension, i);

                // Only existence is checked, so any file at the path counts as Completed.
                if (!new File(filePath).exists()) {
                    item.setState(AttachmentItem.DownloadState.Normal);
                } else {
                    item.setState(AttachmentItem.DownloadState.Completed);
                }
            }

            list.add(item);
        }

        adapter = new AttachmentAdapter(getContext(), list);
        // The listener is set before setAdapter, so the holders created on layout receive it.
        adapter.setItemClickListener(new AttachmentAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // getItem throws if the position falls outside the list.
                AttachmentItem item = adapter.getItem(position);

                if (listener!=null) {
                    listener.onAttachmentSelected(message, item.getAttachment());
                }

                // The sheet closes after a tap even when no listener is set.
                dismiss();
            }
        });

        attachmentList = view.findViewById(R.id.attachments_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        attachmentList.setLayoutManager(layoutManager);
        attachmentList.setAdapter(adapter);
        // Change animations are turned off so that a row whose content is re-bound redraws in
        // place without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = attachmentList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        attachmentList.setItemAnimator(itemAnimator);

        // After setContentView, the view's parent is the sheet container inside the dialog's
        // CoordinatorLayout, so its layout params carry the BottomSheetBehavior.
        // addBottomSheetCallback keeps any callbacks already registered.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).addBottomSheetCallback(sheetCallback);
        }
    }

    /**
     * Called with the dialog's message and the attachment of the tapped row.
     */
    public interface AttachmentSelectListener {
        void onAttachmentSelected(ChatMessage message, ArticleMessage.Attachment attachment);
    }
}
