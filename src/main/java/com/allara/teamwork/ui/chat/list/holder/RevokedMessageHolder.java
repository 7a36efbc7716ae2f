package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;

import unnamed.ChatAdapter;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.ViewUtils;

public class RevokedMessageHolder extends ChatMessageViewHolder {
    private static int maxWidth;
    public BoundedLinearLayout bubbleLayout;
    public TextView noticeText;

    public RevokedMessageHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);
        int width = (int) ViewUtils.dpToPixels(context, (float) context.getResources().getConfiguration().screenWidthDp);
        maxWidth = width * 3 / 4;
        bubbleLayout = (BoundedLinearLayout) itemView.findViewById(R.id.bubble);
        bubbleLayout.setBound(maxWidth, 0);

        noticeText = (TextView) itemView.findViewById(R.id.body);
    }

    @Override
    public void bind(MessageRowData messageRowData, ChatAdapter adapter) {
        super.bind(messageRowData, adapter);
        int padding;
        Drawable bubbleDrawable;
        ChatMessage message = messageRowData.getMessage();
        boolean isOutgoingMessage = message instanceof OutgoingMessage;
        if (isOutgoingMessage) {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_bubble, R.color.background_bubble_out_light);
            TextViewCompat.setTextAppearance(noticeText, R.style.BubbleMessageText_Dark);
        } else {
            bubbleDrawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.shape_bubble, R.color.background_bubble_in_light);
            TextViewCompat.setTextAppearance(noticeText, R.style.BubbleMessageText);
        }
        padding = context.getResources().getDimensionPixelSize(R.dimen.msg_padding_horizontal);
        int paddingVer = context.getResources().getDimensionPixelSize(R.dimen.msg_padding_vertical);
        ViewUtils.setBackgroundCompat(bubbleLayout, bubbleDrawable);
        bubbleLayout.setPadding(padding, paddingVer, padding, paddingVer);
        Drawable drawable = ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_dnd, R.color.withdraw_icon_color);
        String text;
        if (isOutgoingMessage) {
            text = context.getString(R.string.chat_withdraw_msg_send);
        } else {
            text = context.getString(R.string.chat_withdraw_msg_receive);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        drawable.setBounds(0, 0, context.getResources().getDimensionPixelSize(R.dimen.icon_size_xxsmall),
                context.getResources().getDimensionPixelSize(R.dimen.icon_size_xxsmall));
        String src = "X ";
        builder.insert(0, src);
        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM) {
            @Override
            public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                             int bottom, Paint paint) {
                Drawable b = getDrawable();
                canvas.save();

                // Lift the drawable above the line bottom by half the font descent.
                int transY = bottom - b.getBounds().bottom - paint.getFontMetricsInt().descent / 2;

                canvas.translate(x, transY);
                b.draw(canvas);
                canvas.restore();
            }
        };
        builder.setSpan(span, 0, src.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        noticeText.setText(builder, TextView.BufferType.SPANNABLE);
    }
}
