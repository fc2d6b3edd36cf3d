package com.lorreVio;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String fit) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(40);
        drawable.setIntrinsicHeight(20);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void followsTheDrawablesAspectRatio() {
        // Fit to width: the height follows the 2:1 drawable.
        AspectRatioImageView width = view("width");
        assertEquals(200, width.getMeasuredWidth());
        assertEquals(100, width.getMeasuredHeight());
        // Fit to both: the smaller scale wins, so the view stays inside 200 x 50.
        AspectRatioImageView both = view("width|height");
        assertEquals(100, both.getMeasuredWidth());
        assertEquals(50, both.getMeasuredHeight());
    }
}
