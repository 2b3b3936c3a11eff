/*
 * Drives LockScreenFullIcon for a mail package that setUp installs with a label, a solid blue 48
 * px icon, a launcher activity and a stored green colour. After splashDuration seconds the splash
 * finishes and schedules a repeating reminder. It also locks the device, but only if MyAdmin is an
 * active admin, the keyguard reports restricted input and the user did not touch it. A tap instead
 * cancels the reminder, broadcasts that the notification was opened and launches the app. Other
 * tests check that brightness is restored, that splashType picks the layout and where the glow
 * colour comes from.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

/** The lock-screen splash (LockScreenFullIcon). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private static final String PKG = "com.example.mail";
    private static final String REMINDER = "com.alrelin.edgecolornotifications.showReminder";
    private Application app;
    private SharedPreferences prefs;
    private KeyguardManager keyguard;

    @Before
    public void setUp() {
        // The glow pulses without end: keep frames from moving the clock on their own.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The app colour is stored under "color" plus the package name; the glow test removes it
        // to fall back to the icon.
        prefs.edit().putString("color" + PKG, "#00FF00").commit();
        keyguard = app.getSystemService(KeyguardManager.class);
        // The last case of the lock test turns restricted input off to show the splash then leaves
        // the phone unlocked.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(info);
        // A solid blue icon makes the palette result predictable, so the derived glow must be
        // mostly blue.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        shadowOf(app.getPackageManager()).setApplicationIcon(PKG, new BitmapDrawable(app.getResources(), icon));
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PKG;
        launcher.activityInfo.name = PKG + ".Inbox";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // The launcher query is keyed to this package, so a tap can resolve PKG.Inbox as the
        // activity to open.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), launcher);
    }

    private ActivityController<LockScreenFullIcon> build() {
        return Robolectric.buildActivity(LockScreenFullIcon.class, new Intent().putExtra("packagename", PKG));
    }

    /** A splash whose app is an active device admin (MyAdmin). */
    private LockScreenFullIcon adminSplash() {
        ActivityController<LockScreenFullIcon> controller = build();
        // The admin is set on the controller's activity before setup runs, so creation already
        // sees it.
        shadowOf(controller.get().getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, MyAdmin.class));
        return controller.setup().get();
    }

    /** The colour at a point of the glow ring, 7 px outside the icon's left edge. */
    private static int glowColor(LockScreenFullIcon splash) {
        ImageView ring = (ImageView) splash.findViewById(R.id.fullicon);
        Bitmap glow = ((BitmapDrawable) ring.getBackground()).getBitmap();
        // Reads x 8 on the middle row, the vertical centre of the glow bitmap.
        return glow.getPixel(8, glow.getHeight() / 2);
    }

    private static int dp(int dp) {
        // Truncates to int, which the expected widths in layoutFollowsSplashType rely on.
        return (int) (dp * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
    }

    @Test
    public void splashTimesOutSchedulesReminderAndLocks() {
        prefs.edit().putInt("splashDuration", 3).commit();
        LockScreenFullIcon splash = adminSplash();
        // Showing the splash appends ";" plus the package to reminderNotifs, which starts with no
        // value.
        assertEquals(";" + PKG, prefs.getString("reminderNotifs", null));

        // 3 seconds is 3000 ms: at 2900 ms nothing has happened, and the last 100 ms reach the
        // timeout exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        assertFalse(keyguard.isDeviceLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        assertTrue(keyguard.isDeviceLocked());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The reminder repeats every 30000 ms with the action that ReminderTest delivers to
        // ShowReminderService.
        assertEquals(30000L, alarm.interval);
        assertEquals(REMINDER, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void noLockWhenTouchedOrWithoutAdminOrUnlocked() {
        prefs.edit().putInt("splashDuration", 1).commit();
        // no active device admin
        build().setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(keyguard.isDeviceLocked());

        // admin active, but the user touched the splash
        LockScreenFullIcon splash = adminSplash();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN counts as a touch; the splash still finishes on time but does not
        // lock.
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        assertFalse(keyguard.isDeviceLocked());

        // admin active and untouched, but the keyguard is not up
        shadowOf(keyguard).setinRestrictedInputMode(false);
        // adminSplash is reused, so the only difference from a locking run is restricted input
        // being off.
        adminSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(keyguard.isDeviceLocked());
    }

    @Test
    public void tapCancelsReminderBroadcastsOpenedAndOpensApp() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The alarm uses request code 1 and the reminder action, so the cancel on tap can match
        // it.
        am.setRepeating(AlarmManager.RTC_WAKEUP, 0, 30000L,
                PendingIntent.getService(app, 1, new Intent(REMINDER), 0));
        LockScreenFullIcon splash = adminSplash();
        splash.findViewById(R.id.fullicon).performClick();

        assertNull(shadowOf(am).peekNextScheduledAlarm());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast carries the opened action and the package name.
        assertEquals("com.alrelin.edgecolornotifications.notificationopened", sent.get(sent.size() - 1).getAction());
        assertEquals(PKG, sent.get(sent.size() - 1).getStringExtra("package"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The launcher activity registered in setUp is what opens.
        assertEquals(PKG + ".Inbox", opened.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // the timeout no longer locks the phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(keyguard.isDeviceLocked());
    }

    @Test
    public void fullBrightnessIsPutBackOnceTheIconShows() {
        android.content.ContentResolver settings = app.getContentResolver();
        // Brightness starts at 80 in automatic mode; with fullBrightAppNotif set, both settings
        // must be back to these values once setup has shown the icon.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 80);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        prefs.edit().putBoolean("fullBrightAppNotif", true).commit();
        build().setup();
        assertEquals(80, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void layoutFollowsSplashType() {
        LockScreenFullIcon big = build().setup().get();
        // Without a splashType the big layout is used, 200 dp wide.
        assertEquals(dp(200), big.findViewById(R.id.fullicon).getLayoutParams().width);

        prefs.edit().putString("splashType", "little").commit();
        LockScreenFullIcon little = build().setup().get();
        // The little layout is 112 dp wide.
        assertEquals(dp(112), little.findViewById(R.id.fullicon).getLayoutParams().width);

        prefs.edit().putString("splashType", "right").commit();
        LockScreenFullIcon right = build().setup().get();
        // The right layout shows the label from the installed package and a second icon view with
        // a background.
        assertEquals("Mail", ((TextView) right.findViewById(R.id.appName)).getText().toString());
        assertNotNull(right.findViewById(R.id.fullicon2).getBackground());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glowTakesIconColourUnlessAppColourStored() {
        // Native graphics mode gives the bitmaps real pixels, and running AsyncTasks inline lets
        // the icon palette work finish before the check.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
        prefs.edit().remove("color" + PKG).commit();
        LockScreenFullIcon splash = build().setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int palette = glowColor(splash);
        // The pixel's hex value is the failure message; the thresholds allow the palette to pick a
        // near-blue shade rather than pure blue.
        assertTrue(Integer.toHexString(palette), Color.alpha(palette) > 0 && Color.blue(palette) > 200
                && Color.red(palette) < 50 && Color.green(palette) < 50);
        Bitmap shown = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.fulliconicon)).getDrawable()).getBitmap();
        // The icon itself is shown unchanged, blue at pixel 24,24, the centre of the 48 by 48
        // image.
        assertEquals(Color.BLUE, shown.getPixel(24, 24));

        prefs.edit().putString("color" + PKG, "#00FF00").commit();
        // Once a colour is stored it wins over the icon, so the glow turns green.
        int stored = glowColor(build().setup().get());
        assertTrue(Integer.toHexString(stored), Color.alpha(stored) > 0 && Color.green(stored) > 200
                && Color.red(stored) < 50 && Color.blue(stored) < 50);
    }
}
