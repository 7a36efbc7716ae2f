/*
 * Lays out a row or column of small dot views, one per page, and animates the dot that loses
 * selection and the dot that gains it. Settings come from XML attributes or an IndicatorConfig,
 * and applyConfig turns them into pixel sizes, drawables and four animators. createIndicators
 * builds the dots with zero-duration animators so they appear already in their final state.
 * moveToPosition then plays the full-length animators on the old and new dot. Subclasses must keep
 * lastPosition current, because moveToPosition reads it but never writes it.
 */
package com.allara.teamwork.ui.view.circleIndicator;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;

import com.allara.teamwork.R;

class BaseCircleIndicator extends LinearLayout
{

    private static final int DEFAULT_SIZE_DP = 5;
    protected Animator selectedAnimator;
    protected Animator selectedInstantAnimator;
    protected Animator unselectedAnimator;
    protected Animator unselectedInstantAnimator;
    protected int selectedDrawable;//选中的背景
    protected int indicatorMargin = -1;
    protected int indicatorWidth = -1;
    protected int indicatorHeight = -1;
    protected int unselectedDrawable;//未选中的背景
    /**
     * Index of the dot now shown as selected, or -1 when none is; moveToPosition uses it to find
     * the dot to deselect.
     */
    protected int lastPosition = -1;

    public BaseCircleIndicator(Context context)
    {
        super(context);
        init(context, null);
    }

