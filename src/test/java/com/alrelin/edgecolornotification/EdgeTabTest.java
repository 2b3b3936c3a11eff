/*
 * Exercises EdgeStarterService, which draws a narrow tab overlay on a screen edge and opens
 * EdgeContactPagerActivity on a swipe, and BootBroadcast, which starts that service on boot. Each
 * test builds the service through a ServiceController kept in a field, so tearDown can destroy it
 * and stop its poll timer. Later commands go through the same controller with new intents,
 * standing in for what the settings screen and the poll send. The static appChecked and isHidden
 * flags are reset and overlay permission is granted before each test. The foreground-app poll is
 * driven by setting the shadow ActivityManager's process list and then waiting on the queue of
 * started services.
 */
package com.alrelin.edgecolornotification;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The People Edge tab of EdgeStarterService, and BootBroadcast. */
@RunWith(RobolectricTestRunner.class)
public class EdgeTabTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<EdgeStarterService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The service stops itself once this switch is off, so every test starts with it on.
        prefs.edit().putBoolean("enablepedge", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // These statics would otherwise carry a hidden or already-checked state over from an
        // earlier test.
        EdgeStarterService.appChecked = false;
        EdgeStarterService.isHidden = false;
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy(); // cancels the service's poll timer
    }

    /**
     * Creates the service and delivers a plain start intent with start id 1.
     */
    private EdgeStarterService start() {
        controller = Robolectric.buildService(EdgeStarterService.class,
                new Intent(app, EdgeStarterService.class)).create().startCommand(0, 1);
        return controller.get();
    }

    /** Delivers a start command as the settings screen and the poll send it. */
    private void command(Intent intent) {
        // withIntent replaces the controller's intent before the start, so the service reads this
        // intent's extras.
        controller.withIntent(intent).startCommand(0, 2);
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Presses at x = 300, moves left by dx and releases there, all dispatched straight to the
     * view; dx = 120 ends at x = 180, a 120 px leftward drag.
     */
    static void drag(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 - dx, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 - dx, 40, 0));
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void tabAtTopRightAndSwipeOpensPager() {
        // With showOverAll on, the foreground poll never hides the tab during this test.
        prefs.edit().putBoolean("showOverAll", true).commit();
        EdgeStarterService service = start();
        assertEquals(1, overlays().size());
        View tab = overlays().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) tab.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.END, lp.gravity);
        // With no starterMargin set, the tab sits flush with the edge.
        assertEquals(0f, lp.horizontalMargin, 0f);
        // 11 dp converted to pixels, with 1 px of tolerance for rounding.
        assertEquals(service.getResources().getDisplayMetrics().density * 11, lp.width, 1f);

        drag(tab, 50); // under 100 px: not a swipe
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, overlays().size());

        drag(tab, 120);
        Intent pager = shadowOf(app).getNextStartedActivity();
        assertEquals(EdgeContactPagerActivity.class.getName(), pager.getComponent().getClassName());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, because there
        // is no calling task to join.
        assertTrue((pager.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening the pager removes the tab.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void tabFollowsSettingsAndExtras() {
        prefs.edit().putBoolean("showOverAll", true).commit();
        EdgeStarterService service = start();
        // These preferences are written after the tab is drawn, so they take effect only when the
        // hide-then-show commands add the tab again.
        prefs.edit().putInt("tabTop", 0).putInt("starterMargin", 25).putInt("edgeTabWidth", 20)
                .putBoolean("invisibleTab", true).commit();
        // What PeopleEdgeSettings sends after a change: hide, then show.
        command(new Intent(app, EdgeStarterService.class).putExtra("hide", true));
        assertTrue(overlays().isEmpty());
        command(new Intent(app, EdgeStarterService.class).putExtra("hide", false));
        assertEquals(1, overlays().size());
        View tab = overlays().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) tab.getLayoutParams();
        // A tabTop of 0 puts the tab at the bottom.
        assertEquals(Gravity.BOTTOM | Gravity.END, lp.gravity);
        assertEquals(0.02f, lp.verticalMargin, 1e-6f);
        // A starterMargin of 25 becomes a horizontal margin of 25 / 100 = 0.25.
        assertEquals(0.25f, lp.horizontalMargin, 1e-6f);
        assertEquals(service.getResources().getDisplayMetrics().density * 20, lp.width, 1f);
        // invisibleTab gives the tab a colour of 0, fully transparent.
        assertEquals(0, ((ColorDrawable) tab.findViewById(R.id.starter).getBackground()).getColor());

        // stopTask (showOverAll switched on) asks both tab services to show again.
        command(new Intent(app, EdgeStarterService.class).putExtra("stopTask", true));
        // The service's own show request comes first, then the one for EdgeContactAlertStarter.
        Intent self = nextService();
        assertEquals(EdgeStarterService.class.getName(), self.getComponent().getClassName());
        assertFalse(self.getBooleanExtra("hide", true));
        Intent alerts = nextService();
        assertEquals(EdgeContactAlertStarter.class.getName(), alerts.getComponent().getClassName());
        assertFalse(alerts.getBooleanExtra("hideAll", true));

        // The People Edge switch turned off: the next command stops the service.
        prefs.edit().putBoolean("enablepedge", false).commit();
        command(new Intent(app, EdgeStarterService.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Polls every 50 ms until an intent is recorded or the deadline passes, and returns null on
     * timeout, because the poll runs on a timer in real time.
     */
    private Intent awaitService(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent i;
        while ((i = nextService()) == null && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return i;
    }

    private static ActivityManager.RunningAppProcessInfo process(String name, int importance) {
        // The pid is 1 and the package list holds just the process name, so each entry stands for
        // one app.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name});
        p.importance = importance;
        return p;
    }

    @Test
    public void hiddenOverOtherAppsUnlessShowOverAll() throws Exception {
        // Registering a HOME resolve gives the service a launcher package to tell apart from other
        // apps.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addCategory(Intent.CATEGORY_DEFAULT), home);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process("com.example.other", IMPORTANCE_FOREGROUND)));
        start();

        // The one-second poll finds another app in front: both tab services are told to hide.
        Intent hide = awaitService(3000);
        assertNotNull(hide);
        assertTrue(hide.getBooleanExtra("hide", false));
        assertTrue(awaitService(1000).getBooleanExtra("hideAll", false));
        // The shadow only records started services, so the test delivers the hide intent itself to
        // make the tab go away.
        command(hide);
        assertTrue(overlays().isEmpty());

        // Back on the launcher: shown again, though this app's own process is listed first.
        shadowOf(am).setProcesses(Arrays.asList(process(app.getPackageName(), IMPORTANCE_SERVICE),
                process("com.example.launcher", IMPORTANCE_FOREGROUND)));
        Intent show = awaitService(3000);
        assertNotNull(show);
        assertFalse(show.getBooleanExtra("hide", true));
        assertNotNull(awaitService(1000));
        command(show);
        assertEquals(1, overlays().size());

        // With showOverAll on, another app in front hides nothing.
        prefs.edit().putBoolean("showOverAll", true).commit();
        shadowOf(am).setProcesses(Collections.singletonList(process("com.example.other", IMPORTANCE_FOREGROUND)));
        // 1600 ms spans more than one poll, and a null result shows that nothing was started.
        assertNull(awaitService(1600));
        assertEquals(1, overlays().size());
    }

    @Test
    public void noOverlayPermissionStopsWithoutTab() {
        ShadowSettings.setCanDrawOverlays(false);
        EdgeStarterService service = start();
        assertTrue(overlays().isEmpty());
        // The service shows a toast asking for overlay permission and then stops itself.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please allow System Alert window"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStartsTabOnlyWhenEnabled() {
        prefs.edit().putBoolean("enablepedge", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches BootBroadcast only when the main looper runs.
        ShadowLooper.idleMainLooper();
        assertNull(nextService());

        prefs.edit().putBoolean("enablepedge", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = nextService();
        assertEquals(EdgeStarterService.class.getName(), started.getComponent().getClassName());
    }
}
