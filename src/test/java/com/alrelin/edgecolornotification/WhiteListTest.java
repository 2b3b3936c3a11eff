/*
 * Drives the white-list screen under Robolectric: two fake apps with solid-colour icons go into
 * the shadow package manager, Home's button opens the NotifWhiteList fragment, and rows are tapped
 * or their colour is set. Outcomes are read from what the app keeps: a serialized list of package
 * names in a private file, and one colour string per package in the default preferences. Idling
 * the main looper after each click delivers the work the click posted.
 */
package com.alrelin.edgecolornotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The app white list reached from Home's white-list button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteListTest {
    // Package names sort the other way round from the labels, so the order seen is by label.
    private static final String ALPHA = "com.example.zmail";
    private static final String ZETA = "com.example.achat";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs each AsyncTask body on the calling thread, so loading is done when the click
        // returns; results posted back to the main thread still wait for an idle.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        install(ALPHA, "Alpha Mail", Color.BLUE);
        install(ZETA, "Zeta Chat", Color.RED);
    }

    /**
     * Gives the package a fixed label through nonLocalizedLabel and a one-colour 48 by 48 icon, so
     * the colour the app takes from it is predictable: blue for Alpha Mail.
     */
    private void install(String pkg, String label, int colour) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(colour);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(app.getResources(), icon));
    }

    private MainActivity activity;

    /** Opens the white list from Home and returns its list, laid out. */
    private ListView openWhiteList() {
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.whiteList).performClick();
        // This idle lets the click's fragment transaction commit; before it, the lookup by
        // class-name tag would give null.
        shadowOf(Looper.getMainLooper()).idle();
        NotifWhiteList list = (NotifWhiteList) activity.getSupportFragmentManager()
                .findFragmentByTag(NotifWhiteList.class.getName());
        return list.getListView();
    }

    /**
     * Looks only among the rows laid out as children, and throws rather than returning null, so
     * the failure names the missing label.
     */
    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(label)) return row;
        }
        throw new AssertionError("no row " + label);
    }

    private void tap(ListView list, View row) {
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private List<String> whiteListFile() throws Exception {
        // getDir adds the app_ prefix, so this is app_data/whiteListNotif, holding one serialized
        // List of package names; the stream closes even when reading fails.
        File file = new File(app.getDir("data", Context.MODE_PRIVATE), "whiteListNotif");
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (List<String>) in.readObject();
        } finally {
            in.close();
        }
    }

    @Test
    public void tapTogglesAppAndTakesIconColour() throws Exception {
        ListView list = openWhiteList();
        View alpha = row(list, "Alpha Mail");
        assertTrue(list.getPositionForView(alpha) < list.getPositionForView(row(list, "Zeta Chat")));

        tap(list, alpha);
        assertTrue(whiteListFile().contains(ALPHA));
        // The colour is kept as a string under "color" plus the package name; since the icon is
        // pure blue, a loose bound is checked rather than an exact value.
        int colour = Color.parseColor(prefs.getString("color" + ALPHA, null));
        assertTrue(Integer.toHexString(colour), Color.blue(colour) > 200 && Color.red(colour) < 50);
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.rowColor).getVisibility());

        // A second tap undoes the first: the package leaves the file, the key is removed rather
        // than emptied, and the colour button turns invisible while keeping its space.
        tap(list, alpha);
        assertFalse(whiteListFile().contains(ALPHA));
        assertFalse(prefs.contains("color" + ALPHA));
        assertEquals(View.INVISIBLE, alpha.findViewById(R.id.rowColor).getVisibility());
    }

    @Test
    public void listStillLoadsWhenTheScreenPausedDuringTheLoad() {
        final List<Runnable> queued = new ArrayList<Runnable>();
        // Tasks are only queued now, so the load is still pending while the screen pauses and
        // resumes.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                queued.add(r);
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.whiteList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        // Indexed rather than iterated, so tasks queued while these run are run too, with no
        // ConcurrentModificationException.
        for (int i = 0; i < queued.size(); i++) queued.get(i).run();
        shadowOf(Looper.getMainLooper()).idle();
        NotifWhiteList list = (NotifWhiteList) controller.get().getSupportFragmentManager()
                .findFragmentByTag(NotifWhiteList.class.getName());
        // At least two, since the two apps installed here need not be the only ones listed.
        assertTrue(list.getListAdapter() != null && list.getListAdapter().getCount() >= 2);
    }

    @Test
    public void colourButtonStoresConfirmedColour() throws Exception {
        ListView list = openWhiteList();
        tap(list, row(list, "Zeta Chat"));

        row(list, "Zeta Chat").findViewById(R.id.rowColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        List<SeekBar> bars = new ArrayList<SeekBar>();
        seekBars(dialog.getWindow().getDecorView(), bars);
        bars.get(0).setProgress(120); // pure green
        bars.get(1).setProgress(100);
        bars.get(2).setProgress(50);
        // Each bar change recomputes the colour from all three bars, so only the final state
        // counts: hue 120, saturation 100/100 = 1 and lightness 50/100 = 0.5 give RGB 0, 255, 0,
        // which OK then confirms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Stored as an uppercase #AARRGGBB string; choosing a colour keeps the app on the list.
        assertEquals("#FF00FF00", prefs.getString("color" + ZETA, null));
        assertTrue(whiteListFile().contains(ZETA));
    }

    /** The picker's seek bars in order: hue, saturation, lightness. */
    private static void seekBars(View root, List<SeekBar> found) {
        if (root instanceof SeekBar) found.add((SeekBar) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            seekBars(((ViewGroup) root).getChildAt(i), found);
        }
    }
}
