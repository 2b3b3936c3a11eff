/*
 * Tests that an unanswered ring from a caller stored in a favourite slot starts
 * EdgeContactAlertStarter with that slot's "pos" and a "missedCall" extra. Phone-state broadcasts
 * go through CallLightTest.phoneState. setUp resets that receiver and registers two fake contacts.
 * Only the first number is stored in slot 2, as "jcontact2" JSON, so the second belongs to no
 * slot.
 */
package com.alrelin.edgecolornotification;

import static com.alrelin.edgecolornotification.CallLightTest.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A ring that ends unanswered from a favourite contact shows that slot's missed-call tab. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The receiver remembers a ring between broadcasts, so it is reset here to start each test
        // with no call in progress.
        CallLightTest.resetPhoneReceiver();
        CallLightTest.contacts("5552222", "lk2", "5559999", "other");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("jcontact2", "{\"nombre\":\"Ana\",\"id\":\"7\",\"telefono\":\"5552222\",\"lookup\":\"lk2\"}").commit();
    }

    /** The next started EdgeContactAlertStarter intent, skipping the call light's own start. */
    private Intent nextAlert() {
        Intent i;
        // Intents for other services are popped and dropped. A null result therefore means no
        // further alert was queued.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(EdgeContactAlertStarter.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void unansweredRingFromFavouriteShowsItsMissedCallTab() {
        // IDLE carries no number, so the receiver must match the caller from the RINGING broadcast
        // before it.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5552222");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        Intent alert = nextAlert();
        assertEquals(2, alert.getIntExtra("pos", 0));
        assertTrue(alert.hasExtra("missedCall"));
        assertNull(nextAlert());

        // The alert service counts it and adds tab 2.
        Robolectric.buildService(EdgeContactAlertStarter.class, alert).create().startCommand(0, 1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("missedCall2", 0));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View tab = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().get(0);
        assertEquals(2, tab.getTag());
    }

    @Test
    public void answeredOrUnknownCallsAreNotMissed() {
        // Answered: RINGING -> OFFHOOK -> IDLE.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5552222");
        // An OFFHOOK between ringing and idle marks the call as answered, so no alert follows.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(nextAlert());

        // Unanswered, but the caller is in no slot.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(nextAlert());

        // A repeated IDLE broadcast after a missed call does not count it twice.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5552222");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The first IDLE uses up the remembered ring, so the second finds nothing and queues no
        // second alert.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(2, nextAlert().getIntExtra("pos", 0));
        assertNull(nextAlert());
    }
}
