/*
 * Runs the incoming-call edge light from end to end under Robolectric. Fake phone-state broadcasts
 * reach PhoneReceiver, which starts IncomingCallService with the caller's number. Each test then
 * builds that service from the very intent that was started and inspects the overlay views it adds
 * to the shadow window manager. Contacts come from ContactColorsTest.FakeContacts, and a caller's
 * colour is read from default preferences under the contact's lookup key. PhoneReceiver and
 * IncomingCallService keep static state, so every test starts with resetPhoneReceiver and ends
 * each ring through end; a later ring then begins from idle with no saved brightness.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** A ringing call lights the screen edges through PhoneReceiver and IncomingCallService. */
@RunWith(RobolectricTestRunner.class)
public class CallLightTest {

    /** Contacts by number: each pair is a number and its contact's lookup key. */
    static void contacts(String... numberThenKey) {
        // The pairs are flattened, so the row count is half the argument count; integer division
        // drops an odd trailing argument, so three arguments give one row.
        String[][] rows = new String[numberThenKey.length / 2][];
        for (int i = 0; i < rows.length; i++) {
            // Builds a FakeContacts row {id, lookup, name, number, photo, emails} with the index
            // as id and empty name, photo and emails; contacts("5551234", "lk1") gives {"0",
            // "lk1", "", "5551234", "", ""}.
            rows[i] = new String[]{"" + i, numberThenKey[2 * i + 1], "", numberThenKey[2 * i], "", ""};
        }
        // install replaces the whole list, so each call discards the contacts of any earlier call.
        ContactColorsTest.FakeContacts.install(rows);
    }

