/*
 * Checks three view pieces with plain Robolectric views. AspectRatioImageView must scale its
 * drawable within its own bounds and any limits taken from a ratio parent.
 * MaxTextureSizeLinearLayout must copy only a hardware canvas's bitmap limits into the static
 * TextureLimits fields. Glide's singleton must carry the app's decode format.
 */
package com.pelreVan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own started
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Only the intrinsic size matters: 200 x 100 gives the 2:1 ratio the measurements below depend
     * on.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableInBothBoundsAndTheRatioParent() {
        AspectRatioImageView free = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width").build());
        free.setImageDrawable(drawable(200, 100));
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        // Exact 300 x 300 bounds with a 2:1 drawable: the width fills 300 and the height follows
        // as 300 / 2 = 150.
        free.measure(exactly300, exactly300);
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // Half of a 400 x 400 parent caps the bounds at 200 x 200.
        FrameLayout parent = new FrameLayout(activity);
        // The ratio attribute names this id by its resource entry name, so the view can find this
        // parent among its ancestors.
        parent.setId(android.R.id.content + 1);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.ratioParent, "@android:id/" + activity.getResources().getResourceEntryName(android.R.id.content + 1))
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        capped.setImageDrawable(drawable(200, 100));
        parent.addView(capped);
        capped.measure(exactly300, exactly300);
        // Ratios of 0.5 on the 400 x 400 parent cap the bounds at 200 x 200. The 2:1 drawable then
        // measures 200 wide and 100 high.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // Shown in a window where no ancestor has that id, it keeps its own bounds.
        parent.removeView(capped);
        activity.setContentView(capped);
        capped.measure(exactly300, exactly300);
        assertEquals(300, capped.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOfAHardwareCanvasOnly() {
        // Both limits are preset to 1, so a value still at 1 after the plain canvas proves a
        // software canvas writes nothing. These statics outlive the test.
        TextureLimits.maxWidth = 1;
        TextureLimits.maxHeight = 1;
        new MaxTextureSizeLinearLayout(activity, null).draw(new Canvas());
        assertEquals(1, TextureLimits.maxWidth);

        // The subclass reports hardware acceleration and limits of 4096 x 8192, and both values
        // must be copied.
        new MaxTextureSizeLinearLayout(activity, null).draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 8192;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(8192, TextureLimits.maxHeight);
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // This reads a private Glide field by reflection, so the test throws NoSuchFieldException
        // if the library has no field of that name.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
