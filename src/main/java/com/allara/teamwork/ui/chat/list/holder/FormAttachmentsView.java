/*
 * Builds a vertical list of form attachments: a bold header, then up to three tappable rows. Each
 * call to setAttachments discards the previous children and rebuilds them from the given list. A
 * list longer than three shows two attachment rows followed by an "and more" row, so the list
 * never grows past three row slots. Taps are sent to the single registered OnAttachmentListener.
 * That listener is read only when a tap happens, so it may be set before or after the rows are
 * built.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

import com.allara.teamwork.R;
import unnamed.ArticleMessage;
import unnamed.FileUtil;
import unnamed.MimeIcons;
import unnamed.ViewUtils;

public class FormAttachmentsView extends LinearLayout {

    /**
     * Number of row slots under the header. When the list is longer than this, the last slot is
     * taken by the summary row instead of an attachment.
     */
    private static final int MAX_VISIBLE_ITEMS = 3;

    /**
     * Tap callbacks: a row tap passes that row's attachment, and the summary row tap carries no
     * data.
     */
    public interface OnAttachmentListener {
        void onAttachmentClicked(ArticleMessage.Attachment attachment);
        void onMoreClicked();
    }

    private OnAttachmentListener listener;

    /**
     * Replaces any earlier listener. Passing null makes later taps do nothing, because both click
     * handlers check for null first.
     */
    public void setOnViewListener(OnAttachmentListener listener) {
        this.listener = listener;
    }


    public FormAttachmentsView(Context context) {
        super(context);
        initView();
    }

    public FormAttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FormAttachmentsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FormAttachmentsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Shared by every constructor so inflated and code-built instances look the same: vertical
     * stacking and a fixed background color.
     */
    private void initView() {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.parseColor("#FAFAFA"));
    }

    /**
     * Clears all children first, so repeated calls do not stack rows. An empty list leaves only
     * the header. The list is dereferenced without a check, so it must not be null.
     */
    public void setAttachments(ArrayList<ArticleMessage.Attachment> list) {
        removeAllViews();

        TextView tX;
        LayoutParams params;

        tX = new TextView(getContext());
        TextViewCompat.setTextAppearance(tX, R.style.SystemTextViewStyle);
        tX.setText(getContext().getString(R.string.txt_files));
        tX.setTextSize(18);
        tX.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        tX.setTypeface(tX.getTypeface(), Typeface.BOLD);
        // The header is padded 10dp left and right and 8dp top and bottom. dpToPixels returns a
        // fractional value that the cast truncates.
        int padding = (int) ViewUtils.dpToPixels(getContext(), 10);
        int padding2 = (int) ViewUtils.dpToPixels(getContext(), 8);
        tX.setPadding(padding, padding2, padding, padding2);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(tX, params);

        // count is min(list size, MAX_VISIBLE_ITEMS), so the loop never reads past the end of the
        // list.
        int count;
        if (list.size() < MAX_VISIBLE_ITEMS) {
            count = list.size();
        } else {
            count = MAX_VISIBLE_ITEMS;
        }

        for (int i = 0; i < count; i ++) {
            final ArticleMessage.Attachment attachment = list.get(i);
            // Overflow case. With 5 attachments, count is 3: indexes 0 and 1 become rows with
            // dividers, and index 2 becomes the summary row with 5 - 3 + 1 = 3, which covers items
            // 2, 3 and 4. The attachment fetched for index 2 is not shown.
            if (list.size() > MAX_VISIBLE_ITEMS) {
                if (i == count - 1) {
                    addMoreRow(getContext(), this, list.size() - MAX_VISIBLE_ITEMS + 1);
                } else {
                    addAttachmentRow(getContext(), this, attachment, true);
                }
            } else {
                // No overflow, so every attachment gets a row. Dividers go only between rows, so
                // the last row has none. With exactly 3 items all three are shown and no summary
                // row appears.
                addAttachmentRow(getContext(), this, attachment, i != count - 1);
            }
        }

    }

    /**
     * Builds one horizontal row: a 36dp type icon, a weighted text column with the name (up to 2
     * lines) and the size (1 line), and a trailing 24dp icon. A 1px divider is added after the row
     * when showDivider is true.
     */
    private void addAttachmentRow(Context context, LinearLayout container, final ArticleMessage.Attachment attachment, boolean showDivider) {
        LinearLayout wrapper;
        ImageView imageView;
        LinearLayout wrapper2;
        TextView tX;
        TextView tX2;
        ImageView imageView2;
        LayoutParams params = null;

        wrapper = new LinearLayout(context);
        ViewUtils.setBackgroundCompat(wrapper, ViewUtils.getThemeSelectorDrawable(context));
        wrapper.setOrientation(HORIZONTAL);
        wrapper.setGravity(Gravity.CENTER_VERTICAL);

        imageView = new ImageView(context);
        // The left icon is chosen from the attachment's content type by MimeIcons.
        imageView.setImageResource(MimeIcons.iconFor(attachment.getContentType()));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        wrapper2 = new LinearLayout(context);
        wrapper2.setOrientation(VERTICAL);

        tX = new TextView(context);
        TextViewCompat.setTextAppearance(tX, R.style.SystemTextViewStyle);
        tX.setMaxLines(2);
        tX.setEllipsize(TextUtils.TruncateAt.END);
        tX.setText(attachment.getName());
        tX.setTextSize(14);
        tX.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        tX2 = new TextView(context);
        TextViewCompat.setTextAppearance(tX2, R.style.SystemTextViewStyle);
        tX2.setMaxLines(1);
        tX2.setEllipsize(TextUtils.TruncateAt.END);
        tX2.setText(FileUtil.formatFileSize(attachment.getSize()));
        tX2.setTextSize(14);
        tX2.setTextColor(ContextCompat.getColor(context, R.color.MetaText));
        wrapper2.addView(tX);
        wrapper2.addView(tX2);

        // For these three exact content-type strings the size line is hidden, leaving only the
        // name in the text column.
        if (attachment.getContentType().equals("application/tw-url")
                || attachment.getContentType().equals("application/tw-form")
                || attachment.getContentType().equals("application/tw-article")) {
            tX2.setVisibility(GONE);
        } else {
            tX2.setVisibility(VISIBLE);
        }

        imageView2 = new ImageView(context);
        imageView2.setImageDrawable(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_more_horiz, R.color.MetaText));
        imageView2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        params = new LayoutParams((int) ViewUtils.dpToPixels(context, 36), (int) ViewUtils.dpToPixels(context, 36));
        params.leftMargin = (int) ViewUtils.dpToPixels(context, 10);
        params.rightMargin = (int) ViewUtils.dpToPixels(context, 8);
        wrapper.addView(imageView, params);

        // A zero width with weight 1 gives the text column all the space left between the two
        // fixed-size icons, so long names ellipsize instead of pushing the trailing icon off the
        // row.
        params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        wrapper.addView(wrapper2, params);

        params = new LayoutParams((int) ViewUtils.dpToPixels(context, 24), (int) ViewUtils.dpToPixels(context, 24));
        params.leftMargin = (int) ViewUtils.dpToPixels(context, 5);
        params.rightMargin = (int) ViewUtils.dpToPixels(context, 5);
        wrapper.addView(imageView2, params);

        int padding = (int) ViewUtils.dpToPixels(context, 8);
        wrapper.setPadding(0, padding, 0 , padding);

        // The click handler uses the captured final attachment, not this tag. The tag only records
        // which attachment the row shows.
        wrapper.setTag(attachment);
        wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAttachmentClicked(attachment);
                }
            }
        });

        container.addView(wrapper);

        // The divider is 1 pixel tall regardless of density, spanning the container's full width.
        if (showDivider) {
            View divider = new View(context);
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
            container.addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Adds a bold, all-caps, tappable summary row. count is passed as the format argument of the
     * txt_and_more string. Tapping it reports onMoreClicked without saying which attachments were
     * hidden.
     */
    public void addMoreRow(Context context, LinearLayout container, int count) {
        TextView tX;
        int padding;
        LayoutParams params;

        tX = new TextView(context);
        TextViewCompat.setTextAppearance(tX, R.style.SystemTextViewStyle);
        ViewUtils.setBackgroundCompat(tX, ViewUtils.getThemeSelectorDrawable(context));
        tX.setAllCaps(true);
        tX.setText(context.getString(R.string.txt_and_more, count));
        tX.setTextSize(14);
        tX.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
        tX.setTypeface(tX.getTypeface(), Typeface.BOLD);
        padding = (int) ViewUtils.dpToPixels(context, 15);
        int padding2 = (int) ViewUtils.dpToPixels(context, 12);
        tX.setPadding(padding, padding2, padding, padding2);
        tX.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClicked();
                }
            }
        });
        container.addView(tX);
    }



}
