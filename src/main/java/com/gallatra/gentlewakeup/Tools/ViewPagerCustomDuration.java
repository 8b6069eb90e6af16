/*
 * A ViewPager whose page scrolls all take one configurable duration. The constructor uses
 * reflection to swap the pager's internal scroller for one that replaces any requested duration
 * with its own value. setScrollDuration changes that value for scrolls started afterwards.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerCustomDuration extends ViewPager {

    private DurationScroller scroller = null;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        installCustomScroller();
    }

    private void installCustomScroller() {
        try {
            // Replaces the pager's scroller field "mScroller" by reflection. If that fails, the default
            // scroller stays and this.scroller may stay null.
            Field scroller1 = ViewPager.class.getDeclaredField("mScroller");
            scroller1.setAccessible(true);
            DurationScroller scrollerObj = new DurationScroller(getContext(), new DecelerateInterpolator());
            this.scroller = scrollerObj;
            scroller1.set(this, scrollerObj);

        }
        catch (Exception e) {
            // keep the default scroller if it cannot be replaced
        }
    }

    /**
     * Requires the swap to have reached the assignment of this.scroller; otherwise the field is
     * null.
     */
    public void setScrollDuration(int duration) {
        this.scroller.setDuration(duration);
    }


    private class DurationScroller extends Scroller {

        /**
         * In milliseconds, as Scroller durations are.
         */
        private int duration = 500;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }


        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration the pager asks for is ignored, so every page change lasts
            // this.duration.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Also routed to the fixed duration instead of Scroller's default.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

}
