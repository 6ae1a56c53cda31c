/*
 * Robolectric tests that measure AspectRatioImageView under AT_MOST specs. Each view holds a
 * 200×100 drawable and 5 px padding on every side. The assertions check the size derived from the
 * image's 2:1 ratio plus padding, both on its own and when capped by an ancestor with id list
 * scaled by the ratio attributes.
 */
package com.mivorio.dev674155.app689954;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * When limit is given, it holds the X and Y ratios as strings, and only limit[0] and limit[1]
     * are read.
     */
    private AspectRatioImageView view(String adjust, String... limit) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (limit.length > 0) {
            attrs.addAttribute(R.attr.limitParent, "@id/list").addAttribute(R.attr.limitRatioX, limit[0])
                    .addAttribute(R.attr.limitRatioY, limit[1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        // A ColorDrawable has no intrinsic size of its own, so the overrides supply the 2:1 image
        // the view keeps.
        Drawable image = new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(image);
        view.setPadding(5, 5, 5, 5);
        return view;
    }

    private AspectRatioImageView measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST lets the view choose any size up to the bounds, so the measured size shows what
        // it chose.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsTheImagesAspectRatio() {
        AspectRatioImageView width = measure(view("adjustWidth"), 310, 1000);
        // Width 310 less 10 padding leaves 300 for the image. At 2:1 that is 150 high, plus 10
        // padding gives 160.
        assertEquals(160, width.getMeasuredHeight());

        AspectRatioImageView height = measure(view("adjustHeight"), 1000, 110);
        // Height 110 less 10 padding leaves 100, so the image is 200 wide, or 210 with padding.
        assertEquals(210, height.getMeasuredWidth());

        AspectRatioImageView both = measure(view("adjustWidth|adjustHeight"), 310, 310);
        // Width 310 gives a height of 160, which fits within 310, so the width stays at the bound.
        assertEquals(310, both.getMeasuredWidth());
        assertEquals(160, both.getMeasuredHeight());
    }

    @Test
    public void fitsInsideTheReferencedAncestorScaledByTheRatios() {
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.list);
        AspectRatioImageView view = view("adjustWidth|adjustHeight", "0.5", "1.0");
        reference.addView(view, new FrameLayout.LayoutParams(410, 1000));
        reference.setLayoutParams(new FrameLayout.LayoutParams(410, 1000));
        measure(view, 1000, 1000);
        // The ancestor is 410 wide, and limitRatioX 0.5 caps the view at 205. Less 10 padding that
        // leaves 195, half of which is 97.5, which lands as 98 and gives 108 with padding. The Y
        // cap of 1.0 × 1000 does not bind.
        assertEquals(205, view.getMeasuredWidth());
        assertEquals(108, view.getMeasuredHeight());

        // In a window with no such ancestor up to its root, nothing limits the size.
        AspectRatioImageView unreferenced = view("adjustWidth|adjustHeight", "0.5", "1.0");
        // setupActivity gives the view a window, so the ancestor search reaches the root without
        // finding id list.
        Robolectric.setupActivity(Activity.class).setContentView(unreferenced);
        measure(unreferenced, 310, 310);
        assertEquals(310, unreferenced.getMeasuredWidth());
    }
}
