package com.allara.teamwork.ui.bot;

import unnamed.ChatKey;
import unnamed.Checks;
import unnamed.NonNull;
import unnamed.Nullable;

public class BotActionMenuController extends BotActionController {

    @NonNull
    public final BotActionMenu getActionMenu() {
        return this.actionMenu;
    }

    public BotActionMenuController(@NonNull Object host, @Nullable ChatKey chatSession, @NonNull BotActionMenu actionMenu) {
        super(host, chatSession);
        Checks.checkParameter(host, "host");
        Checks.checkParameter(actionMenu, "actionMenu");
        this.actionMenu = actionMenu;
    }

    public final void performBack() {
        if (this.actionMenu.getViewFlipper().getDisplayedChild() > 0) {
            this.actionMenu.showPrevious();
        }
    }

    @NonNull
    private final BotActionMenu actionMenu;
}
