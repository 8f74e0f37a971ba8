/*
 * Robolectric tests that build the app's custom views from attribute sets, then draw, inspect or
 * query them and compare the results with values worked out from those attributes. RecordingCanvas
 * captures only red rectangles, so the scrim test sees the foreground bands and nothing else. The
 * sliding panel's private duration is read by reflection. A RecyclerView is laid out with five
 * children of mixed selectability so that divider offsets can be checked position by position.
 * Each test builds its own views from the shared themed context.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout views and the list decoration, built with the attributes a layout gives them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Wrapping the application in AppTheme gives theme lookups something to resolve against, such
     * as android.R.attr.listDivider in the divider test.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** Records the red rectangles drawn (the scrim's bands). */
    private static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas() {
            // The 100 by 100 backing bitmap matches the size each scrim layout is given, so real
            // drawing has a target while only the red calls are recorded.
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Filtering on red keeps any other drawing out of the list; the insetForeground value
            // used below is opaque red, which equals Color.RED.
            if (paint.getColor() == Color.RED)
                rects.add(new Rect((int) left, (int) top, (int) right, (int) bottom));
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Routing the Rect overload through the float one records both forms of the call in
            // the same way.
            drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
        }
    }

    @Test
    public void scrimLayoutsDrawTheirForegroundOverTheInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        View[] layouts = { new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs) };
        for (View view : layouts) {
            view.layout(0, 0, 100, 100);
            RecordingCanvas before = new RecordingCanvas();
            view.draw(before);
            // With no insets applied yet, no red band should be drawn at all.
            assertEquals("no insets yet: " + view, 0, before.rects.size());

            // The insets are left 5, top 10, right 6 and bottom 20, on a 100 by 100 view.
            if (view instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) view).fitSystemWindows(new Rect(5, 10, 6, 20));
            if (view instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) view).fitSystemWindows(new Rect(5, 10, 6, 20));
            if (view instanceof ScrimInsetsRelativeLayout) ((ScrimInsetsRelativeLayout) view).fitSystemWindows(new Rect(5, 10, 6, 20));
            RecordingCanvas canvas = new RecordingCanvas();
            view.draw(canvas);
            // Worked bands in the order expected: top 0 to 10 across the full width; bottom from
            // 100 minus 20, so 80, to 100; left x 0 to 5 between y 10 and 80; right x from 100
            // minus 6, so 94, to 100 over the same span.
            assertEquals(view.toString(), Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 80, 100, 100),
                    new Rect(0, 10, 5, 80), new Rect(94, 10, 100, 80)), canvas.rects);
        }
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesWhenTheAnimationEnds() throws Exception {
        SlidingPanel panel = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "750").build());
        // The field is private, so reflection is the only way to read it here.
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
        // With no animationDuration attribute the panel falls back to 300.
        assertEquals(300, duration.getInt(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));

        // A null animation is passed because the test only checks the visibility the listener
        // sets.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsWithAColourOrAColourResource() {
        TintableImageView literal = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF00FF00").build());
        // A literal colour string should become an SRC_IN filter with green.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), literal.getColorFilter());

        TintableImageView resource = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/accent").build());
        // A colour resource reference should resolve to that resource's value before the filter is
        // built.
        assertEquals(new PorterDuffColorFilter(context.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_IN),
                resource.getColorFilter());
    }

    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectableItem {
        private final boolean selectable;

        Holder(View view, boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }

    @Test
    public void dividerDecorationSkipsTheFirstItemAndUnselectableItems() {
        // 0, 1 and 4 are selectable; 2 is a plain holder (not selectable by default); 3 says it is not selectable
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
                View view = new View(parent.getContext());
                // The view type equals the position, so each create call knows its item: position
                // 2 gets a holder that does not implement SelectableItem, position 3 a Holder that
                // says false, and the rest a Holder that says true.
                return position == 2 ? new RecyclerView.ViewHolder(view) {} : new Holder(view, position != 3);
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            public int getItemViewType(int position) {
                return position;
            }

            public int getItemCount() {
                return 5;
            }
        });
        // A 1000-pixel exact height gives room for all five children, which the count check below
        // confirms.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 1000);
        assertEquals(5, list.getChildCount());

        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        assertNotNull(a.getDrawable(0));
        int divider = a.getDrawable(0).getIntrinsicHeight();
        // The divider height is read before the array is recycled.
        a.recycle();
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        // Positions 0, 2 and 3 get no offsets; position 1 gets top divider plus two paddings;
        // position 4 gets top divider plus one padding and bottom padding. For example, with a
        // divider of 1 and padding of 16, position 1 would have top 33 and position 4 would have
        // top 17 and bottom 16.
        Rect[] expected = { new Rect(), new Rect(0, divider + 2 * padding, 0, 0), new Rect(), new Rect(),
                new Rect(0, divider + padding, 0, padding) };
        for (int i = 0; i < 5; i++) {
            Rect out = new Rect();
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals("position " + i, expected[i], out);
        }
    }
}
