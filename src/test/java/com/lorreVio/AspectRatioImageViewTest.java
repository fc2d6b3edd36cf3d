package com.lorreVio;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView view(String fit) {
        return measured(unmeasured(fit, "@id/recycler"), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
    }

    /** A view with a 40 x 20 drawable that takes at most half of its ratioParent's width */
    private static AspectRatioImageView unmeasured(String fit, String ratioParent) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit)
                        .addAttribute(R.attr.ratioParent, ratioParent).addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(40);
        drawable.setIntrinsicHeight(20);
        view.setImageDrawable(drawable);
        return view;
    }

    private static AspectRatioImageView measured(AspectRatioImageView view, int heightSpec) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), heightSpec);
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
        // In a scrolling parent the height is open, so the width alone sets the scale.
        AspectRatioImageView scrolled = measured(unmeasured("width|height", "@id/recycler"), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, scrolled.getMeasuredWidth());
        assertEquals(100, scrolled.getMeasuredHeight());
    }

    @Test
    public void takesAtMostItsShareOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        AspectRatioImageView view = unmeasured("width", "@id/recycler");
        ancestor.addView(view);
        // Half of 300 is 150 wide, and the height follows the 2:1 drawable.
        measured(view, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
        // In a window with no such ancestor there is no cap.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView shown = unmeasured("width", "@id/toolbar");
        activity.setContentView(shown);
        assertEquals(100, measured(shown, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)).getMeasuredHeight());
    }
}
