/*
 * Checks how AspectRatioImageView derives one side from its drawable's aspect ratio, using a
 * 200x100 ShapeDrawable (2:1) and exact measure specs. The aspectAdjust attribute names the side
 * that is derived. referenceViewId and widthRatio cap the wanted size against an ancestor with
 * that id.
 */
package com.norraVo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** Measures a view showing a 200x100 drawable in the given box; returns {width, height}. */
    private int[] measure(AspectRatioImageView view, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Both specs are EXACTLY, so whatever the view reports for the derived side differs from
        // the spec only because of the aspect ratio. The unused side is passed as 999 for that
        // reason.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private AspectRatioImageView view(String adjust) {
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust).build());
    }

    @Test
    public void sizesFromTheDrawablesAspectRatio() {
        // Width 300 gives height 300 * 100 / 200 = 150, and height 150 gives width 150 * 200 / 100
        // = 300. In a 400x400 box with both flags, width stays 400 and height becomes 200.
        assertEquals(150, measure(view("width"), 300, 999)[1]);
        assertEquals(300, measure(view("height"), 999, 150)[0]);
        int[] both = measure(view("width|height"), 400, 400);
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
    }

    @Test
    public void capsTheWantedSizeToAFractionOfTheReferenceAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out, so the width of 200 that the cap uses can
        // come only from these layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width")
                .addAttribute(R.attr.referenceViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        parent.addView(view);
        // The wanted width of 300 is capped at half the ancestor's 200: height 100 * 100 / 200.
        assertEquals(50, measure(view, 300, 999)[1]);
        // In a window, where no ancestor has the id, the walk ends at the root and nothing is capped.
        parent.removeView(view);
        // setContentView puts the view under a window root that has no view with the recycler id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        assertEquals(150, measure(view, 300, 999)[1]);
    }
}
