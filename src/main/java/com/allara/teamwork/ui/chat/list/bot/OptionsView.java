/*
 * Lays out bot reply options as one horizontally scrolling row of chips, with a "more" hint under
 * each end of the row that shows while chips lie off screen in that direction. setOptions rebuilds
 * everything on each call: the scroll view, the hint row and one chip per option. It also wires a
 * scroll listener that shows or hides the hints from the scroll offset. A tap on a chip logs its
 * action type and passes the option to the OnOptionClickListener, and a long press shows the full,
 * possibly truncated, label in a popup below the chip.
 */
package com.allara.teamwork.ui.chat.list.bot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.HorizontalScrollViewWithListener;

import java.util.ArrayList;

import unnamed.ArticleMessage;
import unnamed.DebugLog;
import unnamed.ViewUtils;

public class OptionsView extends LinearLayout {

    /**
     * Read at tap time, so it may be set after setOptions; while it is null, taps are only logged.
     */
    private OnOptionClickListener listener;

    public void setOnOptionsListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Widest a chip label may grow, in dp, before it is cut off with an ellipsis.
     */
    private static final int MAX_ITEM_WIDTH_DP = 200;

    public OptionsView(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OptionsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public OptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setOptions(ArrayList<ArticleMessage.Button2> options) {
        // Discards the views from an earlier call, so each call replaces the row and hints.
        removeAllViews();

        HorizontalScrollViewWithListener scrollView = new HorizontalScrollViewWithListener(getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        // Scroll hints shown below the options row, on the left and right edges
        RelativeLayout hintLayout = new RelativeLayout(getContext());
        // 12 dp, used as both the width and the height of each hint arrow.
        int hintArrowWidth = (int) ViewUtils.dpToPixels(getContext(), 12);
        final LinearLayout leftMoreLayout = new LinearLayout(getContext());
        leftMoreLayout.setOrientation(HORIZONTAL);
        leftMoreLayout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView leftArrowImageView = new ImageView(getContext());
        leftArrowImageView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_s_less, R.color.icon_in_main_light_color));
        TextView leftHintTextView = new TextView(getContext());
        leftHintTextView.setText("more");
        leftHintTextView.setTextSize(10);
        leftHintTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_in_main_light_color));
        leftMoreLayout.addView(leftArrowImageView, new LinearLayout.LayoutParams(hintArrowWidth, hintArrowWidth));
        leftMoreLayout.addView(leftHintTextView);

        final LinearLayout moreLayout = new LinearLayout(getContext());
        moreLayout.setOrientation(HORIZONTAL);
        moreLayout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView arrowImageView = new ImageView(getContext());
        arrowImageView.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R.drawable.ic_s_more, R.color.icon_in_main_light_color));
        TextView hintTextView = new TextView(getContext());
        hintTextView.setText("more");
        hintTextView.setTextSize(10);
        hintTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_in_main_light_color));
        LinearLayout.LayoutParams params = new LayoutParams(hintArrowWidth, hintArrowWidth);
        // The text is added before the arrow here, the reverse of the left hint, so each arrow
        // sits at the outer edge.
        moreLayout.addView(hintTextView);
        moreLayout.addView(arrowImageView, params);

        // The left padding matches the row's global_edge padding, so the left hint lines up with
        // the first chip; the right side uses 5 dp.
        hintLayout.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.global_edge), 0, (int) ViewUtils.dpToPixels(getContext(), 5), 0);
        RelativeLayout.LayoutParams relativeParam1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParam1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams relativeParam2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hintLayout.addView(leftMoreLayout, relativeParam1);
        hintLayout.addView(moreLayout, relativeParam2);

        scrollView.setOnScrollListener(new HorizontalScrollViewWithListener.OnScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // The scroll view's last child is the row of chips, whose right edge gives the
                // full width of the content.
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                // Offsets are in pixels with 20 px of slack: the left hint hides while the offset
                // is within 20 px of the start.
                if (l <= 20) {
                    leftMoreLayout.setVisibility(INVISIBLE);
                } else {
                    leftMoreLayout.setVisibility(VISIBLE);
                }
                // The right hint hides within 20 px of the end, e.g. a row ending at 1000 px in a
                // 400 px wide scroll view hides it from offset 580 on; GONE, unlike the INVISIBLE
                // used on the left, also drops its space.
                if (l >= view.getRight() - scrollView.getWidth() - 20) {
                    moreLayout.setVisibility(GONE);
                } else {
                    moreLayout.setVisibility(VISIBLE);
                }
            }
        });

        // No scroll has happened yet, so the left hint starts hidden, and the right hint stays
        // visible until the first scroll event.
        leftMoreLayout.setVisibility(View.INVISIBLE);

        LinearLayout rowLayout = new LinearLayout(getContext());
        // global_edge on both sides, 3 dp above and 1 dp below the chips.
        rowLayout.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.global_edge), (int) ViewUtils.dpToPixels(getContext(), 3), getContext().getResources().getDimensionPixelSize(R.dimen.global_edge), (int) ViewUtils.dpToPixels(getContext(), 1));
        rowLayout.setOrientation(HORIZONTAL);
        // One chip per option, in list order; an empty list yields an empty row, with the hint
        // line still added.
        for (final ArticleMessage.Button2 button : options) {
            FrameLayout optionView = new FrameLayout(getContext());
            optionView.setBackgroundResource(R.drawable.article_bottom);

            optionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap logs the action type and passes the option to the listener
                    // registered through setOnOptionsListener, if any.
                    DebugLog.logInfo("Bot", "Bot Choice: " + button.getActionType());
                    if (listener != null) {
                        listener.onOptionClick(button);
                    }
                }
            });

            // Returning true consumes the long press, so the click handler does not also fire.
            optionView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showPopup(view, button.getDisplay());
                    return true;
                }
            });

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(VERTICAL);
            ViewUtils.setBackgroundCompat(linearLayout, ViewUtils.getThemeSelectorDrawable(getContext()));
            int leftPx = (int) ViewUtils.dpToPixels(getContext(), 15);
            int rightPx = (int) ViewUtils.dpToPixels(getContext(), 5);
            // 15 dp on the left and right, 5 dp on the top and bottom.
            linearLayout.setPadding(leftPx, rightPx, leftPx, rightPx);

            TextView textView = new TextView(getContext());
            textView.setMaxWidth((int) ViewUtils.dpToPixels(getContext(), MAX_ITEM_WIDTH_DP));
            // Labels stay on one line and are cut with an ellipsis past 200 dp; the long-press
            // popup shows the whole text.
            textView.setMaxLines(1);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            String result = button.getDisplay();
            textView.setText(result);
            textView.setTextSize(12);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_in_main_light_color));
            linearLayout.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            optionView.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // Replaces params, first used for the hint arrow, with a fresh object for each chip;
            // the 8 dp right margin is the gap between chips.
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int rightMargin = (int) ViewUtils.dpToPixels(getContext(), 8);
            params.rightMargin = rightMargin;
            rowLayout.addView(optionView, params);
        }
        scrollView.addView(rowLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // The chip row sits on top and the hint line directly below it.
        addView(scrollView, new LinearLayoutCompat.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(hintLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows text in a bubble anchored under view, 5 dp below its bottom edge.
     */
    private void showPopup(View view, String text) {
        PopupWindow window = new PopupWindow(getContext());

        TextView textView = new TextView(getContext());
        textView.setBackgroundResource(R.drawable.article_tip);
        textView.setText(text);
        textView.setTextSize(12);
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        int padding = (int) ViewUtils.dpToPixels(getContext(), 8);
        textView.setPadding(padding, padding, padding, padding);

        // A transparent window background leaves only the article_tip drawable visible around the
        // text.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFocusable(true);
        window.setWidth(LayoutParams.WRAP_CONTENT);
        window.setHeight(LayoutParams.WRAP_CONTENT);
        window.setContentView(textView);
        int yoff = (int) ViewUtils.dpToPixels(getContext(), 5);
        window.showAsDropDown(view, 0, yoff);
    }

    /**
     * Receives the Button2 of the tapped chip.
     */
    public interface OnOptionClickListener {
        void onOptionClick(ArticleMessage.Button2 option);
    }
}