    public BaseCircleIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public BaseCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public BaseCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        IndicatorConfig config = readAttributes(context, attrs);
        applyConfig(config);
    }

    /**
     * With no attribute set, the IndicatorConfig defaults apply untouched. A size, orientation or
     * gravity missing from the XML is read as -1, which applyConfig replaces with its own default.
     * A missing unselected drawable falls back to the selected one.
     */
    private IndicatorConfig readAttributes(Context context, AttributeSet attrs)
    {
        IndicatorConfig config = new IndicatorConfig();
        if (attrs == null)
        {
            return config;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseCircleIndicator);

        config.indicatorWidth = typedArray.getDimensionPixelSize(8, -1);
        config.indicatorHeight = typedArray.getDimensionPixelSize(5, -1);
        config.indicatorMargin = typedArray.getDimensionPixelSize(6, -1);
        config.animatorRes = typedArray.getResourceId(0, R.animator.indicator_scale_alpha);
        config.animatorReverseRes = typedArray.getResourceId(1, 0);
        config.selectedDrawableRes = typedArray.getResourceId(2, R.drawable.indicator_dot);
        config.unselectedDrawableRes = typedArray.getResourceId(3, config.selectedDrawableRes);
        config.orientation = typedArray.getInt(7, -1);
        config.gravity = typedArray.getInt(4, -1);

        typedArray.recycle();

        return config;
    }

    public void applyConfig(IndicatorConfig config)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 5dp gives
        // 10.0 + 0.5, cast to 10; at density 1.5 it gives 7.5 + 0.5, cast to 8. A negative
        // configured size takes this default.
        int defaultIndicatorSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP, metrics) + 0.5f);
        indicatorWidth = (config.indicatorWidth < 0) ? defaultIndicatorSize : config.indicatorWidth;
        indicatorHeight = (config.indicatorHeight < 0) ? defaultIndicatorSize : config.indicatorHeight;
        indicatorMargin = (config.indicatorMargin < 0) ? defaultIndicatorSize : config.indicatorMargin;

        // Each animator is inflated separately because an animator has one target at a time, and
        // moveToPosition runs the selected and unselected ones on two dots at once.
        selectedAnimator = createSelectedAnimator(config);
        selectedInstantAnimator = createSelectedAnimator(config);
        selectedInstantAnimator.setDuration(0);

        unselectedAnimator = createUnselectedAnimator(config);
        unselectedInstantAnimator = createUnselectedAnimator(config);
        unselectedInstantAnimator.setDuration(0);

        selectedDrawable = (config.selectedDrawableRes == 0) ? R.drawable.indicator_dot : config.selectedDrawableRes;
        unselectedDrawable = (config.unselectedDrawableRes == 0) ? config.selectedDrawableRes : config.unselectedDrawableRes;

        // Only VERTICAL gives a vertical layout; HORIZONTAL, -1 and any other value lay out
        // horizontally. A negative gravity becomes centered.
        setOrientation(config.orientation == VERTICAL ? VERTICAL : HORIZONTAL);
        setGravity(config.gravity >= 0 ? config.gravity : Gravity.CENTER);
    }

    protected Animator createSelectedAnimator(IndicatorConfig config)
    {
        return AnimatorInflater.loadAnimator(getContext(), config.animatorRes);
    }

    /**
     * Without a separate reverse animation, the forward one is reused and played backwards through
     * ReverseInterpolator, so deselecting undoes the selection effect.
     */
    protected Animator createUnselectedAnimator(IndicatorConfig config)
    {
        Animator unselectedAnimator;
        if (config.animatorReverseRes == 0)
        {
            unselectedAnimator = AnimatorInflater.loadAnimator(getContext(), config.animatorRes);
            unselectedAnimator.setInterpolator(new ReverseInterpolator());
        }
        else
        {
            unselectedAnimator = AnimatorInflater.loadAnimator(getContext(), config.animatorReverseRes);
        }
        return unselectedAnimator;
    }

    /**
     * The dot at currentItem gets the selected look and every other dot the unselected one. The
     * instant animators are used so no transition shows while the row is built. The same animator
     * instance is retargeted to each dot in turn.
     */
    protected void createIndicators(int count, int currentItem)
    {
        int orientation = getOrientation();
        for (int i = 0; i < count; i++)
        {
            if (currentItem == i)
            {
                addIndicator(orientation, selectedDrawable, selectedInstantAnimator);
            }
            else
            {
                addIndicator(orientation, unselectedDrawable, unselectedInstantAnimator);
            }
        }
    }

    protected void addIndicator(int orientation, @DrawableRes int indicatorBackgroundResId, Animator animator)
    {
        // Ending and then cancelling a run still in progress jumps it to its end values before the
        // animator is retargeted to the new dot.
        if (animator.isRunning())
        {
            animator.end();
            animator.cancel();
        }

        View Indicator = new View(getContext());
        Indicator.setBackgroundResource(indicatorBackgroundResId);
        addView(Indicator, indicatorWidth, indicatorHeight);
        LayoutParams params = (LayoutParams) Indicator.getLayoutParams();
        // Margins go on both sides along the layout axis, so neighbouring dots sit two margins
        // apart: a 5dp margin leaves 10dp between dots.
        if (orientation == HORIZONTAL)
        {
            params.leftMargin = indicatorMargin;
            params.rightMargin = indicatorMargin;
        }
        else
        {
            params.topMargin = indicatorMargin;
            params.bottomMargin = indicatorMargin;
        }
        Indicator.setLayoutParams(params);

        animator.setTarget(Indicator);
        animator.start();
    }

    /**
     * Both running animators are finished first so an earlier dot is not left mid-animation. The
     * previous dot, found through lastPosition, switches to the unselected drawable and plays the
     * reverse animation. The new dot switches to the selected drawable and plays the forward one.
     * getChildAt returns null for an index out of range, so such positions are skipped.
     */
    protected void moveToPosition(int currentItem)
    {
        if (unselectedAnimator.isRunning())
        {
            unselectedAnimator.end();
            unselectedAnimator.cancel();
        }

        if (selectedAnimator.isRunning())
        {
            selectedAnimator.end();
            selectedAnimator.cancel();
        }
        if (lastPosition >= 0)
        {
            View currentIndicator = getChildAt(lastPosition);
            if (currentIndicator != null)
            {
                currentIndicator.setBackgroundResource(unselectedDrawable);
                unselectedAnimator.setTarget(currentIndicator);
                unselectedAnimator.start();
            }
        }

        View selectedIndicator = getChildAt(currentItem);
        if (selectedIndicator != null)
        {
            selectedIndicator.setBackgroundResource(selectedDrawable);
            selectedAnimator.setTarget(selectedIndicator);
            selectedAnimator.start();
        }
    }

    /**
     * Mirrors the animation's timeline: input 0 maps to 1 and 1 maps to 0, so 0.25 becomes 0.75
     * and the animation runs from its end state back to its start.
     */
    protected class ReverseInterpolator implements Interpolator
    {
        @Override
        public float getInterpolation(float value)
        {
            return Math.abs(1.0f - value);
        }
    }
}
