/*
 * Abstract text style that draws its range in the paint's link colour with an underline.
 * Subclasses decide what onClick does and who calls it.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.view.View;

/**
 * 使用span实现下划线超链接
 */
public abstract class UnderlineLinkSpan extends CharacterStyle implements
        UpdateAppearance {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(true);
    }

    public abstract void onClick(View view);
}
