/*
 * Decides when to ask for a rating from values kept in the private "apprater" preferences file.
 * onStart must run on each launch to raise the launch count and stamp the first-launch time.
 * showRateDialogIfNeeded reads those values and shows the dialog only when all its conditions
 * hold. Rate and No both set the opt-out flag, and nothing shown here clears it again. Later
 * resets both counters instead. rateUsHide reads the same opt-out flag.
 */
package com.alrelin.edgecolornotification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Rate-the-app prompt. Launches and the first launch time are counted in their own preferences;
 * once enough of both have passed the dialog asks for a rating until the user rates or opts out.
 */
public class AppRater {
    private static final String PREFS = "apprater";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "firstLaunch";
    private static final String OPT_OUT = "optOut";
    /**
     * Both limits must be met together: for example, 10 launches within 2 days still shows nothing
     * until the third day.
     */
    private static final int MIN_LAUNCHES = 7;
    private static final long MIN_DAYS = 3;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Counts this launch and keeps the time of the first one.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1);
        // A stored 0 means no first launch has been recorded yet, so the time is written once and
        // then kept on later launches.
        if (prefs.getLong(FIRST_LAUNCH, 0) == 0) {
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        }
        // One commit writes the count and the time together.
        editor.commit();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = prefs(context);
        // MIN_DAYS is a long, so MIN_DAYS * 24 * 60 * 60 * 1000 is computed in long arithmetic as
        // 259,200,000 ms. If onStart never ran, the elapsed time is the whole current time and
        // passes the day test, but a launch count of 0 still blocks the dialog.
        if (prefs.getBoolean(OPT_OUT, false) || prefs.getInt(LAUNCHES, 0) < MIN_LAUNCHES
                || System.currentTimeMillis() - prefs.getLong(FIRST_LAUNCH, 0) < MIN_DAYS * 24 * 60 * 60 * 1000) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opt-out is stored before the store is opened, so the dialog stays hidden
                        // even if the launch below fails.
                        setOptOut(context, true);
                        try {
                            // The market: scheme needs an installed app that handles it; without
                            // one, startActivity throws, and the exception is only logged below.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again after the same number of launches and days.
                        prefs(context).edit().putInt(LAUNCHES, 0)
                                .putLong(FIRST_LAUNCH, System.currentTimeMillis()).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(context, true);
                    }
                })
                .show();
    }

    /**
     * True once the user rated or opted out, so the rate-us button is hidden.
     */
    public static boolean rateUsHide(Context context) {
        return prefs(context).getBoolean(OPT_OUT, false);
    }

    public static void setOptOut(Context context, boolean optOut) {
        prefs(context).edit().putBoolean(OPT_OUT, optOut).commit();
    }
}
