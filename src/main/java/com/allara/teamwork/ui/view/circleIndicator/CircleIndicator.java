/*
 * Binds BaseCircleIndicator's dots to a ViewPager. setViewPager builds one dot per adapter page
 * and registers a page-change listener; its onPageSelected moves the highlight and records
 * lastPosition. A DataSetObserver, handed out by getDataSetObserver for the caller to register on
 * the adapter, rebuilds the dots when the page count changes. The listener and the observer both
 * read the viewPager field, so they follow whichever pager was set last.
 */
package com.allara.teamwork.ui.view.circleIndicator;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CircleIndicator extends BaseCircleIndicator
{

    private ViewPager viewPager;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            if (viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 0)
            {
                return;
            }

            moveToPosition(position);
            // Stored after moving, because moveToPosition needs the old value to deselect the
            // previous dot.
            lastPosition = position;
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver()
    {

        @Override
        public void onChanged()
        {
            super.onChanged();
            if (viewPager == null)
            {
                return;
            }
            PagerAdapter adapter = viewPager.getAdapter();
            int newCount = adapter != null ? adapter.getCount() : 0;
            int currentCount = getChildCount();
            // Only a change in page count triggers a rebuild. lastPosition becomes the pager's
            // current item while it is below the new count, else -1: with five dots and
            // lastPosition 4, shrinking to three pages gives -1.
            if (newCount == currentCount)
            {//No change
                return;
            }
            else if (lastPosition < newCount)
            {
                lastPosition = viewPager.getCurrentItem();
            }
            else
            {
                lastPosition = -1;
            }
            updateIndicators();
        }
    };

    public CircleIndicator(Context context)
    {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setViewPager(@Nullable ViewPager viewPager)
    {
        if (this.viewPager != null)
        {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;

        // A null pager, or one without an adapter, leaves the current dots in place and gets no
        // listener.
        if (this.viewPager == null || this.viewPager.getAdapter() == null)
        {
            return;
        }

        lastPosition = -1;

        updateIndicators();
        // Removing before adding keeps the listener from being registered twice when the same
        // pager is set again.
        this.viewPager.removeOnPageChangeListener(pageChangeListener);
        this.viewPager.addOnPageChangeListener(pageChangeListener);

        // Calling the listener directly selects the current page's dot and sets lastPosition,
        // since no page-change event fires for the page already shown.
        pageChangeListener.onPageSelected(this.viewPager.getCurrentItem());
    }

    private void updateIndicators()
    {
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count <= 0)
        {
            return;
        }

        createIndicators(count, viewPager.getCurrentItem());
    }

    public DataSetObserver getDataSetObserver()
    {
        return dataSetObserver;
    }

    /**
     * You can use your own OnPageChangeListener with CircleIndicator.
     *
     * @param onPageChangeListener - your own page change listener
     */
    @Deprecated
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener)
    {
        // Extra listeners go straight to the pager, so setViewPager must be called first; removing
        // before adding avoids a duplicate registration.
        if (viewPager == null)
        {
            throw new NullPointerException("can not find Viewpager , setViewPager first");
        }
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }
}
