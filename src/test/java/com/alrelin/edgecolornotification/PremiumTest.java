/*
 * Drives MainActivity's Premium section and checks where purchase flags land in default
 * SharedPreferences. A flag is stored either under Utils.encrypt of the account email or under
 * Utils.encrypt of ANDROID_ID. launch sets "alert_reconfigure" before starting the activity and
 * idles the looper so startup billing calls finish. recordPurchase places an inventory holding one
 * purchase in the static IabHelper.testInventory, which noPurchase clears after each test. select
 * opens a navigation drawer section by position: 6 for Premium and 0 for home.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.ListView;

import inapp.utils.IabHelper;
import inapp.utils.Inventory;
import inapp.utils.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Premium screen buys and restores through MainActivity and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Key of the account-bound flag, for the account added in the restore tests.
     */
    private final String emailKey = Utils.encrypt("user@example.com");
    /**
     * Key of the device-bound flag, used when a purchase's payload matches no account.
     */
    private final String deviceKey = Utils.encrypt(Secure.getString(app.getContentResolver(), Secure.ANDROID_ID));

    @After
    public void noPurchase() {
        IabHelper.testInventory = null;
    }

    private MainActivity launch() {
        prefs.edit().putBoolean("alert_reconfigure", true).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper(); // billing setup answers
        return activity;
    }

    private static void select(MainActivity activity, int section) {
        shadowOf((ListView) activity.mNavigationDrawerFragment.getView()).performItemClick(section);
        ShadowLooper.idleMainLooper();
    }

    private static void recordPurchase(String payload) {
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(Utils.PEOPLE_EDGE_CONTACT_SKU, payload));
        IabHelper.testInventory = inventory;
    }

    @Test
    public void buyingAnswersUnpaidAndStoresNoFlag() {
        MainActivity activity = launch();
        // Startup stores today's day of year, marking the daily store check as done.
        assertEquals(Utils.dayofyear(), prefs.getInt("dayofyear", -1));
        select(activity, 6);
        String canceled = activity.getString(R.string.people_edge_premium_canceled_or_already_purchased);
        activity.findViewById(R.id.premiumPeopleEdge).performClick();
        assertEquals(canceled, ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.premiumPeopleEdge).performClick(); // a failed purchase may be tried again
        // Each tap produced its own toast, so the failed purchase could be tried again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(prefs.contains(emailKey));
        assertFalse(prefs.contains(deviceKey));
    }

    @Test
    public void restoreStoresTheFlagUnderTheAccountAndHomeReadsIt() {
        // The account has to exist before launch for the restore to store the flag under its email
        // key.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        MainActivity activity = launch();
        select(activity, 6);
        recordPurchase("user@example.com");
        activity.findViewById(R.id.restoreTransactions).performClick();
        assertTrue(prefs.getBoolean(emailKey, false));

        select(activity, 0);
        // Home hides this view once a premium flag is present.
        assertEquals(View.GONE, activity.findViewById(R.id.infoUninstall).getVisibility());
    }

    @Test
    public void purchaseWithAnotherPayloadIsKeptForThisDevice() {
        recordPurchase("someone-else@example.com");
        launch(); // the startup inventory query
        // The payload names another account, so the flag goes under the device key only.
        assertTrue(prefs.getBoolean(deviceKey, false));
        assertFalse(prefs.contains(emailKey));
    }

    @Test
    public void noPurchaseClearsStaleFlagsAtStartupAndOnRestore() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // Stale flags set before startup; the empty inventory query should remove both.
        prefs.edit().putBoolean(emailKey, true).putBoolean(deviceKey, true).commit();
        MainActivity activity = launch();
        assertFalse(prefs.contains(emailKey));
        assertFalse(prefs.contains(deviceKey));

        select(activity, 6);
        // Reset to true so the restore, not startup, is shown clearing them.
        prefs.edit().putBoolean(emailKey, true).putBoolean(deviceKey, true).commit();
        activity.findViewById(R.id.restoreTransactions).performClick();
        assertFalse(prefs.contains(emailKey));
        assertFalse(prefs.contains(deviceKey));
    }
}
