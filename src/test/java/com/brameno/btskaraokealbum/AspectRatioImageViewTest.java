/*
 * Measures an AspectRatioImageView built from an attribute set that gives a fit mode, a width
 * ratio and the id of an ancestor whose size caps the view. Each case puts a 200x100 bitmap in the
 * view and measures it at an exact width of 300 and a height of at most 300. The measured size is
 * then compared with the drawable's 2:1 ratio, with and without a matching ancestor.
 */
package com.brameno.btskaraokealbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView measure(String fit, String widthRatio) {
        // The 400x400 parent carries the id named by the parentViewId attribute, so it is the
        // ancestor whose size caps the view.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.title);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        return measure(fit, widthRatio, parent);
    }

    private AspectRatioImageView measure(String fit, String widthRatio, ViewGroup parent) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fit)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, "@+id/title")
                .build());
        parent.addView(view);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Width is exactly 300 and height at most 300, so the uncapped fit-width case gets 300
        // wide and 300 × 100 / 200 = 150 high.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsTheDrawableRatioWithinTheAncestorCap() {
        // Width 300 and a 200x100 drawable: height 150.
        AspectRatioImageView fitWidth = measure("width", "1.0");
        assertEquals(300, fitWidth.getMeasuredWidth());
        assertEquals(150, fitWidth.getMeasuredHeight());
        // Both fitted, capped at half the ancestor's 400: 200x100.
        AspectRatioImageView fitBoth = measure("width|height", "0.5");
        assertEquals(200, fitBoth.getMeasuredWidth());
        assertEquals(100, fitBoth.getMeasuredHeight());
    }

    @Test
    public void noAncestorWithTheIdInTheWindowLeavesTheSizeUncapped() {
        // The activity's content view does not have the title id, so no cap applies. The result
        // matches the plain fit-width case: 300 by 150.
        AspectRatioImageView view = measure("width", "0.5", activity.findViewById(android.R.id.content));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
