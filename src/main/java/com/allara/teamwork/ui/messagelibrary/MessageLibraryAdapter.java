/*
 * Feeds a RecyclerView with a mixed list in which TextItem entries become plain section header
 * rows and every other entry is cast to BlastItem and shown as a message card. getItemViewType and
 * onBindViewHolder apply the same instanceof test, so the holder created for a position matches
 * the cast made when it is bound. A message card sizes its layout from the screen width at bind
 * time. It shows a 16:9 preview that is either loaded from an encrypted local file or downloaded
 * and saved through a Picasso Target, plus a highlighted subject, a date, a body rendered from
 * markdown or as linkified text, an expand toggle and a row of attachment cards. Taps are
 * forwarded with the adapter position to a MessageActionListener, which each holder receives when
 * it is created.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.anddown.AndDown;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.allara.teamwork.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.ArticleMessage;
import unnamed.BlastItem;
import unnamed.ChatItem;
import unnamed.EncryptedFileUriHandler;
import unnamed.FileEncryptor;
import unnamed.FilePaths;
import unnamed.HtmlImageGetter;
import unnamed.ImageConstants;
import unnamed.FileUtil;
import unnamed.ListTagHandler;
import unnamed.MarkdownTextUtils;
import unnamed.ChatMessage;
import unnamed.MimeIcons;
import unnamed.ConnectionProfile;
import unnamed.TextItem;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class MessageLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; only
     * TYPE_SECTION is tested explicitly, so any other value inflates a message row.
     */
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_MESSAGE = 0;

    private Context context;
    private LayoutInflater inflater;
    private MessageLibraryAdapter.MessageActionListener listener;

    /**
     * Held by reference, not copied: every count, type and bind call reads the caller's list
     * directly, so changes to it must be followed by a notify call on the adapter.
     */
    private ArrayList<ChatItem> items;
    private ConnectionProfile provider;
    /**
     * Starts as an empty string, which turns highlighting off; when non-empty, the code uses this
     * string as the text to highlight in message subjects and bodies.
     */
    private String chatId;
    /**
     * One AndDown instance is created per adapter and shared through getMarkdown by every message
     * holder that renders version 2 excerpts.
     */
    private AndDown markdown;

    /**
     * Must be called before the list creates its holders: onCreateViewHolder passes the current
     * listener into each MessageViewHolder, and holders built earlier keep the value they were
     * given.
     */
    public void setListener(MessageLibraryAdapter.MessageActionListener listener) {
        this.listener = listener;
    }

    public MessageLibraryAdapter(Context context, ArrayList<ChatItem> items, ConnectionProfile provider) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.provider = provider;
        this.chatId = "";

        markdown = new AndDown();
    }

    public ArrayList<ChatItem> getItems() {
        return this.items;
    }

    /**
     * Swaps the list reference only; nothing is notified here, so the caller has to refresh the
     * RecyclerView afterwards.
     */
    public void setItems(ArrayList<ChatItem> items) {
        this.items = items;
    }

    public String getChatId() {
        return chatId;
    }

    /**
     * A new value takes effect on the next bind; rows already on screen keep their old highlight
     * spans until they are rebound.
     */
    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public AndDown getMarkdown() {
        return markdown;
    }

    public ConnectionProfile getProvider() {
        return provider;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_SECTION falls through to the message layout.
        if (viewType == TYPE_SECTION) {
            View view = inflater.inflate(R.layout.row_chat_mixed_section, parent, false);
            return new MessageLibraryAdapter.SectionViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_chat_mixed_message, parent, false);
            return new MessageLibraryAdapter.MessageViewHolder(view, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem item = items.get(position);

        // Anything that is not a TextItem is cast to BlastItem, so the list may hold only these
        // two kinds; any other ChatItem subtype would throw ClassCastException here.
        if (item instanceof TextItem) {
            TextItem section = (TextItem)item;
            ((SectionViewHolder)holder).bind(section);
        } else {
            BlastItem blastItem = (BlastItem)item;
            ((MessageViewHolder)holder).bind(this, blastItem);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = items.get(position);

        if (item instanceof TextItem)
            return TYPE_SECTION;
        else
            return TYPE_MESSAGE;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ChatItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses equals through indexOf and returns -1 when the item is not in the list.
     */
    public int getItemPosition(ChatItem object) {
        return items.indexOf(object);
    }

    // ======================================================
    // View Holders
    // ======================================================

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        private TextView textView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();

            textView = (TextView)itemView.findViewById(R.id.text_view);
        }

        /**
         * Only the section text is set; header rows get no click listeners.
         */
        public void bind(TextItem section) {
            textView.setText(section.getText());
        }
    }

    /**
     * Declared as an inner class, so bind and the download callback read provider from the
     * enclosing adapter, while the highlight text and markdown renderer come through the adapter
     * passed to bind.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Collapsed bodies show five lines under a fade overlay; 1000 is the limit used when a
         * body is expanded or is short enough not to need the toggle.
         */
        private static final int MAX_PREVIEW_LINES = 5;
        private static final int MAX_EXPANDED_LINES = 1000;
        /**
         * Upper bound for one attachment card, lowered in addAttachmentView when the container is
         * narrow.
         */
        private static final int MAX_ATTACHMENT_WIDTH_DP = 200;

        private Context context;
        private MessageActionListener listener;

        // Message.
        private LinearLayout contentLayout;
        private FrameLayout pinnedBadge;
        private TextView titleView;
        private TextView dateView;
        private TextView bodyView;
        private View fadeView;
        private TextView expandButton;
        private FrameLayout captionContainer;
        private ImageView imageView;
        private LinearLayout attachmentsContainer;

        /**
         * Pixel sizes recomputed on every bind from the current screen width; imageLoadCallback
         * reuses imageWidth and imageHeight when it loads the saved file, so they reflect the most
         * recent bind.
         */
        private int imageWidth;
        private int imageHeight;
        private int textWidth;

        // The message whose preview download was last requested through imageLoadCallback.
        private ChatMessage previewRequestMessage;

        /**
         * Listeners are attached once here and read getAdapterPosition at tap time, so they report
         * the row's current position rather than the one at bind; during layout changes this can
         * be RecyclerView.NO_POSITION.
         */
        public MessageViewHolder(View itemView, MessageActionListener listener) {
            super(itemView);
            context = itemView.getContext();

            this.listener = listener;

            // Message.
            imageView = (ImageView)itemView.findViewById(R.id.image_view);
            contentLayout = (LinearLayout)itemView.findViewById(R.id.row_blast_content_layout);
            titleView = (TextView)itemView.findViewById(R.id.row_blast_title_view);
            dateView = (TextView)itemView.findViewById(R.id.text_view);
            bodyView = (TextView)itemView.findViewById(R.id.row_blast_body_view);
            fadeView = itemView.findViewById(R.id.row_blast_fade_view);
            expandButton = (TextView)itemView.findViewById(R.id.row_blast_expand_button);
            captionContainer = (FrameLayout)itemView.findViewById(R.id.row_blast_caption_container);
            attachmentsContainer = (LinearLayout)itemView.findViewById(R.id.row_blast_attachments_container);
            pinnedBadge = (FrameLayout)itemView.findViewById(R.id.pin_badge);

            // Message listeners.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null check covers a holder created before any listener was set on the
                    // adapter.
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onItemClick(v, getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onItemLongClick(v, getAdapterPosition());

                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onImageClick(v, getAdapterPosition());
                }
            });

            // A long press on the image is reported as an item long press, the same as on the rest
            // of the row.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onItemLongClick(v, getAdapterPosition());

                    return true;
                }
            });

            captionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onCaptionClick(v, getAdapterPosition());
                }
            });

            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onExpandClick(v, getAdapterPosition());
                }
            });
        }

        /**
         * Assumes the bound message's content is an ArticleMessage; the cast throws for any other
         * content type.
         */
        public void bind(MessageLibraryAdapter adapter, BlastItem item) {
            ChatMessage message = item.getMessage();
            ArticleMessage content = (ArticleMessage)message.getContent();

            // The tag records which message this holder currently shows; imageLoadCallback
            // compares it with previewRequestMessage to drop downloads that finish after the
            // holder was rebound.
            itemView.setTag(message);

            // Calculate image dimensions.
            imageWidth = (int)(ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) -
                    ViewUtils.dpToPixels(context, 10) * 2);
            // Example: if the screen width converts to 720 px and 10 dp converts to 20 px,
            // imageWidth is 720 - 40 = 680 and imageHeight is 680 * 9 / 16 = 382 after integer
            // truncation.
            imageHeight = imageWidth * 9 / 16;

            // Calculate text view width.
            textWidth = (int)(ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) -
                    context.getResources().getDimensionPixelSize(R.dimen.blast_content_padding_left_right) * 2 -
                    ViewUtils.dpToPixels(context, 5));

            // Subtract image width for photo caption if it has one.
            if (!TextUtils.isEmpty(content.getBaseUrl()))
                textWidth -= context.getResources().getDimensionPixelSize(R.dimen.blast_photo_caption_width);

            // Image.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    imageWidth, imageHeight);
            // These 10 dp side margins match the two 10 dp subtracted from imageWidth, so the
            // image plus its margins spans the screen width.
            layoutParams.topMargin = (int)ViewUtils.dpToPixels(context, 10);
            layoutParams.leftMargin = (int)ViewUtils.dpToPixels(context, 10);
            layoutParams.rightMargin = (int)ViewUtils.dpToPixels(context, 10);

            imageView.setLayoutParams(layoutParams);

            // Clears the picture left from a previously bound message, so a recycled row does not
            // show it while the new preview loads or when there is no preview.
            imageView.setImageDrawable(null);

            if (!TextUtils.isEmpty(content.getPreviewUrl())) {
                imageView.setVisibility(View.VISIBLE);

                String previewPath;

                // Version 2 articles keep their cached preview under a different path; the
                // callback repeats the same choice when saving, so the two sides must stay in
                // step.
                if (content.getVersion() == 2)
                    previewPath = FilePaths.getBlastV2PreviewPath(context, provider.getTbId(), message);
                else
                    previewPath = FilePaths.getBlastPreviewPath(context, provider.getTbId(), message);

                File photoFile = new File(previewPath);

                // Check if preview exists in filesystem.
                if (photoFile.exists()) {
                    // The local file is read through an EncryptedFileUriHandler URI rather than
                    // the plain path, matching how the callback writes it with FileEncryptor.
                    Uri photoUri = EncryptedFileUriHandler.buildUri(previewPath);

                    // Load the preview resized to the image dimensions.
                    ServiceLocator.getImageLoader(context).load(photoUri)
                            .resize(imageWidth, imageHeight)
                            .centerCrop()
                            .into(imageView);

                    // Use image loader to fetch preview, and save to filesystem.
                } else {
                    // Set before the request so the callback can tell whether the holder still
                    // shows this message when the bitmap arrives; a later bind overwrites it.
                    previewRequestMessage = message;
                    // The raw download only goes into the Target; the callback saves it and then
                    // loads the saved file resized and cropped, so the preview first appears after
                    // the save.
                    ServiceLocator.getImageLoader(context).load(content.getPreviewUrl()).into(imageLoadCallback);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            // Subject.
            if (!TextUtils.isEmpty(content.getSubject())) {
                SpannableStringBuilder subjectWithSpans = new SpannableStringBuilder(content.getSubject());

                // Highlight search section.
                if (!TextUtils.isEmpty(adapter.getChatId())) {
                    // The subject uses a text color for matches of the chatId string, while the
                    // body below uses a background color.
                    subjectWithSpans = ViewUtils.highlightWithColor(adapter.getChatId(),
                            subjectWithSpans,
                            ContextCompat.getColor(context, R.color.flat_blue));
                }

                titleView.setText(subjectWithSpans);

                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Date.
            Date date = message.getTimestamp();
            // Abbreviated month, two-digit day and 24-hour time, in the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
            String dateString = dateFormat.format(date);

            dateView.setText(dateString);

            String bodyText;

            // Render the markdown excerpts of a v2 blast.
            if (content.getVersion() == 2) {
                // renderMarkdown turns the excerpts into HTML, then Html.fromHtml builds spans.
                // HtmlImageGetter sizes inline images against textWidth, which is already reduced
                // by the caption width when a base URL is present, and ListTagHandler handles list
                // tags.
                bodyText = MarkdownTextUtils.renderMarkdown(adapter.getMarkdown(), content.getResolvedExcerpts());
                Spanned spanned = Html.fromHtml(bodyText, new HtmlImageGetter(context, bodyView, textWidth), new ListTagHandler());
                // The end index is length - 1 for non-empty text and 0 for empty text, so an empty
                // render never passes -1.
                CharSequence formatted = MarkdownTextUtils.trimWhitespace(
                        spanned,
                        0,
                        spanned.length() > 0 ? spanned.length() - 1 : 0);
                SpannableStringBuilder formattedWithHighlightSpans = new SpannableStringBuilder(formatted);

                // Highlight search selection.
                if (!TextUtils.isEmpty(adapter.getChatId())) {
                    formattedWithHighlightSpans = ViewUtils.highlightWithBackgroundColor(adapter.getChatId(),
                            formattedWithHighlightSpans,
                            ContextCompat.getColor(context, R.color.flat_highlight));
                }

                bodyView.setText(formattedWithHighlightSpans);
                // LinkMovementMethod makes the links produced from the HTML respond to taps inside
                // the text.
                bodyView.setMovementMethod(LinkMovementMethod.getInstance());

            // Just deal with the old blast content model.
            } else {
                // Older content is shown as plain excerpt text with web URLs linkified.
                bodyText = content.getResolvedExcerpts();

                bodyView.setText(bodyText);
                Linkify.addLinks(bodyView, Linkify.WEB_URLS);
                bodyView.setLinksClickable(false);

                // The builder is made from bodyView.getText() after Linkify ran, so the URL spans
                // carry over into the highlighted copy set below.
                SpannableStringBuilder formattedWithHighlightSpans = new SpannableStringBuilder(bodyView.getText());

                // Highlight search selection.
                if (!TextUtils.isEmpty(adapter.getChatId())) {
                    formattedWithHighlightSpans = ViewUtils.highlightWithBackgroundColor(adapter.getChatId(),
                            formattedWithHighlightSpans,
                            ContextCompat.getColor(context, R.color.flat_highlight));
                }

                bodyView.setText(formattedWithHighlightSpans);
            }

            // Check if expand button is needed.
            int lines = MarkdownTextUtils.countLines(bodyView, textWidth, bodyText);

            // Counting uses bodyText, which is the HTML string for version 2 and the plain
            // excerpts otherwise, measured at textWidth. Example: a body that measures 8 lines
            // shows the toggle, and one that measures 4 hides it.
            if (lines > MAX_PREVIEW_LINES) {
                expandButton.setVisibility(View.VISIBLE);

                // The item's checked flag decides expanded versus collapsed, so the state lives in
                // the BlastItem rather than in the recycled holder.
                if (item.getChecked()) {
                    expandButton.setText(R.string.string_show_less);
                    bodyView.setMaxLines(MAX_EXPANDED_LINES);
                    fadeView.setVisibility(View.GONE);
                } else {
                    expandButton.setText(R.string.string_show_more);
                    bodyView.setMaxLines(MAX_PREVIEW_LINES);
                    fadeView.setVisibility(View.VISIBLE);
                }
            } else {
                // All three views are reset in this branch because a recycled holder may still
                // carry the collapsed state of a longer message.
                expandButton.setVisibility(View.GONE);
                bodyView.setMaxLines(MAX_EXPANDED_LINES);
                fadeView.setVisibility(View.GONE);
            }

            // Attachments.
            attachmentsContainer.removeAllViews();

            // Earlier attachment cards were removed just above because holders are reused. Each
            // attachment then adds one card, and the last flag drops the trailing margin after the
            // final card.
            if ((content.getAttachments() != null) && (content.getAttachments().size() > 0)) {
                ArrayList<ArticleMessage.Attachment> attachments = content.getAttachments();

                for (int i = 0; i < attachments.size(); i++) {
                    ArticleMessage.Attachment attachment = attachments.get(i);

                    addAttachmentView(context, attachmentsContainer, attachment, i == (attachments.size() - 1));
                }

                attachmentsContainer.setVisibility(View.VISIBLE);
            } else {
                attachmentsContainer.setVisibility(View.GONE);
            }

            // Caption.
            if (!TextUtils.isEmpty(content.getBaseUrl())) {
                // The caption area appears exactly when a base URL exists, the same condition that
                // shrank textWidth and that zeroes the right padding below.
                captionContainer.setVisibility(View.VISIBLE);
            } else {
                captionContainer.setVisibility(View.GONE);
            }

            // Check if we need to extend the right side (if caption is not present).
            int paddingLeftRight = context.getResources().getDimensionPixelSize(R.dimen.blast_content_padding_left_right);
            int paddingRight = paddingLeftRight;

            // Right padding is zero when the caption is shown and equals the left padding
            // otherwise.
            if (!TextUtils.isEmpty(content.getBaseUrl()))
                paddingRight = 0;

            int paddingTopBottom = context.getResources().getDimensionPixelSize(R.dimen.blast_content_padding_top_bottom);
            contentLayout.setPadding(paddingLeftRight, paddingTopBottom, paddingRight, paddingTopBottom);

            // Do pin badge.
            if (item.getDownloaded())
                pinnedBadge.setVisibility(View.VISIBLE);
            else
                pinnedBadge.setVisibility(View.GONE);
        }

        /**
         * Kept as a holder field so the Target stays referenced while the download runs; a new
         * request into this same Target from a later bind supersedes the earlier one in Picasso.
         */
        private Target imageLoadCallback = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The holder may have been rebound to another message while the download ran, so
                // the path is taken from the current tag rather than captured at request time; the
                // tag check also skips loads when no message is bound or when the bound message is
                // not the one whose preview was requested.
                if (itemView.getTag() != null && itemView.getTag() == previewRequestMessage) {
                    if (itemView.getTag() instanceof ChatMessage) {
                        ChatMessage message = (ChatMessage)itemView.getTag();

                        // Save this file to filesystem.
                        String photoPath;

                        if (((ArticleMessage)message.getContent()).getVersion() == 2)
                            photoPath = FilePaths.getBlastV2PreviewPath(context, provider.getTbId(), message);
                        else
                            photoPath = FilePaths.getBlastPreviewPath(context, provider.getTbId(), message);

                        // If saving fails, nothing is displayed and the image stays empty; because
                        // no file was written, the next bind requests the download again.
                        boolean saved = FileEncryptor.saveBitmap(bitmap, photoPath, ImageConstants.COMPRESS_FORMAT, 100, true);

                        if (saved) {
                            Uri photoUri = EncryptedFileUriHandler.buildUri(photoPath);
                            ServiceLocator.getImageLoader(context).load(photoUri)
                                    .resize(imageWidth, imageHeight)
                                    .centerCrop()
                                    .into(imageView);
                        }
                    }
                }
            }

            // Failures are ignored and the image view stays empty; a later bind retries because
            // the preview file still does not exist.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
        };

        /**
         * Builds one attachment card in code: a frame with a selector background holding a
         * horizontal row made of a 36 dp MIME icon and a column with the name and the size.
         */
        private void addAttachmentView(Context context, LinearLayout container, ArticleMessage.Attachment attachment, boolean last) {
            // Container width is the screen width minus the content padding on both sides and 5 dp
            // twice.
            int containerWidth = (int)((int)ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) -
                    context.getResources().getDimensionPixelSize(R.dimen.blast_content_padding_left_right) * 2 -
                    ViewUtils.dpToPixels(context, 5) * 2);
            int attachmentWidth = MAX_ATTACHMENT_WIDTH_DP;
            attachmentWidth = (int)ViewUtils.dpToPixels(context, attachmentWidth);

            // Caps the card at 4/9 of the container. Example: with a 600 px container and 200 dp
            // converting to 400 px, 600 * 4 / 9 = 266 is smaller, so the card is 266 px wide; on a
            // wide container the 200 dp limit wins.
            if ((containerWidth * 4 / 9) < attachmentWidth) {
                attachmentWidth = containerWidth * 4 / 9;
            }

            // Outer card.
            FrameLayout cardLayout = new FrameLayout(context);
            ViewUtils.setBackgroundCompat(cardLayout, ContextCompat.getDrawable(context, R.drawable.bg_thread_conversation_download_selector));

            // Row layout.
            LinearLayout linearLayout = new LinearLayout(context);
            ViewUtils.setBackgroundCompat(linearLayout, ViewUtils.getThemeRippleDrawable(context));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);

            // Icon.
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(MimeIcons.iconFor(attachment.getContentType()));
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // Text holder.
            LinearLayout textContainer = new LinearLayout(context);
            textContainer.setOrientation(LinearLayout.VERTICAL);

            TextView titleView = new TextView(context);
            titleView.setText(attachment.getName());
            titleView.setTextSize(12);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.flat_text_color_title));
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);

            TextView sizeView = new TextView(context);
            sizeView.setText(FileUtil.formatFileSize(attachment.getSize()));
            sizeView.setTextSize(12);
            sizeView.setTextColor(ContextCompat.getColor(context, R.color.flat_text_color_secondary));
            sizeView.setSingleLine();

            textContainer.addView(titleView);
            textContainer.addView(sizeView);

            // Hide size view for URL, form and article attachments.
            if (attachment.getContentType().equals("application/tw-url") || attachment.getContentType().equals("application/tw-form") || attachment.getContentType().equals("application/tw-article"))
                sizeView.setVisibility(View.GONE);
            else
                sizeView.setVisibility(View.VISIBLE);

            // The icon is square, 36 dp on each side.
            int iconHeight = (int)ViewUtils.dpToPixels(context, 36);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconHeight, iconHeight);
            layoutParams.leftMargin = (int)ViewUtils.dpToPixels(context, 10);
            layoutParams.rightMargin = (int)ViewUtils.dpToPixels(context, 8);

            // Zero width with weight 1 lets the text column take whatever space the icon leaves,
            // so a long name is ellipsized at the end instead of widening the card.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.weight = 1;
            textParams.rightMargin = (int)ViewUtils.dpToPixels(context, 8);

            linearLayout.addView(iconView, layoutParams);
            linearLayout.addView(textContainer, textParams);

            int verticalPadding = (int)ViewUtils.dpToPixels(context, 8);
            linearLayout.setPadding(0, verticalPadding, 0, verticalPadding);

            // The listener receives only the view and the message's adapter position, so the
            // attachment is stored on the row for it to read back through v.getTag().
            linearLayout.setTag(attachment);

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onAttachmentClick(v, getAdapterPosition());
                }
            });

            linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MessageViewHolder.this.listener != null)
                        MessageViewHolder.this.listener.onAttachmentLongClick(v, getAdapterPosition());

                    // Consumes the long press, so no attachment click follows it.
                    return true;
                }
            });

            cardLayout.addView(linearLayout);

            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(attachmentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Cards are separated by a 5 dp gap; the last card gets none.
            if (!last)
                containerLayoutParams.rightMargin = (int)ViewUtils.dpToPixels(context, 5);

            container.addView(cardLayout, containerLayoutParams);
        }
    }

    /**
     * The listener for blast item actions.
     */
    public interface MessageActionListener {
        /**
         * Called when the user taps a blast.
         * @param v The blast view.
         * @param position The item position.
         */
        public void onItemClick(View v, int position);

        /**
         * Called when the user taps the expand button.
         * @param v The expand button view.
         * @param position The item position.
         */
        public void onExpandClick(View v, int position);

        /**
         * Called when the user taps an attachment.
         * @param v The attachment view.
         * @param position The item position.
         */
        public void onAttachmentClick(View v, int position);

        /**
         * Called when the user long presses an attachment.
         * @param v The attachment view.
         * @param position The item position.
         */
        public void onAttachmentLongClick(View v, int position);

        /**
         * Called when the user taps an image.
         * @param v The image view.
         * @param position The item position.
         */
        public void onImageClick(View v, int position);

        /**
         * Called when the user taps the caption.
         * @param v The caption view.
         * @param position The item position.
         */
        public void onCaptionClick(View v, int position);

        /**
         * Called when the user long presses a blast.
         * @param v The blast view.
         * @param position The item position.
         */
        public void onItemLongClick(View v, int position);
    }
}
