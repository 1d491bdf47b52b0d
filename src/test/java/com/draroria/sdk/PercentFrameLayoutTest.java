/*
 * Checks that a child of PercentFrameLayout fills the whole layout by default, and that after
 * setPosition it gets the left, top, width and height given as percentages of a 1000x2000 layout.
 */
package com.draroria.sdk;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PercentFrameLayoutTest {
    /**
     * Measures the layout at exactly 1000x2000 and lays it out at the origin, then reports the
     * child as "left,top widthxheight" so each case is one string comparison.
     */
    private static String bounds(PercentFrameLayout layout, View child) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1000, 2000);
        return child.getLeft() + "," + child.getTop() + " " + child.getWidth() + "x" + child.getHeight();
    }

    @Test
    public void childrenTakeThePartOfTheLayoutGivenInPercent() {
        PercentFrameLayout layout = new PercentFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        layout.addView(child);
        assertEquals("0,0 1000x2000", bounds(layout, child));
        // 70% of 1000 gives left 700 and 70% of 2000 gives top 1400; 28% of 1000 gives width 280
        // and 29% of 2000 gives height 580.
        layout.setPosition(70, 70, 28, 29);
        layout.requestLayout();
        assertEquals("700,1400 280x580", bounds(layout, child));
    }
}
