/*
 * Builds AspectRatioImageView from attribute sets and measures it with AT_MOST specs, checking the
 * sizes it picks for a 200 by 100 drawable. The tests expect the adjust value to choose which
 * sides follow the drawable's 2:1 ratio. They also expect a parentId with width and height ratios
 * to cap the size at a fraction of the named ancestor.
 */
package com.galnozo.murottalulinnuhamp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view's sizing rules, each from attributes as a layout would give them. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Ratio attributes are added only when a widthRatio is given, and they always name the list id
     * as the ancestor.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.parentId, "@+id/list")
                    .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void keepsTheDrawablesRatio() {
        AspectRatioImageView width = view("1", null, null);
        width.setPadding(16, 0, 16, 0);
        // With adjust 1, the width of 400 less 32 padding leaves 368, so the 2:1 drawable needs a
        // height of 184.
        assertEquals(184, measure(width, 400, 1000)[1]);

        // Adjust 2 goes the other way: a height of 184 gives a width of 368.
        assertEquals(368, measure(view("2", null, null), 1000, 184)[0]);

        // With adjust 3 inside 300 by 200, the width binds first: 300 wide needs only 150 high,
        // which fits.
        int[] both = measure(view("3", null, null), 300, 200);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);

        // In a vertical scroll the height is unspecified, and the width alone sets the size.
        AspectRatioImageView scrolled = view("3", null, null);
        scrolled.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, scrolled.getMeasuredHeight());

        AspectRatioImageView none = view("3", null, null);
        // A ColorDrawable has no intrinsic size, so the view is expected to measure like a plain
        // ImageView.
        none.setImageDrawable(new ColorDrawable(0xFF000000));
        android.widget.ImageView plain = new android.widget.ImageView(activity);
        plain.setImageDrawable(new ColorDrawable(0xFF000000));
        assertEquals(measure(plain, 300, 200)[1], measure(none, 300, 200)[1]);
    }

    @Test
    public void isLimitedByTheNamedAncestor() {
        AspectRatioImageView limited = view("3", "0.5", "0.5");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.list);
        // The ancestor is 200 by 600, so ratios of 0.5 cap the view at 100 by 300, and the 2:1
        // drawable then gives 100 by 50. The inner layout shows that the search goes past the
        // direct parent.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(200, 600));
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        inner.addView(limited);
        int[] size = measure(limited, 1000, 1000);
        assertEquals(100, size[0]);
        assertEquals(50, size[1]);

        // On a screen with no such ancestor the walk ends at the view root, and no limit applies.
        AspectRatioImageView unlimited = view("3", "0.5", "0.5");
        FrameLayout content = new FrameLayout(activity);
        content.addView(unlimited);
        activity.setContentView(content);
        assertEquals(150, measure(unlimited, 300, 200)[1]);
    }
}
