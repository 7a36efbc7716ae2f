/*
 * Renders one chat row for a form-style article. The row can hold a cover image, a subject, a
 * Markdown body that collapses after five lines, option buttons and attachments. The constructor
 * fixes the content width and cover size once, from the screen width. It also wires each control
 * to report a named event, with any extras in a Bundle, through the shared ChatListener at the
 * current adapter position. bind lays out the bubble for outgoing or incoming rows. It then shows
 * the cover from a saved preview file, or downloads it and hands it to imageLoadListener, which
 * saves the bitmap and reloads it from that file. setExpanded changes only what is on screen; the
 * MediaItem flag decides the expand state on the next bind.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.list.bot.FormOptionsView;

import java.io.File;
import java.util.ArrayList;

import unnamed.ServiceLocator;
import unnamed.MediaItem;
import unnamed.ArticleMessage;
import unnamed.ChatAdapter;
import unnamed.FilePaths;
import unnamed.FileEncryptor;
import unnamed.CornerTransform;
import unnamed.ImageConstants;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import unnamed.HtmlImageGetter;
import unnamed.ListTagHandler;
import unnamed.MarkdownTextUtils;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.EncryptedFileUriHandler;
import unnamed.ViewUtils;

public class FormMessageViewHolder extends ChatMessageViewHolder {
    /**
     * Event names passed to ChatListener.onFormEvent. EXTRA_BUTTON and EXTRA_ATTACHMENT are the
     * Bundle keys that carry the JSON of the chosen buttons or attachment.
     */
    public static final String COVER_CLICK_EVENT = "EVENT_COVER_CLICK";
    public static final String EXPAND_CLICK_EVENT = "EVENT_EXPAND_BUTTON_CLICK";
    public static final String ATTACHMENT_CLICK_EVENT = "EVENT_ATTACHMENT_CLICK";
    public static final String ATTACHMENT_MORE_CLICK_EVENT = "EVENT_ATTACHMENT_MORE_CLICK";
    public static final String OPTIONS_CLICK_EVENT = "EVENT_OPTIONS_CLICK";
    public static final String EXTRA_BUTTON = "EXTRA_BUTTON";
    public static final String EXTRA_ATTACHMENT = "EXTRA_ATTACHMENT";

    /**
     * Upper bound on the content width; the constructor converts it to pixels before comparing.
     */
    private static final int MAX_WIDTH_DP = 480;

    /**
     * Width in pixels shared by the cover and the body, fixed for the life of the holder.
     * contentHeight is half of it, so the cover is a 2:1 box, and coverRadius rounds only the
     * cover's top corners.
     */
    private int contentWidth;
    private int contentHeight;
    private int coverRadius;

    private View fadeView;
    private FrameLayout contentFrame;
    private View coverFrame;
    private ImageView coverImage;
    private TextView titleText;
    private TextView bodyText;
    private LinearLayout expandButton;
    private ImageView expandIcon;
    private TextView expandLabel;
    private FormAttachmentsView attachmentsView;
    private FormOptionsView optionsView2;

    /**
     * Held in a field because Picasso keeps Targets only weakly, and because bind cancels by this
     * same instance before starting a new load.
     */
    private Target imageLoadListener = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The holder may have been rebound to another kind of row while the download ran.
            // Without a ChatMessage tag there is no path to save to, so the result is dropped.
            if (itemView.getTag() == null || !(itemView.getTag() instanceof ChatMessage)) {
                return;
            }
            ChatMessage message = (ChatMessage) itemView.getTag();
            // The path comes from the message tagged on the row now, so the saved file belongs to
            // whatever message the row currently shows.
            String previewPath = FilePaths.getBlastV2PreviewPath(context,
                    adapter.getConnectionProfile().getTbId(), message);
            // The downloaded bitmap is written at quality 100 and then reloaded from the file,
            // scaled to the cover box with rounded top corners. The next bind for this message
            // finds the file and skips the network. If the save fails, the cover keeps its
            // placeholder.
            if (FileEncryptor.saveBitmap(bitmap, previewPath, ImageConstants.COMPRESS_FORMAT, 100, true)) {
                Uri imageUri = EncryptedFileUriHandler.buildUri(previewPath);
                ServiceLocator.getImageLoader(context)
                        .load(imageUri)
                        .transform(new CornerTransform(coverRadius, coverRadius, 0, 0))
                        .resize(contentWidth, contentHeight)
                        .centerInside()
                        .into(coverImage);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public FormMessageViewHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);

        // Both values below are in pixels after dpToPixels, even though the names end in Dp.
        int screenWidthDp = (int) ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp);
        int maxWidthDp = (int) ViewUtils.dpToPixels(context, MAX_WIDTH_DP);
        // Example at density 2: a 360dp screen is 720px, under the 960px cap, so the width is 720
        // minus the bot margin, the avatar size and both left paddings. A 600dp screen is 1200px,
        // so the width is capped at 960 and the cover height at 480.
        if (screenWidthDp <= maxWidthDp) {
            this.contentWidth = screenWidthDp - context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_margin_bot)
                    - context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size)
                    - context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_padding_left_with_avatar)
                    - context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_margin_left);
        } else {
            this.contentWidth = maxWidthDp;
        }
        this.contentHeight = contentWidth / 2;
        this.coverRadius = context.getResources().getDimensionPixelSize(R.dimen.corner_radius);

        coverImage = (ImageView) itemView.findViewById(R.id.cover_image);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is dropped if there is no listener or if the row has NO_POSITION, which
                // happens while it is being removed or rebound. The other handlers here use the
                // same guard.
                if (FormMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    FormMessageViewHolder.this.listener.onFormEvent(v, getAdapterPosition(), COVER_CLICK_EVENT, null);
                }
            }
        });
        coverFrame = itemView.findViewById(R.id.cover_frame);
        titleText = (TextView) itemView.findViewById(R.id.title_text);
        contentFrame = (FrameLayout) itemView.findViewById(R.id.content_frame);
        bodyText = (TextView) itemView.findViewById(R.id.body_text);
        fadeView = itemView.findViewById(R.id.fade_view);

        expandButton = (LinearLayout) itemView.findViewById(R.id.expand_button);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tagging the button with this holder lets a listener that receives only the view
                // reach the holder, and through it setExpanded.
                v.setTag(FormMessageViewHolder.this);
                if (FormMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    FormMessageViewHolder.this.listener.onFormEvent(v, getAdapterPosition(), EXPAND_CLICK_EVENT, null);
                }
            }
        });
        expandLabel = (TextView) itemView.findViewById(R.id.expand_label);
        expandIcon = (ImageView) itemView.findViewById(R.id.expand_icon);

        attachmentsView = (FormAttachmentsView) itemView.findViewById(R.id.form_attachments);
        attachmentsView.setOnViewListener(new FormAttachmentsView.OnAttachmentListener() {
            @Override
            public void onAttachmentClicked(ArticleMessage.Attachment attachment) {
                if (FormMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Bundle bundle = new Bundle();
                    // The selection is serialised to JSON by the data store, so it travels in the
                    // Bundle as a string. The view argument is null for these events.
                    bundle.putString(EXTRA_ATTACHMENT, ServiceLocator.getDataStore().toJson(attachment));
                    FormMessageViewHolder.this.listener.onFormEvent(null, getAdapterPosition(), ATTACHMENT_CLICK_EVENT, bundle);
                }
            }

            @Override
            public void onMoreClicked() {
                if (FormMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    FormMessageViewHolder.this.listener.onFormEvent(null, getAdapterPosition(), ATTACHMENT_MORE_CLICK_EVENT, null);
                }
            }
        });

        optionsView2 = (FormOptionsView) itemView.findViewById(R.id.form_options);
        optionsView2.setOnViewListener(new FormOptionsView.OnSelectedListener() {
            @Override
            public void onSelected(ArrayList<ArticleMessage.Button2> buttons) {
                if (FormMessageViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_BUTTON, ServiceLocator.getDataStore().toJson(buttons));
                    FormMessageViewHolder.this.listener.onFormEvent(null, getAdapterPosition(), OPTIONS_CLICK_EVENT, bundle);
                }
            }
        });
    }

    @Override
    public void bind(MessageRowData item, ChatAdapter adapter) {
        super.bind(item, adapter);

        // The content is cast to ArticleMessage and the view state to MediaItem. A row of any
        // other type bound here throws ClassCastException.
        ChatMessage message = item.getMessage();
        ArticleMessage content = (ArticleMessage) message.getContent();
        MediaItem state = (MediaItem) item.getViewState();

        // Outgoing rows: the outer container is pinned left with right gravity, and the bubble,
        // exactly contentWidth wide, is pinned to the right edge. The -8dp top margin pulls the
        // row up under the day separator.
        if (message instanceof OutgoingMessage) {
            RelativeLayout.LayoutParams params;

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.separator_day);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.topMargin = (int) -ViewUtils.dpToPixels(context, 8);
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_padding_left_no_avatar);
            contentContainer.setLayoutParams(params);
            contentContainer.setGravity(Gravity.RIGHT);

            params = new RelativeLayout.LayoutParams(contentWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.topMargin = (int) ViewUtils.dpToPixels(context, 2);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_margin_left);
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_padding_left_no_avatar);
            bubbleContainer.setLayoutParams(params);
        } else {
            // Incoming rows mirror that layout, placing the bubble right of the avatar. This
            // branch also sizes and places the avatar, which the outgoing branch leaves untouched.
            RelativeLayout.LayoutParams params;

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.separator_day);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.topMargin = (int) -ViewUtils.dpToPixels(context, 8);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_padding_left_no_avatar);
            contentContainer.setLayoutParams(params);
            contentContainer.setGravity(Gravity.LEFT);

            params = new RelativeLayout.LayoutParams(contentWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.topMargin = (int) ViewUtils.dpToPixels(context, 2);
            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_margin_left_with_avatar);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_padding_left_no_avatar);
            bubbleContainer.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size),
                    context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = (int) ViewUtils.dpToPixels(context, 2);

            params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_margin_bot);
            params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_margin_left);
            avatarView.setLayoutParams(params);
        }

        // Two pending loads for this recycled holder are cancelled first: the download target and
        // any direct load into coverImage. Otherwise a late result from a previous row could
        // overwrite this one.
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(imageLoadListener);
        ServiceLocator.getImageLoader(context.getApplicationContext()).cancelRequest(coverImage);
        if (!TextUtils.isEmpty(content.getPreviewUrl())) {
            LinearLayout.LayoutParams coverParams = (LinearLayout.LayoutParams) coverImage.getLayoutParams();
            coverParams.width = contentWidth;
            coverParams.height = contentHeight;
            // The placeholder already has the final cover size, so the row takes its full height
            // before the image arrives.
            coverImage.setImageDrawable(createCoverPlaceholder(coverParams.width, coverParams.height));
            coverImage.setVisibility(View.VISIBLE);
            coverFrame.setVisibility(View.VISIBLE);

            String previewPath = FilePaths.getBlastV2PreviewPath(context,
                    adapter.getConnectionProfile().getTbId(), message);
            // A preview file already saved for this message is shown directly. Otherwise the image
            // is downloaded at up to 1600x1600, bypassing Picasso's memory cache, and handed to
            // imageLoadListener to be saved and then displayed.
            if (new File(previewPath).exists()) {
                Uri imageUri = EncryptedFileUriHandler.buildUri(previewPath);
                ServiceLocator.getImageLoader(context)
                        .load(imageUri)
                        .transform(new CornerTransform(coverRadius, coverRadius, 0, 0))
                        .resize(contentWidth, contentHeight)
                        .centerInside()
                        .into(coverImage);
            } else {
                ServiceLocator.getImageLoader(context)
                        .load(content.getPreviewUrl())
                        .resize(1600, 1600)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .centerInside()
                        .into(imageLoadListener);
            }
        } else {
            // With no preview URL, both the image and its frame are GONE, so the cover takes no
            // space at all.
            coverImage.setVisibility(View.GONE);
            coverFrame.setVisibility(View.GONE);
        }

        titleText.setText(content.getSubject());
        // The text is inset 10dp on each side, matching contentFrame's horizontal padding. Inline
        // images and the line count therefore use the width the text really gets.
        int textWidth = (int) (contentWidth - ViewUtils.dpToPixels(context, 10) * 2);
        String renderedBody = MarkdownTextUtils.renderMarkdown(adapter.getMarkdown(), content.getResolvedExcerpts());
        Spanned body = Html.fromHtml(renderedBody, new HtmlImageGetter(context, bodyText, textWidth), new ListTagHandler());
        // Whitespace left around the converted HTML is trimmed. The end index falls back to 0 when
        // the body is empty.
        CharSequence trimmedBody = MarkdownTextUtils.trimWhitespace(body, 0, body.length() > 0 ? body.length() - 1 : 0);
        bodyText.setText(trimmedBody);
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());

        // Lines are counted from the rendered HTML at textWidth. More than five lines shows the
        // expand control.
        int bodyLineCount = MarkdownTextUtils.countLines(bodyText, textWidth, renderedBody);
        if (bodyLineCount > 5) {
            expandButton.setVisibility(View.VISIBLE);
            // The MediaItem's isSelectable flag stores whether this row is expanded. The 1000-line
            // limit serves as no practical limit; the collapsed form shows five lines under the
            // fade overlay.
            if (state.isSelectable()) {
                expandIcon.setSelected(true);
                expandLabel.setText(R.string.button_collapse);
                bodyText.setMaxLines(1000);
                fadeView.setVisibility(View.GONE);
            } else {
                expandIcon.setSelected(false);
                expandLabel.setText(R.string.button_expand);
                bodyText.setMaxLines(5);
                fadeView.setVisibility(View.VISIBLE);
            }
        } else {
            // A body of five lines or fewer is always shown in full, with no control or fade,
            // whatever the stored flag says.
            expandButton.setVisibility(View.GONE);
            bodyText.setMaxLines(1000);
            fadeView.setVisibility(View.GONE);
        }

        // An empty or missing list clears the old child views, since a recycled holder may still
        // hold another message's buttons. Attachments below follow the same rule.
        if (content.getButtons() != null && content.getButtons().size() > 0) {
            optionsView2.setOptions(state, content.getButtons());
            optionsView2.setVisibility(View.VISIBLE);
        } else {
            optionsView2.removeAllViews();
            optionsView2.setVisibility(View.GONE);
        }

        if (content.getAttachments() != null && content.getAttachments().size() > 0) {
            attachmentsView.setAttachments(content.getAttachments());
            attachmentsView.setVisibility(View.VISIBLE);
        } else {
            attachmentsView.removeAllViews();
            attachmentsView.setVisibility(View.GONE);
        }

        // The bottom padding is 3dp when the expand button shows and 15dp when it is hidden. This
        // must run after the visibility decision above.
        if (expandButton.getVisibility() == View.VISIBLE) {
            int lPadding = (int) ViewUtils.dpToPixels(context, 10);
            int tPadding = (int) ViewUtils.dpToPixels(context, 5);
            int bPadding = (int) ViewUtils.dpToPixels(context, 3);
            contentFrame.setPadding(lPadding, tPadding, lPadding, bPadding);
        } else {
            int lPadding = (int) ViewUtils.dpToPixels(context, 10);
            int tPadding = (int) ViewUtils.dpToPixels(context, 5);
            int bPadding = (int) ViewUtils.dpToPixels(context, 15);
            contentFrame.setPadding(lPadding, tPadding, lPadding, bPadding);
        }
    }

    /**
     * Changes the visible state only. The caller must also update the item's MediaItem, or
     * the next bind will restore the old state.
     */
    public void setExpanded(boolean expanded) {
        // Applies the same settings as the expanded and collapsed branches of bind.
        expandIcon.setSelected(expanded);
        if (expanded) {
            expandLabel.setText(R.string.button_collapse);
            bodyText.setMaxLines(1000);
            fadeView.setVisibility(View.GONE);
        } else {
            expandLabel.setText(R.string.button_expand);
            bodyText.setMaxLines(5);
            fadeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A plain rectangle filled with a fixed colour, used as the cover placeholder. setSize gives
     * it an intrinsic size, so the ImageView can measure it before the real image loads.
     */
    private GradientDrawable createCoverPlaceholder(int width, int height) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(Color.parseColor("#ECEFF1"));
        gradientDrawable.setSize(width, height);
        return gradientDrawable;
    }
}
