/*
 * Robolectric checks of three app pieces on a plain Activity: AspectRatioImageView's sizing from
 * its picture's proportions and an optional ancestor width limit, MaxTextureSizeLinearLayout's
 * capture of the GPU texture limits, and MenuItemCompat's routing of setters to framework or
 * support menu items. Each test builds its views and menu items by hand, and the sizing checks
 * reuse one 200 x 100 picture with different measure specs.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndMenusTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** An image view showing a 200 x 100 picture, measured in the given specs. */
    private View measured(String adjust, String widthRatio, FrameLayout parent, int widthSpec, int heightSpec) {
        // adjust names the dimensions that follow the picture; parentId and widthRatio, which
        // limit the width by an ancestor, are added only when a parent is passed.
        org.robolectric.android.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parent != null) {
            attributes.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int spec(int size, int mode) {
        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void anAspectRatioImageViewKeepsItsPicturesProportions() {
        int atMost300 = spec(300, View.MeasureSpec.AT_MOST);
        // Both sides adjust within 300: width 300, height 300 / 2 = 150.
        View both = measured("width|height", null, null, atMost300, atMost300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // With the width fixed at 240, the height follows at 240 / 2 = 120.
        View widthOnly = measured("width", null, null, spec(240, View.MeasureSpec.EXACTLY), atMost300);
        assertEquals(240, widthOnly.getMeasuredWidth());
        assertEquals(120, widthOnly.getMeasuredHeight());

        // With the height fixed at 90, the width follows at 90 × 2 = 180.
        View heightOnly = measured("height", null, null, atMost300, spec(90, View.MeasureSpec.EXACTLY));
        assertEquals(180, heightOnly.getMeasuredWidth());
        assertEquals(90, heightOnly.getMeasuredHeight());

        FrameLayout ancestor = activity.findViewById(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 600));
        // The ancestor matches parentId and is 400 wide, so a ratio of 0.5 caps the width at 200
        // and the height follows at 100.
        View limited = measured("width|height", "0.5", ancestor, atMost300, atMost300);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());

        // With no ancestor of the id, the walk ends at the window's root and the size is not limited.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        unmatched.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        ancestor.addView(unmatched);
        unmatched.measure(atMost300, atMost300);
        // 300 is the same width as the unlimited case above.
        assertEquals(300, unmatched.getMeasuredWidth());
    }

    @Test
    public void theTextureSizeIsReadOnTheFirstHardwareDrawOnly() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A canvas that claims hardware acceleration and reports fixed 4096 x 2048 bitmap limits,
        // standing in for a GPU canvas.
        Canvas gpu = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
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
                return 2048;
            }
        };
        // onDraw is called directly, so the read happens without a real draw pass.
        layout.onDraw(gpu);
        // The limits land in static TextureSize fields, so they are shared by the whole process.
        assertEquals(4096, TextureSize.maxWidth);
        assertEquals(2048, TextureSize.maxHeight);
        // Per the test's name, drawing is then switched off so the size is read on the first
        // hardware draw only.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void menuItemCompatHandsEachSetterToWhoeverTakesIt() {
        // A framework menu item, not a SupportMenuItem, so MenuItemCompat must set the values on
        // it directly.
        MenuItem item = new MenuBuilder(activity).add("Item");
        MenuItemCompat.setContentDescription(item, "described");
        MenuItemCompat.setTooltipText(item, "tip");
        assertEquals("described", item.getContentDescription());
        assertEquals("tip", item.getTooltipText());
        // With a framework item, setActionProvider hands back that same item.
        assertSame(item, MenuItemCompat.setActionProvider(item, null));

        List<String> taken = new ArrayList<>();
        // The proxy records each call's method name and first argument, then returns itself so
        // that chained setters keep working.
        MenuItem supportItem = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SupportMenuItem.class}, (proxy, method, args) -> {
                    taken.add(method.getName() + " " + args[0]);
                    return proxy;
                });
        MenuItemCompat.setContentDescription(supportItem, "described");
        MenuItemCompat.setTooltipText(supportItem, "tip");
        MenuItemCompat.setActionProvider(supportItem, null);
        // The action provider goes to setSupportActionProvider, and the other two setters keep
        // their names.
        assertEquals(List.of("setContentDescription described", "setTooltipText tip", "setSupportActionProvider null"), taken);

        // A layout id is inflated into an action view; a null view then clears it.
        MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
        assertNotNull(item.getActionView());
        MenuItemCompat.setActionView(item, null);
        assertNull(item.getActionView());
    }
}
