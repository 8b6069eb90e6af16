/*
 * Places children in rows from left to right, starting a new row when the next child would pass
 * the width, and centres each finished row horizontally. onMeasure measures every visible child
 * and stores one row height in the lineHeight field. onLayout then uses that field to step down
 * between rows, so layout relies on a measure pass having run first. Every child carries
 * SpacingLayoutParams giving its gaps, and the layout-param overrides ensure this before the casts
 * in both passes.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    private int lineHeight;

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for other param types makes ViewGroup convert them through
        // generateLayoutParams, which wraps them with 1 px gaps.
        return p instanceof FlowLayout.SpacingLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new FlowLayout.SpacingLayoutParams(1, 1);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayout.SpacingLayoutParams(1, 1, p);
    }

    public static class SpacingLayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        /**
         * @param horizontalSpacing Pixels between items, horizontally
         * @param verticalSpacing Pixels between items, vertically
         */
        public SpacingLayoutParams(int horizontalSpacing, int verticalSpacing,
                                   ViewGroup.LayoutParams lp) {
            super(lp);

            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        public SpacingLayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int count = getChildCount();
        final int width = r - l;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int rowStart = 0;
        int lastSpacing = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childw = child.getMeasuredWidth();
                final int childh = child.getMeasuredHeight();
                final SpacingLayoutParams spacing = (SpacingLayoutParams) child.getLayoutParams();
                if (xpos + childw > width) { // set items before move to next line so that they are centered
                    // before going to next line, first rearrange previous items
                    int xstart = getPaddingLeft() + ((width - xpos) + lastSpacing)/2;

                    // The free space is the width minus the row's end, where the row's end is xpos
                    // less the trailing gap. For example, width 300 and two 100 px children with
                    // 10 px gaps leave xpos at 220, so xstart is (300-220+10)/2 = 45 and the row
                    // spans 45 to 255.
                    for(int j=rowStart; j<i; ++j) {
                        View row_child = getChildAt(j);
                        row_child.layout(xstart, ypos, xstart+row_child.getMeasuredWidth(), ypos + row_child.getMeasuredHeight());
                        xstart += row_child.getMeasuredWidth() + ((SpacingLayoutParams) row_child.getLayoutParams()).horizontalSpacing;
                    }

                    xpos = getPaddingLeft();
                    // Every row advances by the same height, the value saved by the last
                    // onMeasure.
                    ypos += lineHeight;
                    rowStart = i;
                }

                // Placed at a provisional left-aligned spot; it is laid out again once its row is
                // complete and centred.
                child.layout(xpos, ypos, xpos + childw, ypos + childh);
                lastSpacing = spacing.horizontalSpacing;
                xpos += childw + lastSpacing;

            }
        }
        // True whenever there is at least one child, since rowStart never passes the last index.
        // The final row has no wrapping child to trigger its centring, so it is centred here.
        if (rowStart < count) {
            // center the last row
            int xstart = getPaddingLeft() + ((width - xpos) + lastSpacing)/2;

            for(int j=rowStart; j<count; ++j) {
                View row_child = getChildAt(j);
                row_child.layout(xstart, ypos, xstart+row_child.getMeasuredWidth(), ypos + row_child.getMeasuredHeight());
                xstart += row_child.getMeasuredWidth() + ((SpacingLayoutParams) row_child.getLayoutParams()).horizontalSpacing;
            }
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int lineHeight = 0;

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();


        int childHeightMeasureSpec;
        // Under an AT_MOST parent, children are capped at the height left after vertical padding;
        // for EXACTLY or UNSPECIFIED they are measured without a height limit.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                SpacingLayoutParams spacing = (SpacingLayoutParams)child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), childHeightMeasureSpec);
                final int childw = child.getMeasuredWidth();
                // Never reset per row, so the result is the tallest visible child plus its
                // vertical gap, taken over all children.
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + spacing.verticalSpacing);
                if (xpos + childw > widthSize) {
                    xpos = getPaddingLeft();
                    ypos += lineHeight;
                }
                xpos += childw + spacing.horizontalSpacing;
            }
        }
        this.lineHeight = lineHeight;

        // EXACTLY keeps the given size, UNSPECIFIED takes the content height ypos + lineHeight,
        // and AT_MOST takes the smaller of the two. For example, three rows of 50 px with no top
        // padding give 150, which is cut to 120 under AT_MOST 120.
        int wanted_height = heightSize;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            wanted_height = ypos + lineHeight;
        else {
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                if (ypos + lineHeight < heightSize)
                    wanted_height = ypos + lineHeight;
                else
                    wanted_height = heightSize;
            }
        }

        // The reported width is the spec size minus horizontal padding, whatever the spec mode.
        setMeasuredDimension(widthSize, wanted_height);
    }
}