    /** Delivers a PHONE_STATE broadcast as Android does and runs the main looper. */
    static void phoneState(String state, String number) {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number is attached only when one is given, so the OFFHOOK and IDLE broadcasts carry
        // none.
        if (number != null) i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver and
        // anything it posts before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** PhoneReceiver keeps static state: OFFHOOK then IDLE leaves it idle with no pending ring. */
    static void resetPhoneReceiver() {
        // Passing through OFFHOOK before IDLE takes the receiver through a whole call ending,
        // whatever state the previous test left it in.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // -1 is written so the next ring does not inherit a brightness value saved during an
        // earlier test.
        IncomingCallService.curBrightnessValue = -1;
        // Clears the queue of started services so that ring's getNextStartedService sees only what
        // the next RINGING broadcast starts, not anything the reset broadcasts started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private Application app;
    private SharedPreferences prefs;
    private WindowManager wm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Static state can outlive a test, so every test begins with the receiver idle.
        resetPhoneReceiver();
        // Only 5551234 is a known caller, with lookup key lk1; any other number in these tests is
        // a caller with no contact.
        contacts("5551234", "lk1");
    }

    private List<View> views() {
        // The views come back in the order they were added; the tests read index 0 as the right
        // edge and index 1 as the left.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Sends RINGING and checks that the receiver started IncomingCallService with the number under
     * the extra "number". It then creates the service from that same intent and delivers start id
     * 1, so onCreate and onStartCommand run as they would on a device.
     */
    private ServiceController<IncomingCallService> ring(String number) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // This pops the next recorded start; if the receiver started nothing it returns null, and
        // the next line fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());
        assertEquals(number, started.getStringExtra("number"));
        return Robolectric.buildService(IncomingCallService.class, started).create().startCommand(0, 1);
    }

    /**
     * The service is destroyed first so that it removes its views and restores brightness, and
     * then the receiver is reset so another ring in the same test starts from idle.
     */
    private static void end(ServiceController<IncomingCallService> c) {
        c.destroy();
        resetPhoneReceiver();
    }

    @Test
    public void ringingLightsBothEdgesInCallerColourAtFullBrightnessUntilRingingStops() throws Exception {
        // fullBright asks for full brightness, nightRider picks the side-bar style, width is in
        // dp, and lk1 maps the known caller to green.
        prefs.edit().putBoolean("fullBright", true).putBoolean("nightRider", true).putInt("width", 30)
                .putString("lk1", "#00ff00").commit();
        // Starting from brightness 100 in automatic mode gives values distinct from the ringing
        // ones, manual and 255, so the restore at the end can be checked.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The service's check timer reads this call state; while it says RINGING the light stays
        // on.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);

        ServiceController<IncomingCallService> c = ring("5551234");
        // If this second start saved the brightness again it would save 255, and the restore
        // checked at the end would no longer give 100.
        c.startCommand(0, 2); // a second start while ringing keeps the saved brightness

        assertEquals(2, views().size());
        // The width preference is in dp, so it is converted with the app's density before
        // comparing against lp.width in pixels.
        int px = Utils.dpToPixels(30, app.getResources());
        for (View v : views()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            assertEquals(px, lp.width);
            // The stored "#00ff00" has no alpha, so the drawable is expected to be opaque,
            // 0xff00ff00.
            assertEquals(0xff00ff00, ((ColorDrawable) v.findViewById(R.id.side).getBackground()).getColor());
        }
        assertEquals(Gravity.END | Gravity.TOP, ((WindowManager.LayoutParams) views().get(0).getLayoutParams()).gravity);
        assertEquals(Gravity.START | Gravity.TOP, ((WindowManager.LayoutParams) views().get(1).getLayoutParams()).gravity);
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

        // The check timer starts 2 s later and keeps the light while the phone rings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // This real sleep lets work that does not run on the paused main looper make progress.
        Thread.sleep(300);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(2, views().size());

        // It stops itself and removes the edges once the phone no longer rings.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Waits up to 60 × 50 ms = 3 s, because the service stops itself asynchronously after it
        // sees IDLE.
        for (int i = 0; i < 60 && !shadowOf(c.get()).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Removing the views is posted to the main looper, so it must run before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, views().size());

        // The IDLE broadcast stops the service and brings the brightness back.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The stop request is only recorded here, so the controller destroys the service itself to
        // run onDestroy, which restores brightness and mode.
        assertEquals(IncomingCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        c.destroy();
        assertEquals(100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void animationStylesAndSides() {
        // Style -> kind of window; pulse and htmlBorder draw one full-screen web view.
        String[] styles = {"nightRider", "dune", "pixels", "pulse", "htmlBorder", ""};
        // kinds and inner are index-aligned with styles; the empty style sets no flag and checks
        // what the service draws when no style is chosen.
        Class<?>[] kinds = {View.class, View.class, GLSurfaceView.class, WebView.class, WebView.class, View.class};
        // 0 means there is no inner view to look up, which is the case for the GL and web views.
        int[] inner = {R.id.side, R.id.newWaveView2, 0, 0, 0, R.id.wave_view};
        for (int s = 0; s < styles.length; s++) {
            // clear() drops the previous pass's style flag, so each pass has exactly one style
            // set, or none.
            SharedPreferences.Editor e = prefs.edit().clear();
            if (!styles[s].isEmpty()) e.putBoolean(styles[s], true);
            e.commit();
            ServiceController<IncomingCallService> c = ring("5551234");
            boolean web = kinds[s] == WebView.class;
            // The style name is the assertion message, so a failure says which style broke; the
            // web styles add one full-screen view and all others add two edges.
            assertEquals(styles[s], web ? 1 : 2, views().size());
            View right = views().get(0);
            assertTrue(styles[s], kinds[s].isInstance(right));
            if (inner[s] != 0) assertTrue(styles[s], right.findViewById(inner[s]) != null);
            if (web) assertEquals(WindowManager.LayoutParams.MATCH_PARENT, right.getLayoutParams().width);
            end(c);
            // Zero views after end shows that destroying the service removed every overlay it had
            // added.
            assertEquals(0, views().size());
        }

        // One side only.
        prefs.edit().clear().putBoolean("bothSides", false).putBoolean("leftSide", true).commit();
        ServiceController<IncomingCallService> c = ring("5551234");
        assertEquals(1, views().size());
        assertEquals(Gravity.START | Gravity.TOP, ((WindowManager.LayoutParams) views().get(0).getLayoutParams()).gravity);
        c.destroy();
    }

    @Test
    public void faceUpHidesTheLightAndSpecificLightsOnlyCallersWithAColour() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registering an accelerometer gives the service a sensor to listen to; until an event
        // arrives, faceUpHide keeps the light off.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        prefs.edit().putBoolean("faceUpHide", true).commit();

        ServiceController<IncomingCallService> c = ring("5551234");
        assertEquals(0, views().size());
        // A z reading of +9.8 means gravity is along +z, that is, the device lies screen up, so
        // the light stays hidden.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[] {0f, 0f, 9.8f}).build());
        assertEquals(0, views().size());
        end(c);

        c = ring("5551234");
        // A z reading of -9.8 means the screen faces down, so the edges are shown.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(acc).setValues(new float[] {0f, 0f, -9.8f}).build());
        assertEquals(2, views().size());
        end(c);

        // "specific": a caller without an own colour gets no light; one with a colour does.
        prefs.edit().clear().putBoolean("specific", true).putString("lk1", "#0000ff").commit();
        // No contact has 5550000, so it has no colour, and in specific mode the service stops
        // itself at once.
        c = ring("5550000");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(0, views().size());
        end(c);
        c = ring("5551234");
        assertEquals(2, views().size());
        end(c);

        // Switched off: the receiver starts nothing.
        prefs.edit().putBoolean("active", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // With active false the receiver starts nothing, so the queue of started services stays
        // empty.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
