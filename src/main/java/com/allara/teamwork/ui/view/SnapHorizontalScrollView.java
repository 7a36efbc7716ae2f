package com.allara.teamwork.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller for a row of equal-width items that comes to rest with an item at the left
 * edge: a fling moves one item in its direction, a slow drag settles on the nearest item. The
 * content starts with the left padding given to setPaddingLeft before the first item.
 */
public class SnapHorizontalScrollView extends HorizontalScrollView {

    private int itemCount;
    private int itemWidth;
    private int contentPaddingLeft;
    private int activeItem;
    private boolean flung;

    public SnapHorizontalScrollView(Context context) {
        super(context);
    }

    /**
     * Left padding of the content before the first item; a snapped item sits this far from the
     * left edge, as the first item does before any scroll.
     */
    public void setPaddingLeft(int paddingLeft) {
        this.contentPaddingLeft = paddingLeft;
    }

    /**
     * Number of items and the distance from one item's start to the next.
     */
    public void setItemData(int itemCount, int itemWidth) {
        this.itemCount = itemCount;
        this.itemWidth = itemWidth;
        this.activeItem = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            flung = false;
        }
        boolean handled = super.onTouchEvent(ev);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
            snapTo(nearestItem());
        }
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        if (itemWidth <= 0 || itemCount <= 0) {
            super.fling(velocityX);
            return;
        }
        flung = true;
        // A positive velocity moves the content towards later items; a drag that already passed
        // more than one item keeps the item it reached.
        int current = nearestItem();
        if (velocityX > 0) {
            snapTo(Math.max(current, activeItem + 1));
        } else if (velocityX < 0) {
            snapTo(Math.min(current, activeItem - 1));
        } else {
            snapTo(current);
        }
    }

    private int nearestItem() {
        if (itemWidth <= 0) {
            return 0;
        }
        return Math.round((float) (getScrollX() + contentPaddingLeft - itemStart(0)) / itemWidth);
    }

    /**
     * Start of an item in content coordinates.
     */
    private int itemStart(int index) {
        return contentPaddingLeft + index * itemWidth;
    }

    private void snapTo(int index) {
        if (itemWidth <= 0 || itemCount <= 0) {
            return;
        }
        activeItem = Math.max(0, Math.min(itemCount - 1, index));
        smoothScrollTo(itemStart(activeItem) - contentPaddingLeft, 0);
    }
}
