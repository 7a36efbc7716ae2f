/*
 * Shows a fixed placeholder text in a bubble tinted and styled as outgoing or incoming, within a
 * width bound of three quarters of the screen.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.BoundedLinearLayout;

import unnamed.ChatAdapter;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.ViewUtils;

public class UnsupportedMessageHolder extends ChatMessageViewHolder {

  /**
   * Static, so each construction recomputes it and overwrites it for all instances. The int cast
   * comes before * 3 / 4, so the quarter is cut in integer math: 1081 px gives 3243 / 4 = 810.
   */
  private static int maxWidth;
  public BoundedLinearLayout bubble;
  public TextView messageText;

  public UnsupportedMessageHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
    super(itemView, adapter, listener);

    maxWidth = (int) ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) * 3 / 4;

    bubble = (BoundedLinearLayout) itemView.findViewById(R.id.message_bubble);
    // The bubble layout receives maxWidth as its first bound so that long text wraps within it.
    bubble.setBound(maxWidth, 0);
    messageText = (TextView) itemView.findViewById(R.id.message_text);
  }

  @Override
  public void bind(MessageRowData row, ChatAdapter account) {
    super.bind(row, account);

    Drawable background;
    if (row.getMessage() instanceof OutgoingMessage) {
      background = ViewUtils.getTintedDrawableFromContext(context,
          R.drawable.chat_sending_bubble, R.color.chat_outgoing_bubble_color);
      // Outgoing bubbles get white text and incoming ones black, to contrast with each tint.
      messageText.setTextAppearance(context, R.style.Message_White_Primary_1);
    } else {
      background = ViewUtils.getTintedDrawableFromContext(context,
          R.drawable.chat_receiving_bubble, R.color.chat_incoming_bubble_color);
      messageText.setTextAppearance(context, R.style.Message_Black_Primary_1);
    }
    ViewUtils.setBackgroundCompat(bubble, background);
    messageText.setText("[MESSAGE TYPE NOT SUPPORTED YET]");

    int padH = context.getResources()
        .getDimensionPixelSize(R.dimen.chat_content_padding_horizontal);
    int padV = context.getResources()
        .getDimensionPixelSize(R.dimen.chat_content_padding_vertical);
    // Padding comes from dimension resources and is set on every bind, after the background, so
    // rows reused from other holders look the same.
    bubble.setPadding(padH, padV, padH, padV);
  }
}
