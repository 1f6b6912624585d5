package com.prinemex.kehlani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The span count is set once the RecyclerView is laid out: the count whose column width comes
 * nearest to the screen width (320 px here) divided by the two columns asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Test public void spanCountFollowsTheWidth() {
        assertEquals(320, ScreenUtils.getScreenWidth(Robolectric.setupActivity(Activity.class)));
        // 800 / 5 = 160 columns; 240 px wide keeps the two asked for
        assertEquals(5, spanCount(800));
        assertEquals(2, spanCount(240));
    }

    private static int spanCount(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());
        int spanCount = manager.getSpanCount();
        // detached and attached again, as a recreated page is, the view keeps its count
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }
}
