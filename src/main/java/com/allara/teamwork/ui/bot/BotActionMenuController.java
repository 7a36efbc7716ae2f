/*
 * Ties the action controller to one BotActionMenu, so the menu's back row can step its flipper to
 * the previous page.
 */
package com.allara.teamwork.ui.bot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

import unnamed.ChatKey;

public class BotActionMenuController extends BotActionController {

    @NonNull
    public final BotActionMenu getActionMenu() {
        return this.actionMenu;
    }

    public BotActionMenuController(@NonNull Object host, @Nullable ChatKey chatSession, @NonNull BotActionMenu actionMenu) {
        super(host, chatSession);
        Intrinsics.checkParameterIsNotNull(host, "host");
        Intrinsics.checkParameterIsNotNull(actionMenu, "actionMenu");
        this.actionMenu = actionMenu;
    }

    public final void performBack() {
        // On the first page nothing happens; without this check, showPrevious would wrap around to
        // the last page.
        if (this.actionMenu.getViewFlipper().getDisplayedChild() > 0) {
            this.actionMenu.showPrevious();
        }
    }

    @NonNull
    private final BotActionMenu actionMenu;
}
