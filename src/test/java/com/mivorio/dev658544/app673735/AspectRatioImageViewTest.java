/*
 * Measures an AspectRatioImageView that holds a 200x100 drawable under AT_MOST bounds and checks
 * the size derived for each adjust value. The two measured helpers build the view from attributes,
 * install the drawable and measure, so each test picks only the mode, the bounds and any extra
 * attributes.
 */
package com.mivorio.dev658544.app673735;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView measured(String adjust, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        return measured(new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs), width, height);
    }

    private static AspectRatioImageView measured(AspectRatioImageView view, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsWidthFromTheDrawablesRatio() {
        // Adjust 1 derives the height from the width: 300 × 100/200 = 150, well inside the 1000
        // bound.
        assertEquals(150, measured("1", 300, 1000).getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        // Adjust 2 derives the width from the height: 60 × 200/100 = 120.
        assertEquals(120, measured("2", 1000, 60).getMeasuredWidth());
    }

    @Test
    public void bothFitTheDrawableInsideTheBounds() {
        // Adjust 3 fits inside 300x300: the width of 300 gives a height of 150, which fits, so the
        // height bound is not what limits the view.
        AspectRatioImageView view = measured("3", 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheBoundsAsTheyAre() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // parentId names an id that no ancestor has, so the 0.5 width ratio does not change the
        // bounds and the result equals plain adjust 1.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "1")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Attaching the view to an activity gives it a real ancestor chain to search.
        activity.setContentView(view);
        assertEquals(150, measured(view, 300, 1000).getMeasuredHeight());
    }
}
