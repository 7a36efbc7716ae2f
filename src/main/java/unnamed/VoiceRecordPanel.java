/*
 * Runs press-and-hold voice recording from the record button: pressing starts a recording with any
 * reply message attached, dragging off the button switches the UI to a release-to-cancel state
 * with a colour reveal, and lifting the finger either keeps or discards the recording depending on
 * where it lifts. updateElapsed takes elapsed milliseconds and updates the timer text, switching
 * to a countdown near the sender's limit and vibrating at set points. The recording lives in the
 * AudioSessionManager from the chat fragment; this class starts, keeps or removes its current item
 * and reflects that in the toolbar, timer and button.
 */
package unnamed;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import at.markushi.ui.RevealColorView;

import org.json.JSONObject;

import com.allara.teamwork.ui.chat.AudioSessionManager;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.MessageAudioPlayer;

public class VoiceRecordPanel {
    private ChatInputPanelController host;
    private View recordOverlay;
    private RevealColorView revealView;
    private TextView timerText;
    private FrameLayout recordButton;
    private ImageView recordIcon;
    /**
     * Scratch buffers reused across hit tests instead of being allocated for each touch event.
     */
    private Rect buttonRect = new Rect();
    private int[] buttonLocation = new int[2];
    private AudioSessionManager recorder;
    private MessageAudioPlayer voiceSession;
    private Vibrator vibrator;
    /**
     * True while the UI shows release-to-cancel; lets updateCancelState change the UI only when
     * the finger crosses the button's edge rather than on every move.
     */
    private boolean cancelling;

    /**
     * Takes the recorder and the audio player from the chat fragment, so the fragment must already
     * provide them when this panel is built.
     */
    public VoiceRecordPanel(View rootView, ChatInputPanelController host) {
        this.host = host;

        recorder = getChat().getChatMenuHelper();
        voiceSession = getChat().getChatInputHandler();
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        bindViews(rootView);
    }

