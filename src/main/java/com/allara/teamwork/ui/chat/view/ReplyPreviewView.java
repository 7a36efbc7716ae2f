/*
 * Shows a preview of a quoted chat message: a title naming the sender, a one-line summary with an
 * optional inline icon, and an optional thumbnail. applyReply rebuilds the child layout each time.
 * It cancels any pending download into imageTarget, removes the old children, inflates the layout,
 * turns the message into a ReplyContent with buildReplyInfo and binds it. Thumbnails come from a
 * local file when one exists. Otherwise they load from a URL, and in bubble mode the downloaded
 * bitmap is first saved to the reply image path and then reloaded from there. animateIn and
 * animateOut slide the reply layout by its bottom margin, guarded by the shown, showing and hiding
 * flags.
 */
package com.allara.teamwork.ui.chat.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.PushFileMetaData;
import unnamed.EncryptedFileUriHandler;
import unnamed.FilePaths;
import unnamed.FileEncryptor;
import unnamed.Contact;
import unnamed.ImageConstants;
import unnamed.ImageTransform;
import unnamed.LinkPreviewUtils;
import unnamed.LocationMessage;
import unnamed.LocationUtils;
import unnamed.ChatMessage;
import unnamed.TextMessage;
import unnamed.ConnectionProfile;
import unnamed.AudioPayload;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class ReplyPreviewView extends FrameLayout {

    public interface ReplyPreviewListener {
        void onReplyClick(View v);

        void onAttachmentClick(View v);
    }
    /**
     * The view fields below are reassigned by every inflateView call, so they always point at the
     * latest inflated children.
     */
    private ImageView thumbnail;
    private TextView titleView;
    private TextView contentView;
    private ImageView attachmentIcon;
    private FrameLayout attachmentLayout;
    private View replyLayout;

    private ChatMessage replyMessage;
    /**
     * Picks panel or bubble mode. In panel mode the view uses the panel background, shows the
     * attachment button, uses cache paths specific to each type and loads remote thumbnails
     * straight into the view. In bubble mode it uses the bubble background, hides the attachment
     * button and saves downloads to the reply image path. inflateView and buildReplyInfo both read
     * it, so it must be set before they run.
     */
    private boolean replyInChatPanel = false;
    /**
     * Animation state. shown is set only when animateIn finishes and cleared only when animateOut
     * finishes; showing and hiding mark a running slide so a second start call is ignored.
     */
    private boolean shown;
    private boolean showing;
    private boolean hiding;
    private ReplyPreviewListener listener;

    public void setOnViewListener(ReplyPreviewListener listener) {
        this.listener = listener;
    }

    public ReplyPreviewView(Context context) {
        super(context);
    }

    public ReplyPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReplyPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ReplyPreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ChatMessage getReplyMessage() {
        return replyMessage;
    }

    /**
     * Only stores the message; nothing is redrawn until showReply or showReplyAnimated runs.
     */
    public void setReplyMessage(ChatMessage replyMessage) {
        this.replyMessage = replyMessage;
    }

    public boolean isReplyInChatPanel() {
        return replyInChatPanel;
    }

    public void setReplyInChatPanel(boolean replyInChatPanel) {
        this.replyInChatPanel = replyInChatPanel;
    }

    /**
     * 清空引用
     */
    public void clearReplyMessage() {
        replyMessage = null;
    }

    /**
     * 以json格式获取当前引用信息，并且清空引用
     */
    public JSONObject takeReplyAsJson() {
        // Returns null when no reply is held. The message is rebuilt from its own JSON form before
        // the stored reference is cleared, and dismissReply runs in both cases.
        JSONObject json = null;
        if (replyMessage != null) {
            json = ChatMessage.fromJson(ChatMessage.toJson(replyMessage), 0);
            clearReplyMessage();
        }
        dismissReply();
        return json;
    }

    private void inflateView() {
        // Inflated without a parent, so the layout parameters are supplied in the addView call at
        // the end of this method.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_reply_preview, null);
        replyLayout = view.findViewById(R.id.reply_view);
        replyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReplyClick(v);
                }
            }
        });
        titleView = (TextView) view.findViewById(R.id.title_view);
        contentView = (TextView) view.findViewById(R.id.content_view);
        thumbnail = (ImageView) view.findViewById(R.id.thumb_addon);

        attachmentLayout = (FrameLayout) view.findViewById(R.id.attachment_view);
        attachmentIcon = (ImageView) view.findViewById(R.id.attachment_icon);
        attachmentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachmentClick(v);
                }
            }
        });
        // In the chat panel the preview gets the panel background and an attachment button; inside
        // a message bubble it gets the bubble background and the button is removed from layout.
        if (replyInChatPanel) {
            ViewUtils.setBackgroundCompat(replyLayout, androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.bg_reply_preview_panel));
            attachmentLayout.setVisibility(View.VISIBLE);
        } else {
            ViewUtils.setBackgroundCompat(replyLayout, androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.bg_reply_preview_bubble));
            attachmentLayout.setVisibility(View.GONE);
        }

        Drawable drawable = ViewUtils.getTintedDrawable(getContext().getResources(), R.drawable.circle_background, Color.parseColor("#D9FFFFFF"));
        ViewUtils.setBackgroundCompat(attachmentIcon, drawable);

        // Each call adds a fresh copy of the layout, so callers remove the old children first, as
        // applyReply and hideReply do.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * chatMessage supplies the user id used for file paths, and replyMessage identifies the quoted
     * message; both are stored on the thumbnail tag for imageTarget.
     */
    private void bindReplyContent(ConnectionProfile chatMessage, ChatMessage replyMessage, ReplyContent replyContent) {
        titleView.setText(replyContent.title);
        SpannableStringBuilder builder = new SpannableStringBuilder(replyContent.content);
        final Drawable drawable = replyContent.icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_icon_size),
                    getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_icon_size));
            // 占位字符，由图标替换
            builder.insert(0, "X ");
            // The span covers only index 0, the placeholder character, so the space after it stays
            // as a gap before the text. draw is overridden to place the icon at a computed offset
            // instead of the default bottom alignment.
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM) {
                @Override
                public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                    Drawable b = getDrawable();
                    canvas.save();
                    // Puts the icon's bottom half a font descent above the line bottom. For
                    // example, line bottom 60, icon size 40 and descent 8 give 60 - 40 - 4 = 16.
                    int transY = bottom - b.getBounds().bottom - paint.getFontMetricsInt().descent / 2;
                    canvas.translate(x, transY);
                    b.draw(canvas);
                    canvas.restore();
                }
            }, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setText(builder);
        // Clears any image so the previous message's picture is not shown while the new one loads.
        thumbnail.setImageDrawable(null);
        // The tag lets imageTarget, which receives only a bitmap, find the user and message to
        // build the save path.
        ReplyTag replyTag = new ReplyTag(chatMessage, replyMessage);
        thumbnail.setTag(replyTag);
        final int thumbnailImageMargin = (int) ViewUtils.dpToPixels(getContext(), 4f);
        if (replyContent.attachment != null) {
            File f = new File(replyContent.attachment.imagePath);
            // A file already at the attachment path is loaded through the URI from
            // EncryptedFileUriHandler and is not downloaded again. In bubble mode this is how a
            // bitmap that imageTarget saved on an earlier bind gets reused.
            if (f.exists()) {
                Uri uri = EncryptedFileUriHandler.buildUri(replyContent.attachment.imagePath);
                ServiceLocator.getImageLoader(getContext()).load(uri).transform(new ImageTransform(0, thumbnailImageMargin, 0, thumbnailImageMargin)).fit().noFade().into(thumbnail);
            } else {
                // Panel mode shows the 200 by 200 centre-cropped download directly; bubble mode
                // sends it to imageTarget so it is saved to disk first.
                if (replyInChatPanel) {
                    ServiceLocator.getImageLoader(getContext()).load(replyContent.attachment.imageUrl).resize(200, 200).centerCrop().noFade().into(thumbnail);
                } else {
                    ServiceLocator.getImageLoader(getContext()).load(replyContent.attachment.imageUrl).resize(200, 200).centerCrop().noFade().into(imageTarget);
                }
            }
        } else {
            // With no attachment the thumbnail is removed from layout, so the text takes the full
            // width.
            thumbnail.setVisibility(GONE);
        }
    }

    /**
     * Pairs the profile and the quoted message for imageTarget; it is attached as the thumbnail's
     * tag.
     */
    class ReplyTag {
        ConnectionProfile chatMessage;
        ChatMessage replyMessage;

        public ReplyTag(ConnectionProfile chatMessage, ChatMessage replyMessage) {
            this.chatMessage = chatMessage;
            this.replyMessage = replyMessage;
        }
    }

    /**
     * Kept as a field so the same Target instance can be cancelled in applyReply. On success it
     * saves the bitmap at quality 100 to the reply image path and then loads that file into the
     * thumbnail. If the save fails the thumbnail stays empty, and load failures are ignored.
     */
    private Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The tag check skips the save when the thumbnail is missing or carries something
            // other than a ReplyTag.
            if (thumbnail != null && thumbnail.getTag() != null && thumbnail.getTag() instanceof ReplyTag) {
                ReplyTag replyTag = (ReplyTag) thumbnail.getTag();
                String path = FilePaths.getReplyImagePath(getContext(), replyTag.chatMessage.getTbId(), replyTag.replyMessage);
                if (FileEncryptor.saveBitmap(bitmap, path, ImageConstants.COMPRESS_FORMAT, 100, true)) {
                    final int thumbnailImageMargin = (int) ViewUtils.dpToPixels(getContext(), 4f);
                    Uri uri = EncryptedFileUriHandler.buildUri(path);
                    ServiceLocator.getImageLoader(getContext()).load(uri).transform(new ImageTransform(0, thumbnailImageMargin, 0, thumbnailImageMargin)).fit().noFade().into(thumbnail);
                }
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * 显示回复
     */
    public void showReply(TeamworkApplication application, ConnectionProfile chatMessage, ChatMessage replyMessage, boolean replyInChatPanel) {
        // Binds without animation and leaves shown unchanged, so a dismissReply after only this
        // call does nothing; hideReply removes the content instead.
        applyReply(application, chatMessage, replyMessage, replyInChatPanel);
    }

    /**
     * 显示回复，并显示动画
     */
    public void showReplyAnimated(TeamworkApplication application, ConnectionProfile chatMessage, ChatMessage replyMessage, boolean replyInChatPanel) {
        applyReply(application, chatMessage, replyMessage, replyInChatPanel);
        animateIn();
    }

    private void applyReply(TeamworkApplication application, ConnectionProfile chatMessage, ChatMessage replyMessage, boolean replyInChatPanel) {
        this.replyMessage = replyMessage;
        this.replyInChatPanel = replyInChatPanel;

        // Without this cancel, a download started for the previous message could finish now and be
        // saved under the new message's tag and path.
        ServiceLocator.getImageLoader(this.getContext().getApplicationContext()).cancelRequest(imageTarget); // 取消之前图片加载
        // Old children are removed before inflateView adds new ones, so the view never holds two
        // copies of the layout.
        this.removeAllViews();
        this.setVisibility(View.VISIBLE);
        inflateView();
        ReplyContent replyContent = this.buildReplyInfo(application, chatMessage, replyMessage);
        bindReplyContent(chatMessage, replyMessage, replyContent);
    }

    /**
     * 隐藏回复
     */
    public void hideReply() {
        // Drops the children and hides the whole view at once, skipping the animation and leaving
        // the flags unchanged.
        this.removeAllViews();
        this.setVisibility(View.GONE);
    }

    /**
     * 隐藏回复，带动画
     */
    public void dismissReply() {
        animateOut();
    }

    /**
     * Slides the reply layout in over 200 ms and does nothing while shown or already showing.
     */
    private void animateIn() {
        if (shown || showing) {
            return;
        }
        ValueAnimator valueAnimator = new ValueAnimator();
        // The value runs from 1 to 0, and the bottom margin is minus value times the slide offset.
        // With a 48 px offset, the margin goes from -48 through -24 at the midpoint to 0.
        valueAnimator.setFloatValues(1.0f, 0f);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Any exception in a frame, such as a failed cast of the layout params, is printed
                // and that frame skipped.
                try {
                    float value = (float) animation.getAnimatedValue();
                    int margin = (int) -(value * getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_slide_offset));
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) replyLayout.getLayoutParams();
                    lp.bottomMargin = margin;
                    replyLayout.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                showing = true;
                replyLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                shown = true;
                showing = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        valueAnimator.setTarget(replyLayout);
        valueAnimator.start();
    }

    /**
     * Runs only when fully shown and not already hiding, so a dismiss during the slide-in is
     * ignored.
     */
    private void animateOut() {
        if (!shown || hiding) {
            return;
        }
        ValueAnimator valueAnimator = new ValueAnimator();
        // Runs the same margin formula in reverse, from 0 out to minus the full offset.
        valueAnimator.setFloatValues(0f, 1.0f);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float value = (float) animation.getAnimatedValue();
                    int margin = (int) -(value * getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_slide_offset));
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) replyLayout.getLayoutParams();
                    lp.bottomMargin = margin;
                    replyLayout.requestLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                hiding = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                shown = false;
                hiding = false;
                // Only the reply layout is hidden; this view itself stays VISIBLE and keeps its
                // children until the next applyReply or hideReply.
                replyLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        valueAnimator.setTarget(replyLayout);
        valueAnimator.start();
    }

    /**
     * Builds the title from the sender and a summary, icon and optional attachment from the
     * message content. It never returns a null content string.
     */
    private ReplyContent buildReplyInfo(TeamworkApplication application, ConnectionProfile chatMessage, ChatMessage replyMessage) {
        int userId = chatMessage.getTbId();
        String title = null;
        // A sender id equal to the profile's id gets the "you" label. Any other sender is looked
        // up in that profile's contact map, and the placeholder name is used when the lookup finds
        // nothing.
        if (replyMessage.getSenderId() == userId) {
            title = getContext().getString(R.string.label_you);
        } else {
            Contact user = application.getMessageStore().getContactMap(userId).get(replyMessage.getSenderId());
            if (user != null) {
                title = user.getDisplayName();
            } else {
                title = getContext().getString(R.string.placeholder_username);
            }
        }
        int contentType = replyMessage.getContent().getType();
        String content = null;
        Drawable icon = null;
        ReplyContent.Attachment attachment = null;
        // Each handled content type is cast to the class it carries. A type not listed leaves
        // content, icon and attachment empty.
        switch (contentType) {
            case 1: {
                TextMessage messageEntity = (TextMessage) replyMessage.getContent();
                content = messageEntity.getContent();
                if (messageEntity.getLinkPreview() != null) {
                    // Only a link preview with a non-empty og:image value adds a thumbnail; plain
                    // text gets none.
                    String url = LinkPreviewUtils.getOgString(messageEntity.getLinkPreview().getOgData(), "og:image");
                    if (!TextUtils.isEmpty(url)) {
                        String path = null;
                        if (replyInChatPanel) {
                            path = FilePaths.getPreviewImagePath(getContext(), userId, replyMessage);
                        } else {
                            path = FilePaths.getReplyImagePath(getContext(), userId, replyMessage);
                        }
                        attachment = new ReplyContent.Attachment(url, path);
                    }
                }
            }
            break;
            case 2: {
                AudioPayload messageEntity = (AudioPayload) replyMessage.getContent();
                icon = ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_reply_voice, R.color.icon_tint_secondary);
                // The duration is formatted as whole seconds with an "s" suffix, for example 12
                // becomes "12s", and then put into the voice label.
                content = getContext().getString(R.string.reply_preview_voice,
                        Integer.toString(messageEntity.getDuration()) + "s");
            }
            break;
            case 6: {
                LocationMessage messageEntity = (LocationMessage) replyMessage.getContent();
                icon = ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_reply_location, R.color.icon_tint_secondary);
                if (!TextUtils.isEmpty(messageEntity.getAddress())) {
                    content = messageEntity.getAddress();
                } else {
                    content = getContext().getString(R.string.reply_preview_location);
                }
                // The map image is half as tall as it is wide; a 320 px width requests a 320 by
                // 160 image.
                String mapThumbnailUrl = LocationUtils.INSTANCE.getMapUrl(
                        messageEntity.getCoordinate().latitude, messageEntity.getCoordinate().longitude,
                        getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_map_width),
                        getContext().getResources().getDimensionPixelSize(R.dimen.reply_preview_map_width) / 2, 17);
                String path = null;
                if (replyInChatPanel) {
                    path = FilePaths.getLocationPreviewPath(getContext(), userId, replyMessage);
                } else {
                    path = FilePaths.getReplyImagePath(getContext(), userId, replyMessage);
                }
                attachment = new ReplyContent.Attachment(mapThumbnailUrl, path);
            }
            break;
            case 3: {
                PushFileMetaData messageEntity = (PushFileMetaData) replyMessage.getContent();
                ArrayList<PushFileMetaData.FileInfo> list = messageEntity.getFiles();
                // Only the first file decides the icon, text and thumbnail. An empty file list
                // leaves everything unset, so "unknown" is shown.
                if (!list.isEmpty() && list.size() > 0) {
                    PushFileMetaData.FileInfo f = list.get(0);
                    // The content type prefix picks the branch: image, then video, then
                    // text/vcard, and anything else is shown as a file named by its own name.
                    if (f.getContentType().startsWith("image")) {
                        icon = ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_reply_image, R.color.icon_tint_secondary);
                        content = getContext().getString(R.string.reply_preview_image);
                        String url = f.getPreviewUrl();
                        if (!TextUtils.isEmpty(url)) {
                            String path = null;
                            if (replyInChatPanel) {
                                path = FilePaths.getImagePreviewPath(getContext(), userId, replyMessage, 0);
                            } else {
                                path = FilePaths.getReplyImagePath(getContext(), userId, replyMessage);
                            }
                            attachment = new ReplyContent.Attachment(url, path);
                        }
                    } else if (f.getContentType().startsWith("video")) {
                        icon = ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_reply_video, R.color.icon_tint_secondary);
                        content = getContext().getString(R.string.reply_preview_video);
                        String url = f.getPreviewUrl();
                        if (!TextUtils.isEmpty(url)) {
                            String path = null;
                            if (replyInChatPanel) {
                                path = FilePaths.getVideoThumbnailPath(getContext(), userId, replyMessage, 0);
                            } else {
                                path = FilePaths.getReplyImagePath(getContext(), userId, replyMessage);
                            }
                            attachment = new ReplyContent.Attachment(url, path);
                        }
                    } else if (f.getContentType().startsWith("text/vcard")) {
                        icon = ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_reply_contact, R.color.icon_tint_secondary);
                        if (!TextUtils.isEmpty(f.getPreviewName())) {
                            content = f.getPreviewName();
                        } else {
                            content = getContext().getString(R.string.reply_preview_contact);
                        }
                        String url = f.getPreviewUrl();
                        if (!TextUtils.isEmpty(url)) {
                            String path = null;
                            if (replyInChatPanel) {
                                path = FilePaths.getContactThumbnailPath(getContext(), userId, replyMessage, 0);
                            } else {
                                path = FilePaths.getReplyImagePath(getContext(), userId, replyMessage);
                            }
                            attachment = new ReplyContent.Attachment(url, path);
                        }
                    } else {
                        icon = ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_reply_file, R.color.icon_tint_secondary);
                        if (!TextUtils.isEmpty(f.getName())) {
                            content = f.getName();
                        } else {
                            content = getContext().getString(R.string.reply_preview_file);
                        }
                        String url = f.getPreviewUrl();
                        if (!TextUtils.isEmpty(url)) {
                            String path = null;
                            if (replyInChatPanel) {
                                path = FilePaths.getFileThumbnailPath(getContext(), userId, replyMessage, 0);
                            } else {
                                path = FilePaths.getReplyImagePath(getContext(), userId, replyMessage);
                            }
                            attachment = new ReplyContent.Attachment(url, path);
                        }
                    }
                }
            }
            break;
        }

        // Any type or branch that set no text falls back to "unknown", so bindReplyContent never
        // gets a null string.
        content = content != null ? content : "unknown";
        return new ReplyContent(title, icon, content, attachment);
    }

    /**
     * Plain holder passed from buildReplyInfo to bindReplyContent; icon and attachment may be
     * null.
     */
    static class ReplyContent {
        String title;
        Drawable icon;
        String content;
        Attachment attachment;

        ReplyContent(String title, Drawable icon, String content, Attachment attachment) {
            this.title = title;
            this.icon = icon;
            this.content = content;
            this.attachment = attachment;
        }
        /**
         * imageUrl is the remote source; imagePath is the local file checked first and, in bubble
         * mode, the place a download is saved.
         */
        static class Attachment {
            String imageUrl;
            String imagePath;

            Attachment(String imageUrl, String imagePath) {
                this.imageUrl = imageUrl;
                this.imagePath = imagePath;
            }
        }
    }
}
