/*
 * Holds a stack of bot menu pages inside a ViewFlipper and moves between them with sliding
 * animations. Each addPage call appends a scrollable page whose index is the number of pages
 * already added, so only the first page lacks a back row. Buttons and the back row only forward
 * taps to the controller. The controller is read at tap time and may be set after pages are built;
 * while it is null, taps do nothing.
 */
package com.allara.teamwork.ui.bot;

import com.allara.teamwork.R;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

import unnamed.BotAction;
import unnamed.ViewUtils;

public final class BotActionMenu {

    @NonNull
    public final Context getContext() {
        return this.context;
    }

    public final boolean getAddUpperShadow() {
        return this.addUpperShadow;
    }

    @NonNull
    public final ViewFlipper getViewFlipper() {
        return this.viewFlipper;
    }

    public BotActionMenu(@NonNull Context context, boolean addUpperShadow) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        this.addUpperShadow = addUpperShadow;
        this.viewFlipper = new ViewFlipper(this.context);
        // With this off, the flipper sizes itself from the displayed page rather than the tallest
        // one, since ViewFlipper keeps the other pages GONE.
        this.viewFlipper.setMeasureAllChildren(false);
    }

    public final void setController(@Nullable BotActionMenuController controller) {
        this.controller = controller;
    }

    @Nullable
    public final BotActionMenuController getController() {
        return this.controller;
    }

    /**
     * Forward moves slide the new page in from the right; ViewFlipper wraps to the first page
     * after the last.
     */
    public final void showNext() {
        this.viewFlipper.setInAnimation(this.context, R.anim.slide_in_right);
        this.viewFlipper.setOutAnimation(this.context, R.anim.slide_out_left);
        this.viewFlipper.showNext();
    }

    /**
     * Mirrored animations, so going back slides the page in from the left.
     */
    public final void showPrevious() {
        this.viewFlipper.setInAnimation(this.context, R.anim.slide_in_left);
        this.viewFlipper.setOutAnimation(this.context, R.anim.slide_out_right);
        this.viewFlipper.showPrevious();
    }

    //addPageByActionsJA
    public final void addPage(@NonNull JSONArray actionsJA, @NonNull Context context) {
        Intrinsics.checkParameterIsNotNull(actionsJA, "actionsJA");
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Read before adding, so the first page gets index 0, the second 1, and so on; buildPage
        // relies on this to decide on the back row.
        int childCount = this.viewFlipper.getChildCount();
        ArrayList actions = new ArrayList();
        int i = 0;
        for (int length = actionsJA.length(); i < length; ++i) {
            BotAction action = BotAction.UiStyleValues.fromJson(actionsJA.optJSONObject(i));
            // Entries for which fromJson returns null are skipped, so a page can show fewer
            // buttons than the array has entries.
            if (action != null) {
                actions.add(action);
            }
        }

        this.viewFlipper.addView(this.buildPage(childCount, actions, context));
    }

    //addPageByActions
    public final void addPage(@NonNull ArrayList<BotAction> actions, @NonNull Context context) {
        Intrinsics.checkParameterIsNotNull(actions, "actions");
        Intrinsics.checkParameterIsNotNull(context, "context");
        int childCount = this.viewFlipper.getChildCount();
        this.viewFlipper.addView(this.buildPage(childCount, actions, context));
    }

    //buildPage(scrollView)
    private final View buildPage(int pageIndex, ArrayList<BotAction> actions, Context context) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout rootView = new LinearLayout(context);
        rootView.setBackgroundColor(-1);
        rootView.setOrientation(LinearLayout.VERTICAL);
        // pages after the first get a back button
        if (pageIndex > 0) {
            RelativeLayout backBtn = new RelativeLayout(context);
            backBtn.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                public final void onClick(View it) {
                    // Looked up on each tap, so a controller set after the page was built still
                    // receives it.
                    BotActionMenuController controller = BotActionMenu.this.getController();
                    if (controller != null) {
                        controller.performBack();
                    }

                }
            }));
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.ic_bot_menu_back);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) ViewUtils.dpToPixels(context, (float) 24), (int) ViewUtils.dpToPixels(context, (float) 24));
            iconParams.addRule(15);
            int horizontalPadding = (int) ViewUtils.dpToPixels(context, (float) 15);
            int verticalPadding = (int) ViewUtils.dpToPixels(context, (float) 12);
            backBtn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            backBtn.addView((View) icon, iconParams);
            rootView.addView((View) backBtn, new LinearLayout.LayoutParams(-1, -2));
            View line = new View(context);
            line.setBackgroundColor(ContextCompat.getColor(context, R.color.bot_menu_divider));
            // The height is a raw 1 pixel, not converted from dp, so the divider stays one pixel
            // thick on every screen density.
            rootView.addView(line, new LinearLayout.LayoutParams(-1, 1));
        }

        int size = actions.size();
        for (int index = 0; index < size; index++) {
            Object element = actions.get(index);
            Intrinsics.checkExpressionValueIsNotNull(element, "actions[index]");
            // A final copy, so each listener captures the action for its own row.
            final BotAction action = (BotAction) element;
            BotActionButton actionBtn = new BotActionButton(action, context);

            actionBtn.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                public final void onClick(View it) {
                    BotActionMenuController controller = BotActionMenu.this.getController();
                    if (controller != null) {
                        controller.performAction(action);
                    }

                }
            }));
            rootView.addView((View) actionBtn, new LinearLayout.LayoutParams(-1, -2));
            View line = new View(context);
            line.setBackgroundColor(ContextCompat.getColor(context, R.color.bot_menu_divider));
            // A divider follows every button, including the last one on the page.
            rootView.addView(line, new LinearLayout.LayoutParams(-1, 1));
        }

        rootView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        scrollView.addView((View) rootView);
        return (View) scrollView;
    }

    @NonNull
    private final Context context;
    private final boolean addUpperShadow;
    @Nullable
    private BotActionMenuController controller;
    @NonNull
    private final ViewFlipper viewFlipper;
}
