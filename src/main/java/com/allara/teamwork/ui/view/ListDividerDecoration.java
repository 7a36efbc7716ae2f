package com.allara.teamwork.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;

import java.util.ArrayList;

/**
 * Draws a solid divider after list rows, below them (VERTICAL) or to their right (HORIZONTAL).
 * Built with a colour resource, it divides every row except the listed positions; built without
 * one, it divides only after the listed positions.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final int size;
    private final ArrayList<Integer> positions;
    private final boolean onlyListed;
    private final Paint paint = new Paint();

    /**
     * Divider after every row but those at the given positions.
     */
    public ListDividerDecoration(Context context, int orientation, int size, int colorResId,
                                 ArrayList<Integer> skippedPositions) {
        this(context, orientation, size, ContextCompat.getColor(context, colorResId), skippedPositions, false);
    }

    /**
     * Divider only after the rows at the given positions.
     */
    public ListDividerDecoration(Context context, int orientation, int size, ArrayList<Integer> dividerPositions) {
        this(context, orientation, size, ContextCompat.getColor(context, R.color.list_section_divider),
                dividerPositions, true);
    }

    private ListDividerDecoration(Context context, int orientation, int size, int color,
                                  ArrayList<Integer> positions, boolean onlyListed) {
        this.orientation = orientation;
        this.size = size;
        this.positions = positions != null ? positions : new ArrayList<Integer>();
        this.onlyListed = onlyListed;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    private boolean hasDivider(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        boolean listed = positions.contains(position);
        return onlyListed == listed;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (!hasDivider(position)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent.getChildAdapterPosition(child))) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                c.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
