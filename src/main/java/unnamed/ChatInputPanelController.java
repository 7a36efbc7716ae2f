/*
 * Coordinates the chat input area: an action bar, a text input panel, a voice record panel, a file
 * panel and a reply preview, all built from one root view at construction. Toolbar clicks and
 * outside callers go through switchPanel, which hides the keyboard and any bot actions before
 * applyPanel shows the chosen panel and hides the others. applyPanel may also slide the bottom
 * container's margin. A per-panel bit mask set through setPanelFlag decides whether each panel and
 * its toolbar button are enabled. A saved draft for the chat is handed to the text panel and can
 * restore a reply preview.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.chat.ChatDraft;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.view.ReplyPreviewView;

public class ChatInputPanelController {
    /**
     * Bit mask of enabled panels, one bit per type via flagBit; starting at zero, isPanelFlagSet
     * reports false for every panel until setPanelFlag sets its bit.
     */
    private int panelFlags = 0;
    /**
     * Panel currently shown; switchPanel compares against it to drop repeat requests, and
     * applyPanel overwrites it before touching any view.
     */
    private int currentPanel = PanelType.PANEL_TEXT;

    private ChatFragment chatFragment;
    private View panelView;
    private ActionBarView toolbarPanel;
    private TextInputPanel textPanel;
    private VoiceRecordPanel voicePanel;
    private MultimediaPanelView filePanel;
    private FrameLayout bottomContainer;
    private ReplyPreviewView replyPreview;

    /**
     * chatFragment must be assigned before initViews runs, because initViews reads the account and
     * chat from it to load the draft.
     */
    public ChatInputPanelController(ChatFragment chatFragment, View view) {
        this.chatFragment = chatFragment;
        initViews(view);
    }

    private void initViews(View view) {
        panelView = view.findViewById(R.id.chat_toolbar_panel);

        toolbarPanel = new ActionBarView(view, this);
        toolbarPanel.setListener(new ActionBarView.ActionBarListener() {
            @Override
            public void onFirstClick() {
                switchPanel(PanelType.PANEL_TEXT, true);
            }

            @Override
            public void onSecondClick() {
                switchPanel(PanelType.PANEL_VOICE, true);
            }

            @Override
            public void onThirdClick() {
                switchPanel(PanelType.PANEL_FILE, true);
            }

            @Override
            public void onFourthClick() {
                if (chatFragment != null)
                    chatFragment.showBotActions();
            }
        });

        // The draft is looked up before the text panel is built so the panel can be created with
        // it; it may be null, as the reply check below allows.
        ChatDraft draft = ServiceLocator.getChatManager().getDraft(getChatFragment().getAccount().getTbId(),
                getChatFragment().getChat().getId());

        bottomContainer = (FrameLayout) view.findViewById(R.id.bottom_container);

        textPanel = new TextInputPanel(view, this, draft);
        voicePanel = new VoiceRecordPanel(view, this);
        filePanel = new MultimediaPanelView(view, this);
        replyPreview = (ReplyPreviewView) view.findViewById(R.id.reply_preview);
        replyPreview.setOnViewListener(new ReplyPreviewView.ReplyPreviewListener() {
            @Override
            public void onReplyClick(View v) {

            }

            @Override
            public void onAttachmentClick(View v) {
                replyPreview.clearReplyMessage();
                replyPreview.dismissReply();
            }
        });

        // Runs after the preview's listener is attached, so a reply restored from the draft
        // already responds to its attachment click.
        if (draft != null && draft.getReplyMessage() != null) {
            showReply(draft.getReplyMessage());
        }

        // Calls applyPanel directly because currentPanel already equals PANEL_TEXT here and
        // switchPanel would return at once; no animation runs on first layout.
        applyPanel(currentPanel, false);
    }

    public void showPanel() {
        panelView.setVisibility(View.VISIBLE);
    }

    public void hidePanel() {
        panelView.setVisibility(View.GONE);
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    public View getPanelView() {
        return panelView;
    }

    public ActionBarView getToolbarPanel() {
        return toolbarPanel;
    }

    public TextInputPanel getTextPanel() {
        return textPanel;
    }

    public VoiceRecordPanel getVoicePanel() {
        return voicePanel;
    }

    public MultimediaPanelView getFilePanel() {
        return filePanel;
    }

    public ReplyPreviewView getReplyPreview() {
        return replyPreview;
    }

    /**
     * Pushes one type's flag into both the panel and its toolbar button so they match; a type
     * outside the three cases is ignored.
     */
    public void refreshPanel(int panelType) {
        switch (panelType) {
            case PanelType.PANEL_TEXT: {
                boolean enabled = isPanelFlagSet(PanelType.PANEL_TEXT);
                textPanel.setInputEnabled(enabled);
                toolbarPanel.setButtonEnabled(PanelType.PANEL_TEXT, enabled);
                break;
            }
            case PanelType.PANEL_VOICE: {
                boolean enabled = isPanelFlagSet(PanelType.PANEL_VOICE);
                voicePanel.setEnabledState(enabled);
                toolbarPanel.setButtonEnabled(PanelType.PANEL_VOICE, enabled);
                break;
            }
            case PanelType.PANEL_FILE: {
                boolean enabled = isPanelFlagSet(PanelType.PANEL_FILE);
                filePanel.setEnabledState(enabled);
                toolbarPanel.setButtonEnabled(PanelType.PANEL_FILE, enabled);
                break;
            }
        }
    }

    /**
     * Example: setPanelFlag(PanelType.PANEL_VOICE, true) ORs in 1 << 2 = 4, then refreshPanel
     * enables the voice panel and its button; passing false clears that same bit.
     */
    public void setPanelFlag(int panelType, boolean flag) {
        // Each panel type has its own bit in the mask, so changing one flag leaves the others alone.
        if (flag)
            panelFlags |= flagBit(panelType);
        else
            panelFlags &= ~flagBit(panelType);

        refreshPanel(panelType);
    }

    private boolean isPanelFlagSet(int panelType) {
        // Checks only the bit that belongs to this panel type.
        return (panelFlags & flagBit(panelType)) == flagBit(panelType);
    }

    /**
     * Shifts 1 left by the type value: PANEL_TEXT 1 gives 2, PANEL_VOICE 2 gives 4, PANEL_FILE 3
     * gives 8, so no two types share a bit.
     */
    private static int flagBit(int panelType) {
        return 1 << panelType;
    }

    public int getCurrentPanel() {
        return currentPanel;
    }

    /**
     * A request for the panel already shown returns before any side effect; otherwise the focused
     * view's keyboard and any open bot actions are closed before applyPanel runs.
     */
    public void switchPanel(int panelType, boolean animate) {
        if (currentPanel == panelType) return;
        if (chatFragment != null && chatFragment.getActivity() != null &&
                chatFragment.getActivity().getCurrentFocus() != null) {
            chatFragment.hideKeyboard(chatFragment.getActivity().getCurrentFocus());
        }

        if (chatFragment != null) {
            if (chatFragment.isBotActionShown()) {
                chatFragment.hideBotActions();
            }
        }

        applyPanel(panelType, animate);
    }

    /**
     * oldPanel is captured before currentPanel changes, because the voice and file cases expand
     * the margin only when leaving the text panel.
     */
    private void applyPanel(int panelType, boolean animate) {
        int oldPanel = currentPanel;
        currentPanel = panelType;
        switch (panelType) {
            case PanelType.PANEL_TEXT:
                textPanel.show();
                toolbarPanel.setMode(PanelType.PANEL_TEXT);
                // With text already typed, the send control takes the toolbar's place; with empty
                // input the toolbar shows without a title and send is hidden.
                if (!TextUtils.isEmpty(textPanel.getInputText())) {
                    toolbarPanel.hide();
                    textPanel.setSendVisible(true);
                } else {
                    toolbarPanel.show();
                    toolbarPanel.setTitleVisible(false);
                    textPanel.setSendVisible(false);
                }

                // Collapsing moves the margin from zero to the negative panel height, and the
                // voice overlay and file panel are hidden only in onAnimationEnd, so they stay
                // visible while sliding away.
                if (animate) {
                    animateBottomMargin(false, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            voicePanel.hideOverlay();
                            filePanel.hide();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                } else {
                    voicePanel.hideOverlay();
                    filePanel.hide();
                }

                break;
            case PanelType.PANEL_VOICE:
                toolbarPanel.setMode(PanelType.PANEL_VOICE);
                toolbarPanel.setTitleVisible(true);
                toolbarPanel.setTitle(chatFragment.getString(R.string.button_voice));
                toolbarPanel.show();
                textPanel.hide();
                voicePanel.showOverlay();
                filePanel.hide();

                // Moving straight between voice and file skips the animation and leaves the margin
                // where the earlier expand put it.
                if (oldPanel == PanelType.PANEL_TEXT) {
                    if (animate) animateBottomMargin(true, null);
                }
                break;
            case PanelType.PANEL_FILE:
                toolbarPanel.setMode(PanelType.PANEL_FILE);
                toolbarPanel.setTitleVisible(true);
                toolbarPanel.setTitle(chatFragment.getString(R.string.button_file));
                toolbarPanel.show();
                textPanel.hide();
                voicePanel.hideOverlay();
                filePanel.show();

                if (oldPanel == PanelType.PANEL_TEXT) {
                    if (animate) animateBottomMargin(true, null);
                }
                break;
        }
    }

    /**
     * A null reply dismisses the preview instead of showing one, so callers can pass null to clear
     * it.
     */
    public void showReply(ChatMessage replyMessage) {
        if (replyMessage != null) {
            replyPreview.showReplyAnimated(chatFragment.getTeamworkApplication(), chatFragment.getAccount(), replyMessage, true);
        } else {
            replyPreview.dismissReply();
        }
    }

    // Animates the bottom margin of the container between the negative panel height and zero
    private void animateBottomMargin(boolean expanding, Animator.AnimatorListener listener) {
        // Expanding runs the factor from 1 to 0 and collapsing from 0 to 1; the margin is the
        // negative panel height times the factor. Example with a 240 px panel: expanding starts at
        // -240, passes -120 halfway and ends at 0.
        float fromValue = expanding ? 1 : 0;
        float toValue = expanding ? 0 : 1;
        int maxDeltaMargin = -chatFragment.getResources().getDimensionPixelSize(R.dimen.multimedia_panel_max_height);

        final int deltaMargin = maxDeltaMargin;
        ValueAnimator animator = new ValueAnimator();
        animator.setFloatValues(fromValue, toValue);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // The cast requires the container's parent to be a LinearLayout; the params are
                // changed in place, which is why requestLayout follows.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
                params.bottomMargin = (int) (deltaMargin * value);
                bottomContainer.requestLayout();
            }
        });

        if (listener != null) {
            animator.addListener(listener);
        }

        animator.setTarget(bottomContainer);
        animator.start();
    }

    /**
     * Panel ids used by switchPanel, applyPanel and the flag mask; they start at 1, so bit value 1
     * in the mask is never used.
     */
    public static class PanelType {
        /**
         * Values are mapped to separate bits in the flag mask.
         */
        public static final int PANEL_TEXT = 0x1;
        public static final int PANEL_VOICE = 0x2;
        public static final int PANEL_FILE = 0x3;
    }
}
