/*
 * Robolectric tests of MainActivity's frame: the drawer's seven rows and the fragment each one
 * swaps into the container, Back across drawer, section and home, and two options-menu items.
 * Unlike the home tests, launch() here only sets up the activity and runs the main looper. Intents
 * started at launch stay queued, so a test that checks started activities pops the launch-time one
 * itself. settle() drives the drawer's animated close, which moves only as the window is drawn.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity, its drawer sections, Back and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    private MainActivity launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Fragment shown(MainActivity activity) {
        // Returns whichever fragment currently fills R.id.container, or null if none does.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Plays the drawer's slide: its scroller advances when the window is drawn. */
    private void settle(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so this relies on the decor view
        // already having a size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 100 rounds of 20 ms give two seconds of simulated time, with a draw after each step so
        // the scroller advances.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    @Test
    public void drawerRowsShowTheirSectionsUnderClassNameTags() {
        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof MainActivityNoFrag);
        ListView list = (ListView) activity.mNavigationDrawerFragment.getView();
        assertEquals(7, list.getAdapter().getCount());
        // Row 5 has no title resource and no section: it is a separator whose text is empty.
        int[] titles = {R.string.home, R.string.people_edge, R.string.phonecall_settings,
                R.string.app_notification_settings, R.string.contacts_colors, 0, R.string.premium_features};
        Class<?>[] sections = {MainActivityNoFrag.class, PeopleEdgeSettings.class, Settings.class,
                AppNotifSettings.class, ContactosList.class, null, PremiumFeatures.class};
        for (int i = 0; i < titles.length; i++) {
            // Passing null as the convertView makes the adapter build a fresh row for each
            // position.
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.menu_item_text);
            assertEquals(i == 5 ? "" : activity.getString(titles[i]), row.getText().toString());
            if (i == 5) {
                continue;
            }
            // For each real row, the click must show an instance of the matching section, tagged
            // with its class name, with the row's title in the action bar.
            shadowOf(list).performItemClick(i);
            ShadowLooper.idleMainLooper();
            Fragment fragment = shown(activity);
            assertTrue(sections[i].isInstance(fragment));
            assertEquals(sections[i].getName(), fragment.getTag());
            assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle().toString());
        }
        // The separator row is no section: the Premium screen stays.
        shadowOf(list).performItemClick(5);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof PremiumFeatures);

        // A separator's row recycled for an entry gets back the plain height and background.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(5, null, list), list);
        assertEquals(list.getAdapter().getView(1, null, list).getLayoutParams().height, row.getLayoutParams().height);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void backClosesDrawerThenGoesHomeThenFinishes() {
        MainActivity activity = launch();
        // Index 2 is the Settings section in the row order above.
        activity.mNavigationDrawerFragment.selectItem(2, 1);
        ShadowLooper.idleMainLooper();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening without animation takes effect at once, but closing through Back animates, hence
        // settle() below.
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());

        activity.onBackPressed();
        settle(activity); // the closing slide
        assertFalse(activity.mNavigationDrawerFragment.isDrawerOpen());
        assertTrue(shown(activity) instanceof Settings);

        // Back from a section returns home, leaving one back-stack entry, and a further Back
        // finishes the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof MainActivityNoFrag);
        assertEquals(activity.getString(R.string.home), activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuUninstallDropsAdminAndAsksToDelete() {
        MainActivity activity = launch();
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(activity, MyAdmin.class);
        // The shadow marks MyAdmin as an active device admin, so the menu item's admin removal can
        // be observed.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(activity).getNextStartedActivity(); // the overlay permission request at launch

        shadowOf(activity).clickMenuItem(R.id.uninstall);
        assertFalse(dpm.isAdminActive(admin));
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.alrelin.edgecolornotification", delete.getDataString());
    }

    @Test
    public void menuContributionsShowsVersionDialog() {
        MainActivity activity = launch();
        // Asserting that no dialog exists yet ensures the latest dialog found afterwards is the
        // one the menu item opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(activity).clickMenuItem(R.id.contributions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Edge Color Notifications v1.0", shadowOf(dialog).getTitle().toString());
    }
}
