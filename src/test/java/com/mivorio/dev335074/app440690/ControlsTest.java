/*
 * Robolectric tests for four custom views, each in a real Activity built by the field initializer.
 * The ScrimInsetsFrameLayout test draws the layout into a 100x100 bitmap and reads pixels before
 * and after insets are given. The two column tests share spanCountAtWidth and differ only in the
 * device configuration. Other tests check that DetachingRecyclerView loses its adapter when taken
 * off screen, and that ScrollingTextView still reports focus after another view takes it.
 */
package com.mivorio.dev335074.app440690;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * already taken through create, start and resume by setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsDrawnOverTheInsetsItWasGiven() {
        // The attribute set gives the scrim an opaque red colour. The layout is then placed at
        // 100x100 so its draw pass covers the whole bitmap.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        layout.draw(new Canvas(bitmap));
        // A new ARGB_8888 bitmap starts fully transparent, so a pixel the scrim never touched
        // reads 0.
        assertEquals("no insets, no scrim", 0, bitmap.getPixel(50, 5));

        // The Rect is left 0, top 10, right 0, bottom 20. This makes a red band over rows 0-9 and
        // another over rows 80-99 of the 100-pixel height.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
        layout.draw(new Canvas(bitmap));
        // Row 5 lies in the top band and row 85 in the bottom band. Row 50 is in neither, so it
        // stays transparent even though the same bitmap is drawn on twice.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 85));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    /**
     * The qualifier makes the device landscape. The next test keeps Robolectric's default portrait
     * configuration so the two results can be compared at the same pixel width.
     */
    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void columnCountFollowsTheWidth() {
        // Reference width 320 for 2 columns is 160 a column: 480 px fits 3 such columns.
        assertEquals(3, spanCountAtWidth(480));
    }

    @Test
    public void columnCountStaysInPortrait() {
        // The width that gives 3 columns in landscape.
        assertEquals(2, spanCountAtWidth(480));
    }

    /**
     * The manager starts at 2 spans and may change its count only during a layout pass. The count
     * is therefore read after the recycler has been given a fixed pixel width and laid out.
     */
    private int spanCountAtWidth(int width) {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Setting the content view only schedules measure and layout. Idling the main looper runs
        // them, so getSpanCount reflects the new width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void adapterIsDroppedOnDetach() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items give the list something to attach and lay out, so the adapter is in
                // real use when the view is detached.
                return 3;
            }
        });
        activity.setContentView(recycler);
        assertNotNull(recycler.getAdapter());

        // Replacing the content view takes the recycler out of the window. The assertion expects
        // the adapter to be cleared at that moment.
        activity.setContentView(new FrameLayout(activity));
        assertNull(recycler.getAdapter());
    }

    @Test
    public void marqueeTextStaysFocused() {
        ScrollingTextView text = new ScrollingTextView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(text);
        android.widget.Button other = new android.widget.Button(activity);
        root.addView(other);
        activity.setContentView(root);

        // The button must be focusable in touch mode before requestFocus can move focus away from
        // the text view.
        other.setFocusableInTouchMode(true);
        other.requestFocus();
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }
}
