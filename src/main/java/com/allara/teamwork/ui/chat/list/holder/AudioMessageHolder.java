/*
 * Binds a voice-message row of the chat list. It tints the bubble for outgoing or incoming
 * messages, shows a play or pause icon with a time label, and switches between a cloud button and
 * the play button according to the message status. Clicks on the bubble, cloud button and play
 * button, and every touch on the seek bar, reach the chat listener as string events with the row's
 * adapter position. The row's AudioState carries playback position, duration and the retrieval
 * flags across rebinds, and bind both reads and writes it so that a fade started on one bind is
 * not restarted on the next.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import java.util.Locale;

import mbanje.kurt.fabbutton.FabButton;

import unnamed.AudioPayload;
import unnamed.AudioState;
import unnamed.ChatAdapter;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.ViewUtils;

public class AudioMessageHolder extends ChatMessageViewHolder {

  /**
   * The listener tells the four user actions and the end of the clouding fade apart by these
   * strings passed to onAudioEvent.
   */
  public static final String BUBBLE_CLICK_EVENT = "EVENT_BUBBLE_CLICK";
  public static final String CLOUD_BUTTON_CLICK_EVENT = "EVENT_CLOUD_BUTTON_CLICK";
  public static final String PLAY_BUTTON_CLICK_EVENT = "EVENT_PLAY_BUTTON_CLICK";
  public static final String CLOUDING_FINISH_EVENT = "EVENT_CLOUDING_FINISH";
  public static final String SEEKBAR_CLICK_EVENT = "EVENT_SEEKBAR_CLICK";

  private int maxWidth;
  private View bubble;
  private FabButton cloudButton;
  private ImageView playButton;
  private TextView durationText;
  private AppCompatSeekBar seekBar;

  public AudioMessageHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener chatListener) {
    super(itemView, adapter, chatListener);

    // Three fifths of the screen width, converted from dp by ViewUtils.dpToPixels, computed once
    // per holder; bind gives every audio bubble this same width whatever its duration.
    maxWidth = (int) (ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp) * 3 / 5);
    bubble = itemView.findViewById(R.id.message_text);
    bubble.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // getPosition() is NO_POSITION while the holder is not tied to an adapter row, so clicks
        // made during removal or relayout are dropped instead of being reported with an invalid
        // position.
        if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
          listener.onAudioEvent(view, getPosition(), BUBBLE_CLICK_EVENT, null);
        }
      }
    });
    cloudButton = (FabButton) itemView.findViewById(R.id.bubble_cloud_button);
    cloudButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
          listener.onAudioEvent(view, getPosition(), CLOUD_BUTTON_CLICK_EVENT, null);
        }
      }
    });
    playButton = (ImageView) itemView.findViewById(R.id.play_button);
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
          listener.onAudioEvent(view, getPosition(), PLAY_BUTTON_CLICK_EVENT, null);
        }
      }
    });
    durationText = (TextView) itemView.findViewById(R.id.audio_text);
    seekBar = (AppCompatSeekBar) itemView.findViewById(R.id.audio_seek_bar);
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
          listener.onAudioEvent(v, getPosition(), SEEKBAR_CLICK_EVENT, null);
        }
        // Returning true consumes every touch event, so the seek bar never drags its own thumb;
        // each down, move and up event is reported, and the thumb moves only when bind sets a new
        // progress from the state.
        return true;
      }
    });
  }

  @Override
  public void bind(MessageRowData row, ChatAdapter account) {
    super.bind(row, account);

    final ChatMessage message = row.getMessage();
    // Both casts assume the adapter paired this holder with an AudioState view state and an
    // AudioPayload content; any other type throws ClassCastException here.
    AudioState state = (AudioState) row.getViewState();
    AudioPayload payload = (AudioPayload) message.getContent();

    Drawable background;
    // Outgoing and incoming bubbles differ in tint and text style only; the cloud button's fill is
    // the same for both, while its idle and done icons take the bubble colour.
    if (message instanceof OutgoingMessage) {
      background = ViewUtils.getTintedDrawableFromContext(context,
          R.drawable.chat_media_bubble, R.color.chat_outgoing_bubble_color);

      TextViewCompat.setTextAppearance(durationText, R.style.Message_White_Primary_2);
      cloudButton.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
      cloudButton.setIcon(
          ViewUtils.getTintedDrawableFromContext(context,
              R.drawable.ic_cloud_rectangle,
              R.color.chat_outgoing_bubble_color),
          ViewUtils.getTintedDrawableFromContext(context,
              R.drawable.ic_cloud_rectangle_done,
              R.color.chat_outgoing_bubble_color));
    } else {
      background = ViewUtils.getTintedDrawableFromContext(context,
          R.drawable.chat_media_bubble, R.color.chat_incoming_bubble_color);

      TextViewCompat.setTextAppearance(durationText, R.style.Message_Gray_Primary_2);
      cloudButton.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
      cloudButton.setIcon(
          ViewUtils.getTintedDrawableFromContext(context,
              R.drawable.ic_cloud_rectangle,
              R.color.chat_incoming_bubble_color),
          ViewUtils.getTintedDrawableFromContext(context,
              R.drawable.ic_cloud_rectangle_done,
              R.color.chat_incoming_bubble_color));
    }
    ViewUtils.setBackgroundCompat(bubbleContainer, background);
    int padding = (int) ViewUtils.dpToPixels(context, 8);
    // Only vertical padding is set, so the controls run to the bubble's left and right edges.
    bubbleContainer.setPadding(0, padding, 0, padding);

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleContainer.getLayoutParams();
    // Width is pinned to maxWidth while the height wraps the content.
    params.width = maxWidth;
    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

    if (state.isPlaying()) {
      playButton.setImageDrawable(
          ViewUtils.getTintedDrawable(context.getResources(),
              R.drawable.ic_pause, ContextCompat.getColor(context, R.color.colorPrimary)));
    } else {
      playButton.setImageDrawable(
          ViewUtils.getTintedDrawable(context.getResources(),
              R.drawable.ic_play, ContextCompat.getColor(context, R.color.colorPrimary)));
    }

    // While playing, show the time derived from the progress; otherwise the message's duration
    int minute;
    int second;
    if (state.isPlaying()) {
      // Elapsed time comes from the playback position: floored to whole units of 960, multiplied
      // by 60, floored to thousands, then increased by one. For position 96000 that is 100, then
      // 6000, then 6 + 1 = 7, shown as 0:07; a position of 0 already shows 0:01.
      int frames = (int) Math.floor(state.getPosition() / 960f);
      int t = (int) (Math.floor(frames) * 60);
      t = (int) Math.floor(t / 1000.0f) + 1;
      minute = t / 60;
      second = t % 60;
      String hms = String.format(Locale.getDefault(), "%01d:%02d", minute, second);
      durationText.setVisibility(View.VISIBLE);
      durationText.setText(hms);
      playButton.setEnabled(true);
    } else {
      // The payload duration is split as whole seconds, so 125 becomes 2:05. For status 2 or 3 a
      // zero duration hides the label and disables play; every other status shows the label, even
      // 0:00, and keeps play enabled.
      int playTime = payload.getDuration();
      if (message.getStatus() == 2 ||
          message.getStatus() == 3) {
        if (playTime > 0) {
          minute = playTime / 60;
          second = playTime % 60;
          String hms = String.format(Locale.getDefault(), "%01d:%02d", minute, second);
          durationText.setVisibility(View.VISIBLE);
          durationText.setText(hms);
          playButton.setEnabled(true);
        } else {
          durationText.setVisibility(View.GONE);
          playButton.setEnabled(false);
        }
      } else {
        minute = playTime / 60;
        second = playTime % 60;
        String hms = String.format(Locale.getDefault(), "%01d:%02d", minute, second);
        durationText.setVisibility(View.VISIBLE);
        durationText.setText(hms);
        playButton.setEnabled(true);
      }
    }

    // Status decides whether the cloud button or the play button is shown; for statuses outside 0
    // to 5 neither is touched and both keep what the previous binding of this view set.
    switch (message.getStatus()) {
      case 0:
        cloudButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setAlpha(1f);
        break;
      case 1:
        if (state.isRetrieved()) {
          // cloudingStarted is set before animating, so the next rebind of this row, which still
          // sees status 1 and retrieved, skips the fade instead of starting it again.
          if (!state.isCloudingStarted()) {
            state.setCloudingStarted(true);
            cloudButton.showProgress(false);

            final ObjectAnimator animator1 =
                ObjectAnimator.ofFloat(cloudButton, "alpha", 1.0f, 0.0f);
            animator1.setDuration(300);
            animator1.setInterpolator(new LinearInterpolator());
            // Without an adapter position the fade is abandoned: the flags are cleared, the final
            // layout is shown at once, and break leaves the switch so only the seek bar update
            // still runs.
            if (getPosition() == RecyclerView.NO_POSITION) {
              state.setRetrieved(false);
              state.setCloudingStarted(false);
              cloudButton.setVisibility(View.GONE);
              playButton.setVisibility(View.VISIBLE);
              playButton.setAlpha(1f);
              break;
            }
            animator1.addListener(new Animator.AnimatorListener() {
              public void onAnimationStart(Animator animation) {
              }

              // Alpha goes back to 1 after hiding, otherwise a later bind that shows the cloud
              // button again would leave it fully transparent; only then is CLOUDING_FINISH_EVENT
              // sent.
              public void onAnimationEnd(Animator animation) {
                cloudButton.setVisibility(View.GONE);
                cloudButton.setAlpha(1.0f);
                if (listener != null && getPosition() != RecyclerView.NO_POSITION) {
                  listener.onAudioEvent(cloudButton, getPosition(), CLOUDING_FINISH_EVENT, null);
                }
              }

              public void onAnimationCancel(Animator animation) {
              }

              public void onAnimationRepeat(Animator animation) {
              }
            });
            animator1.start();

            // Starts together with the cloud fade-out, so the two buttons cross-fade over 300 ms;
            // the play button is made visible at the start so its fade-in can be seen.
            final ObjectAnimator animator2 =
                ObjectAnimator.ofFloat(playButton, "alpha", 0.0f, 1.0f);
            animator2.setDuration(300);
            animator2.setInterpolator(new LinearInterpolator());
            animator2.addListener(new Animator.AnimatorListener() {
              public void onAnimationStart(Animator animation) {
                playButton.setVisibility(View.VISIBLE);
              }

              public void onAnimationEnd(Animator animation) {
              }

              public void onAnimationCancel(Animator animation) {
              }

              public void onAnimationRepeat(Animator animation) {
              }
            });
            animator2.start();
          }
        } else {
          // Status 1 without a retrieved flag shows the play button at once, with no fade.
          cloudButton.setVisibility(View.GONE);
          playButton.setVisibility(View.VISIBLE);
          playButton.setAlpha(1f);
        }
        break;
      case 2:
      case 3:
        cloudButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setAlpha(1f);
        break;
      case 4:
        // Status 4 shows an enabled cloud button with no spinner and hides play.
        cloudButton.setVisibility(View.VISIBLE);
        cloudButton.setAlpha(1.0f);
        cloudButton.showProgress(false);
        cloudButton.setEnabled(true);
        playButton.setVisibility(View.GONE);
        break;
      case 5:
        cloudButton.setVisibility(View.VISIBLE);
        // Status 5 resets the icon and starts the spinner, and the disabled button ignores taps
        // while it spins.
        cloudButton.resetIcon();
        cloudButton.showProgress(true);
        cloudButton.setAlpha(1.0f);
        cloudButton.setEnabled(false);
        playButton.setVisibility(View.GONE);
        break;
      default:
        break;
    }
    // Max is set before progress because SeekBar clamps progress to the current max, which may
    // still be the previous row's duration.
    seekBar.setMax(state.getDuration());
    seekBar.setProgress(state.getPosition());
  }
}
