/*
 * Builds raw SMS PDUs and broadcasts them as SMS_RECEIVED so the app's receiver runs, then checks
 * the LockScreenFullIcon intent it starts and any EdgeContactAlertStarter start. setUp turns the
 * default display off, since the splash needs the screen off. A sender whose number matches a
 * stored jcontact entry counts as a favourite. For a favourite, the text joined across all parts
 * is stored and the missed-SMS tab is started for that position.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** An incoming SMS shows the sms splash and, from a favourite, the missed-SMS tab. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private Application app;
    private SharedPreferences prefs;

    /** GSM SMS-DELIVER PDU: no SMSC, national sender, 7-bit default alphabet (ASCII letters only). */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(0x04);
        // The address length counts digits, not bytes.
        o.write(from.length());
        o.write(0x81);
        // Digits go two per byte with each pair swapped, and an odd count is padded with F. For
        // "5550000" the padded "5550000F" gives the pairs 55, 50, 00 and 0F, which are written as
        // 0x55, 0x05, 0x00 and 0xF0.
        String d = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.write(0);
        o.write(0);
        o.write(new byte[] {0x21, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user data length is the number of characters, because the septets are counted rather
        // than the packed bytes.
        o.write(text.length());
        // Characters are packed 7 bits each, low bits first: acc gathers bits and whole bytes
        // leave from the bottom. For "Hi", 'H' (0x48) adds 7 bits; 'i' (0x69) shifted by 7 makes
        // acc 0x34C8 with 14 bits, so 0xC8 is written and 0x34 remains with 6 bits.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            for (; bits >= 8; bits -= 8, acc >>>= 8) o.write(acc & 0xff);
        }
        // Any leftover bits go out as a final partial byte, 0x34 in the example; acc is below 256
        // here because fewer than 8 bits remain.
        if (bits > 0) o.write(acc);
        return o.toByteArray();
    }

    /** One broadcast; each text is one PDU, as the parts of a long message arrive. */
    private void receiveSms(String from, String... parts) {
        // Each part becomes its own PDU in a single pdus array, so the receiver has to join them
        // in order.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(from, parts[i]);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextSplash() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Any started activity must be the splash; null is allowed so tests can check that nothing
        // was started.
        assertTrue(i == null || i.getComponent().getClassName().equals(LockScreenFullIcon.class.getName()));
        return i;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        CallLightTest.contacts("5553333", "lk3");
    }

    @Test
    public void smsWithScreenOffShowsTheSmsSplash() {
        receiveSms("5550000", "Hello there");
        Intent splash = nextSplash();
        assertTrue(splash.getBooleanExtra("sms", false));
        assertEquals("sms", splash.getStringExtra("packagename"));
        assertEquals("5550000", splash.getStringExtra("from"));
        assertEquals("Hello there", splash.getStringExtra("msg"));

        // The splash is built from the very intent the receiver sent, and it marks the sms case
        // with the tag on fullicon.
        LockScreenFullIcon shown = Robolectric.buildActivity(LockScreenFullIcon.class, splash).setup().get();
        assertEquals("sms", shown.findViewById(R.id.fullicon).getTag());
        // Not a favourite: no missed-SMS tab.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void favouriteSenderGetsMissedSmsTabWithTheText() {
        prefs.edit().putString("jcontact3", "{\"nombre\":\"Bo\",\"id\":\"3\",\"telefono\":\"5553333\",\"lookup\":\"lk3\"}").commit();
        // Two parts arrive in one broadcast, and the message is their concatenation with the
        // trailing space kept.
        receiveSms("5553333", "Call me ", "when you land");
        assertEquals("Call me when you land", nextSplash().getStringExtra("msg"));
        Intent alert = shadowOf(app).getNextStartedService();
        assertEquals(EdgeContactAlertStarter.class.getName(), alert.getComponent().getClassName());
        // The position 3 matches the 3 in the jcontact3 key and in missedsmstext3.
        assertEquals(3, alert.getIntExtra("pos", 0));
        assertTrue(alert.hasExtra("missedSMS"));
        assertEquals("Call me when you land", prefs.getString("missedsmstext3", null));
        // Exactly one service start results from a favourite's message.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noSplashWhenScreenOnRingingOrSwitchedOff() {
        // Four messages are each blocked by one condition set in turn: app switched off, SMS
        // notifications off, phone ringing, screen on. Each step undoes the previous condition, so
        // only one reason applies per message.
        prefs.edit().putBoolean("appActive", false).commit();
        receiveSms("5550000", "a");
        prefs.edit().putBoolean("appActive", true).putBoolean("smsnotification", false).commit();
        receiveSms("5550000", "b");
        prefs.edit().putBoolean("smsnotification", true).commit();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        receiveSms("5550000", "c");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_ON);
        receiveSms("5550000", "d");
        // Started activities queue up, so this single null check proves that none of the four
        // messages opened the splash.
        assertNull(nextSplash());
    }
}
