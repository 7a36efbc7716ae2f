/*
 * Clickable text span that carries a mention's span data and reports taps to a listener. The
 * selected flag switches its look between white text on a blue background and blue text on a
 * transparent background, and it is never underlined. setSelected only stores the flag, so the new
 * colours appear the next time the text is drawn.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import unnamed.TextMessage;

public class MentionSpan extends ClickableSpan {

    public interface MentionClickListener {
        void onMentionClick(MentionSpan span);
    }

    private TextMessage.Mention.Span member;
    private MentionClickListener listener;
    private boolean selected;

    public MentionSpan(TextMessage.Mention.Span member, MentionClickListener listener) {
        this.member = member;
        this.listener = listener;
    }

    public TextMessage.Mention.Span getMember() {
        return member;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void onClick(View v) {
        // With a null listener a tap does nothing.
        if (listener != null) {
            listener.onMentionClick(this);
        }
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        if (selected) {
            ds.setColor(Color.WHITE);
            ds.bgColor = Color.parseColor("#00A0DC");
        } else {
            ds.setColor(Color.parseColor("#00A0DC"));
            ds.bgColor = Color.TRANSPARENT;
        }

        ds.setUnderlineText(false);
    }
}
