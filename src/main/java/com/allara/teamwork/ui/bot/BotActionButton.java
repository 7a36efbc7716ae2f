/*
 * Builds one tappable row for a bot action: a weighted title label whose color follows the
 * action's "titleStyle" property, plus a trailing arrow only for submenu actions. The action is
 * kept for later lookup through getAction. A small lazily created map caches child lookups by id
 * until it is cleared.
 */
package com.allara.teamwork.ui.bot;

import com.allara.teamwork.R;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import unnamed.BotAction;
import unnamed.ViewUtils;

public final class BotActionButton extends LinearLayout {
    /**
     * Created on the first findCachedView call, so it stays null until a lookup is made.
     */
    private HashMap<Integer, View> viewCache;

    public BotActionButton(@NonNull final BotAction action, @NonNull final Context context) {
        super(context);
        Intrinsics.checkParameterIsNotNull(action, "action");
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.action = action;

        // optString yields an empty string when the property is absent, which matches neither
        // named style and falls through to the default color below.
        String titleStyle = action.getProperties().optString("titleStyle");
        ViewCompat.setBackground((View) this, ViewUtils.getThemeSelectorDrawable(context));
        setOrientation(HORIZONTAL);
        setGravity(16);
        TextView textView = new TextView(context);
        textView.setText(action.getTitle());
        textView.setTextSize(16);
        if (Intrinsics.areEqual((Object) titleStyle, (Object) BotAction.UiStyleValues.TitleStyles.names.primary())) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.bot_action_primary_text));
        } else if (Intrinsics.areEqual((Object) titleStyle, (Object) BotAction.UiStyleValues.TitleStyles.names.secondary())) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.bot_action_secondary_text));
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
        }
        int horizontalPadding = (int) ViewUtils.dpToPixels(context, (float) 15);
        int verticalPadding = (int) ViewUtils.dpToPixels(context, (float) 12);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        // Zero width with weight 1 lets the title take all the width the arrow leaves over, so the
        // arrow stays pinned to the right edge.
        addView((View) textView, new LayoutParams(0, -2, 1.0f));
        // actions that open a submenu get a trailing arrow
        if (Intrinsics.areEqual((Object) action.getType(), (Object) (BotAction.ShowSubmenu.Types.type()))) {
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.ic_bot_submenu_arrow);
            arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            arrow.setColorFilter(ContextCompat.getColor(context, R.color.icon_tint_secondary), PorterDuff.Mode.MULTIPLY);
            addView((View) arrow, new LayoutParams((int) ViewUtils.dpToPixels(context, (float) 24), (int) ViewUtils.dpToPixels(context, (float) 24)));
            ((LayoutParams) arrow.getLayoutParams()).rightMargin = horizontalPadding / 2;
        }
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = this.viewCache.get(Integer.valueOf(id));
        // A missing id stores null, and a null hit looks the same as no entry, so that id is
        // searched again on every call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    /**
     * Only empties the map; the next lookup fills it again from the current view tree.
     */
    public void clearCachedViews() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @NonNull
    private final BotAction action;

    @NonNull
    public final BotAction getAction() {
        return this.action;
    }
}
