/*
 * Holds the settings that BaseCircleIndicator.applyConfig reads. The constructor and fields are
 * package-private, so the Builder is the public way to fill them. Sizes left at -1 and an
 * unselected drawable left at 0 mean unset, and applyConfig supplies defaults for them.
 */
package com.allara.teamwork.ui.view.circleIndicator;

import com.allara.teamwork.R;
import android.view.Gravity;
import android.widget.LinearLayout;

import androidx.annotation.AnimatorRes;
import androidx.annotation.DrawableRes;

public class IndicatorConfig
{

    /**
     * Pixel sizes; -1 means applyConfig uses its 5dp default.
     */
    int indicatorWidth = -1;

    int indicatorHeight = -1;

    int indicatorMargin = -1;

    @AnimatorRes
    int animatorRes = R.animator.indicator_scale_alpha;

    /**
     * Zero means the forward animator is reused and played in reverse.
     */
    @AnimatorRes
    int animatorReverseRes = 0;

    @DrawableRes
    int selectedDrawableRes = R.drawable.indicator_dot;

    /**
     * Zero by default, which applyConfig replaces with the selected drawable.
     */
    @DrawableRes
    int unselectedDrawableRes;

    /**
     * Only LinearLayout.VERTICAL gives a vertical column of dots; any other value is horizontal.
     */
    int orientation = LinearLayout.HORIZONTAL;

    int gravity = Gravity.CENTER;

    IndicatorConfig()
    {
    }

    public static class Builder
    {

        private final IndicatorConfig config;

        public Builder()
        {
            config = new IndicatorConfig();
        }

        public Builder setIndicatorWidth(int indicatorWidth)
        {
            config.indicatorWidth = indicatorWidth;
            return this;
        }

        public Builder setIndicatorHeight(int indicatorHeight)
        {
            config.indicatorHeight = indicatorHeight;
            return this;
        }

        public Builder setIndicatorMargin(int indicatorMargin)
        {
            config.indicatorMargin = indicatorMargin;
            return this;
        }

        public Builder setAnimatorRes(@AnimatorRes int animatorRes)
        {
            config.animatorRes = animatorRes;
            return this;
        }

        public Builder setAnimatorReverseRes(@AnimatorRes int animatorReverseRes)
        {
            config.animatorReverseRes = animatorReverseRes;
            return this;
        }

        public Builder setSelectedDrawableRes(@DrawableRes int selectedDrawableRes)
        {
            config.selectedDrawableRes = selectedDrawableRes;
            return this;
        }

        public Builder setUnselectedDrawableRes(@DrawableRes int unselectedDrawableRes)
        {
            config.unselectedDrawableRes = unselectedDrawableRes;
            return this;
        }

        public Builder setOrientation(int orientation)
        {
            config.orientation = orientation;
            return this;
        }

        public Builder setGravity(int gravity)
        {
            config.gravity = gravity;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so setter calls made after build
         * still change the returned config.
         */
        public IndicatorConfig build()
        {
            return config;
        }
    }
}