    private void bindViews(View parentView) {
        recordOverlay = parentView.findViewById(R.id.holder_record_overlay);
        revealView = (RevealColorView) parentView.findViewById(R.id.reveal_view);
        // After the first global layout the listener removes itself and hides the reveal view, so
        // the view gets laid out once but then starts hidden; removeOnGlobalLayoutListener exists
        // from Jelly Bean, older versions use the deprecated name.
        revealView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                if (DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                    revealView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    revealView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                revealView.setVisibility(View.GONE);
            }
        });

        timerText = (TextView) parentView.findViewById(R.id.tv_timer);
        recordButton = (FrameLayout) parentView.findViewById(R.id.btn_record);
        recordIcon = (ImageView) parentView.findViewById(R.id.iv_record);

        recordButton.setBackgroundResource(R.drawable.round_action_button);
        recordIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.icn_chat_record, R.color.chat_record_input_button_foreground_tint));

        // Returning true for every event keeps the button as the gesture's target, so it receives
        // the moves and the final up after the down.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Once the audio permission check passes, the UI switches to recording,
                        // the audio player is stopped, and recording starts with the reply message
                        // as JSON, or null when no reply is set.
                        if (PermissionHelper.INSTANCE.checkPermission(getChat(), PermissionKind.Audio, 1, true)) {
                            showRecordingState();
                            voiceSession.stop();

                            JSONObject jsonObject = null;

                            if (host.getReplyPreview().getReplyMessage() != null) {
                                jsonObject = ChatMessage.toJson(host.getReplyPreview().getReplyMessage());
                                jsonObject = ChatMessage.fromJson(jsonObject, 0);
                            }

                            recorder.start(jsonObject);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        float x = event.getRawX();
                        float y = event.getRawY();

                        // Lifting outside the button discards the recording; lifting inside keeps
                        // it through archiveCurrent and clears the reply that was attached when
                        // recording started. Both paths return the UI to idle.
                        boolean isInButton = ViewUtils.isPointInView(recordButton, buttonRect, buttonLocation, (int) x, (int) y);

                        if (!isInButton) {
                            recorder.removeCurrent();
                        } else {
                            recorder.archiveCurrent();
                            host.getReplyPreview().hideReply();
                            host.getReplyPreview().clearReplyMessage();
                        }

                        showIdleState();
                        break;

                    // A cancelled gesture always discards the recording, wherever the finger was.
                    case MotionEvent.ACTION_CANCEL:
                        recorder.removeCurrent();
                        showIdleState();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX();
                        float dy = event.getRawY();

                        updateCancelState((int) dx, (int) dy);
                        break;
                }

                return true;
            }
        });
    }

    public void showOverlay() {
        recordOverlay.setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        recordOverlay.setVisibility(View.GONE);
    }

    /**
     * Disabling also discards any recording in progress.
     */
    public void setEnabledState(boolean isEnabled) {
        if (isEnabled) {
            ViewCompat.setAlpha(recordButton, 1f);
            recordButton.setEnabled(true);
        } else {
            ViewCompat.setAlpha(recordButton, 0.5f);
            recordButton.setEnabled(false);

            if (recorder.getCurrent() != null) {
                recorder.removeCurrent();
            }
        }
    }

    public void showRecordingState() {
        recordButton.setBackgroundResource(R.drawable.round_action_button_recording);
        recordIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.icn_chat_record, R.color.chat_record_input_button_recording_foreground_tint));

        // The format prints minutes with at least one digit and seconds with two, so a fresh
        // recording shows "0:00".
        String elapsedText = String.format("%01d:%02d", 0, 0);

        timerText.setText(elapsedText);
        timerText.setTextColor(ContextCompat.getColor(getContext(), R.color.holo_red_light));
        timerText.setVisibility(View.VISIBLE);

        host.getToolbarPanel().setTitle(getContext().getString(R.string.message_voice_slide_to_cancel));
        host.getToolbarPanel().setTitleColor(ContextCompat.getColor(getContext(), R.color.teal_700));
    }

    public void showIdleState() {
        recordButton.setBackgroundResource(R.drawable.round_action_button);
        recordIcon.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.icn_chat_record, R.color.chat_record_input_button_foreground_tint));

        // Closes the cancel reveal if it is showing.
        hideRevealOverlay();

        timerText.setVisibility(View.GONE);
        timerText.setTextColor(ContextCompat.getColor(getContext(), R.color.holo_red_light));

        host.getToolbarPanel().setTitle(getContext().getString(R.string.text_input_hint));
        host.getToolbarPanel().setTitleColor(ContextCompat.getColor(getContext(), R.color.teal_700));
    }

    /**
     * Converts milliseconds to whole seconds rounding down, so 65400 becomes 65 and shows "1:05".
     * The text and stored position change only when that second differs from the current
     * recording's position.
     */
    public void updateElapsed(int elapsed) {
        int newElapsed = (int) Math.floor(elapsed / 1000f);

        if (recorder.getCurrent() != null && recorder.getCurrent().getPosition() != newElapsed) {
            recorder.getCurrent().setPosition(newElapsed);

            int minute = newElapsed / 60;
            int seconds = newElapsed % 60;
            String elapsedText = String.format("%01d:%02d", minute, seconds);

            // Within 10 seconds of the sender's threshold the timer shows the countdown string
            // with the remaining seconds; with a limit of 60, second 52 shows 8. The vibrations at
            // 10 and 5 remaining seconds fire once each because this block runs only on a new
            // second.
            if (TeamworkMessageSender.getThresholdLimit() - newElapsed <= 10) {
                elapsedText = getContext().getString(R.string.message_voice_record_limiting, Integer.toString((int) (TeamworkMessageSender.getThresholdLimit() - newElapsed)));
            }

            timerText.setText(elapsedText);
            if (TeamworkMessageSender.getThresholdLimit() - newElapsed == 10) {
                vibrator.vibrate(100);
            }
            if (TeamworkMessageSender.getThresholdLimit() - newElapsed == 5) {
                vibrator.vibrate(200);
            }
        }
        // The 300 ms vibration at the limit sits outside the new-second check, so it fires on
        // every call made during that second, even with no current recording.
        if (TeamworkMessageSender.getThresholdLimit() - newElapsed == 0) {
            vibrator.vibrate(300);
        }
    }

    /**
     * Hit-tests the raw screen point against the button; leaving it turns the title and timer
     * white and reveals the overlay, returning restores the slide-to-cancel title and colours and
     * hides the overlay.
     */
    private void updateCancelState(int x, int y) {
        boolean isInButton = ViewUtils.isPointInView(recordButton, buttonRect, buttonLocation, x, y);

        if (!isInButton) {
            DebugLog.logInfo("CancelVoice", "Not in Record Button");

            if (!cancelling) {
                DebugLog.logInfo("CancelVoice", "Update UI to Release to Cancel");

                host.getToolbarPanel().setTitle(getContext().getString(R.string.message_voice_release_to_cancel));
                host.getToolbarPanel().setTitleColor(Color.WHITE);

                timerText.setTextColor(Color.WHITE);

                revealOverlay();

                cancelling = true;
            }
        } else {
            DebugLog.logInfo("CancelVoice", "In Record Button");

            if (cancelling) {
                DebugLog.logInfo("CancelVoice", "Update UI to Drag off to Cancel");

                host.getToolbarPanel().setTitle(getContext().getString(R.string.message_voice_slide_to_cancel));
                host.getToolbarPanel().setTitleColor(ContextCompat.getColor(getContext(), R.color.teal_700));

                timerText.setTextColor(ContextCompat.getColor(getContext(), R.color.holo_red_light));

                hideRevealOverlay();

                cancelling = false;
            }
        }
    }

    /**
     * The reveal is centred on the reveal view's centre relative to the panel view, shifted down
     * by half the input button size, with the button's width as the radius argument; the view
     * becomes visible as the 250 ms animation starts.
     */
    private void revealOverlay() {
        int circleRadius = recordButton.getWidth();
        Point center = getCenterOffset(host.getPanelView(), revealView);

        revealView.reveal(
                center.x, center.y + getContext().getResources().getDimensionPixelSize(R.dimen.chat_input_panel_button_size) / 2,
                ContextCompat.getColor(getContext(), R.color.chat_record_input_button_recording_foreground_tint),
                circleRadius, 250, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        revealView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Returns early when already hidden, so calls from showIdleState without a reveal do nothing;
     * otherwise it animates to the reply panel background colour over 250 ms and sets the view
     * GONE when the animation ends.
     */
    private void hideRevealOverlay() {
        if (revealView.getVisibility() == View.GONE) {
            return;
        }

        Point center = getCenterOffset(host.getPanelView(), revealView);

        revealView.hide(
                center.x, center.y + getContext().getResources().getDimensionPixelSize(R.dimen.chat_input_panel_button_size) / 2,
                ContextCompat.getColor(getContext(), R.color.chat_input_reply_panel_background),
                0, 250, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        revealView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    /**
     * Centre of child in the parent's coordinates, from their screen positions: a parent at (0,
     * 1000) and a 100 by 60 child at (20, 1100) give (70, 130).
     */
    private Point getCenterOffset(View parent, View child) {
        int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);

        int[] childLocation = new int[2];
        child.getLocationOnScreen(childLocation);

        childLocation[0] = childLocation[0] - parentLocation[0] + (child.getWidth() / 2);
        childLocation[1] = childLocation[1] - parentLocation[1] + (child.getHeight() / 2);

        return new Point(childLocation[0], childLocation[1]);
    }

    /**
     * Resolved through the host on each call rather than cached.
     */
    private ChatFragment getChat() {
        return host.getChatFragment();
    }

    private Context getContext() {
        return host.getChatFragment().getContext();
    }
}
