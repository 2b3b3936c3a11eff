/*
 * Checks the widget's path from update to tap: an APPWIDGET_UPDATE broadcast for widget id 1
 * reaches Widget, the static Widget.rview it leaves behind is inflated into real views, and a tap
 * on the icon must start EdgeContactPagerActivity in a new task, which a start from outside an
 * activity needs.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The home screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void updateWiresIconAndClickOpensPager() {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared first, so only this broadcast's update can fill it.
        Widget.rview = null;
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        // Broadcasts are delivered through the main looper, so the update runs only here.
        ShadowLooper.idleMainLooper();

        // The launcher shows the widget's views and a tap on the icon fires their PendingIntent.
        View widget = Widget.rview.apply(app, new FrameLayout(app));
        widget.findViewById(R.id.widgetIcon).performClick();
        ShadowLooper.idleMainLooper();

        // Gives null if the tap started nothing, failing the test at getComponent.
        Intent pager = shadowOf(app).getNextStartedActivity();
        assertEquals(EdgeContactPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertTrue((pager.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
