/*
 * Collects static helpers: account and day lookups, an MD5 hex digest, a banner placement and
 * bitmap utilities. admobAds ties getEmail and encrypt together. It looks up a premium flag under
 * the digest of the account email and under the digest of ANDROID_ID, so a flag under either
 * identity suppresses the banner. The bitmap helpers turn dp into pixels, rasterize drawables and
 * draw coloured glows around image shapes.
 */
package com.alrelin.edgecolornotification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.security.MessageDigest;
import java.util.Calendar;

/**
 * Small helpers shared by the screens and services.
 */
public class Utils {

    /**
     * The in-app product that unlocks the premium features.
     */
    public static final String PEOPLE_EDGE_CONTACT_SKU = "people_edge_contact";

    /**
     * The first Google account's address (the purchase payload), or null when there is none.
     */
    public static String getEmail(Context context) {
        try {
            // Any failure while reading accounts is logged and treated the same as having no
            // account.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                return accounts[0].name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int dayofyear() {
        // Ranges from 1 to 365, or 366 in a leap year, in the device's default time zone.
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * One-way MD5 hex of the text (null counts as empty), used as the key of the stored premium
     * flag.
     */
    public static String encrypt(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Because of the null check, a missing account hashes to a fixed key instead of
            // throwing.
            byte[] digest = md.digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0–255 before formatting, so byte -1 becomes
                // "ff"; 16 digest bytes give 32 hex characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Every Java platform must provide both MD5 and UTF-8, so this path is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts a banner in the layout's R.id.admob container unless a premium flag is stored under
     * the encrypted account email or the encrypted ANDROID_ID.
     */
    public static void admobAds(SharedPreferences prefs, Activity activity, View layout) {
        String androidId = android.provider.Settings.Secure.getString(activity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // If either flag is true, the banner is skipped entirely.
        if (prefs.getBoolean(encrypt(getEmail(activity)), false)
                || prefs.getBoolean(encrypt(androidId), false)) {
            return;
        }
        View container = layout.findViewById(R.id.admob);
        // A layout without an R.id.admob ViewGroup simply gets no banner.
        if (!(container instanceof ViewGroup)) {
            return;
        }
        // The banner is an extra: a failure to build or load it must not break the screen.
        try {
            AdView adView = new AdView(activity.getApplicationContext());
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdSize(AdSize.BANNER);
            ((ViewGroup) container).addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int dpToPixels(int dp, Resources resources) {
        // For example, 40 dp at density 2.0 is 80 px; the cast truncates, so 5 dp at density 1.5
        // gives 7 px rather than 7.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as it is, so changes to the result also show
        // in the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1 (a ColorDrawable, for example) and are drawn
        // into a 1×1 bitmap, because createBitmap rejects zero or negative sizes.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the image with a glow of the given colour around its shape, the glow reaching
     * radius pixels past the edges (the result is 2 * radius wider and taller).
     */
    public static Bitmap highlightImage(Bitmap src, int color, int radius) {
        if (src == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(src.getWidth() + radius * 2,
                src.getHeight() + radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint blur = new Paint(Paint.ANTI_ALIAS_FLAG);
        // OUTER keeps only the part of the blur outside the shape, so the glow surrounds the image
        // without tinting it.
        blur.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.OUTER));
        int[] offset = new int[2];
        // extractAlpha applies the blur and grows the mask beyond src; offset receives the mask's
        // top-left position relative to src, which is negative when the blur spreads past the
        // edges.
        Bitmap alpha = src.extractAlpha(blur, offset);
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setColor(color);
        // Adding radius shifts the mask into the enlarged bitmap; an alpha-only bitmap drawn with
        // a Paint is filled with that paint's colour.
        canvas.drawBitmap(alpha, radius + offset[0], radius + offset[1], glow);
        alpha.recycle();
        // The original is drawn on top at (radius, radius), centred within the glow margin.
        canvas.drawBitmap(src, radius, radius, null);
        return result;
    }
}
