/*
 * Hosts the app's main screen, where a navigation drawer switches between fragments and the action
 * bar title follows the selected section. Layout button handlers and color picker callbacks are
 * forwarded to whichever settings fragment is currently shown, found by its class-name tag. On
 * create it scans the call log for a new missed call, asks for the overlay permission on API 23
 * and above, starts billing setup and starts ScreenListener. Billing runs in a fixed order:
 * initPurchases builds the listeners and starts IabHelper setup, a successful setup enables
 * purchaseElement and triggers queryInventory, and the inventory result writes or removes premium
 * flags in the default preferences. mHelper is static, so it is shared across instances and is
 * cleared in onDestroy.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import inapp.utils.IabHelper;
import inapp.utils.IabResult;
import inapp.utils.InAppBillingConfigs;
import inapp.utils.Inventory;
import inapp.utils.Purchase;

import io.fabric.sdk.android.Fabric;

import it.moondroid.colormixer.HSLFragment;

import java.util.List;

public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, FragmentManager
    .OnBackStackChangedListener, HSLFragment.OnColorChangeListener {

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    protected NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    /**
     * Default shared preferences, assigned in onCreate before billing setup starts, because the
     * billing callbacks write the premium flags and the "dayofyear" value here.
     */
    SharedPreferences defaultPrefs;

    //INAPP PURCHASES
    private static IabHelper mHelper;
    /**
     * Keeps purchaseElement from starting a second purchase flow while one is pending; setup
     * success, inventory results and purchase results set it back to false.
     */
    private boolean isPurchasing = false;
    /**
     * Assigned in initPurchases and handed to launchPurchaseFlow in purchaseElement.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    /**
     * Assigned in initPurchases and handed to queryInventoryAsync in queryInventory.
     */
    private IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener;
    /**
     * Becomes true only when billing setup reports success; purchaseElement launches a flow only
     * while it is true.
     */
    private boolean inappInit = false;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //crash reporting
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        Cursor managedCursor = null;

        try {
            // Reads the call log newest first and stops at the first row whose type is missed and
            // whose NEW flag is positive; the outcome is only printed. Any failure, such as a
            // missing permission or a null cursor, is swallowed by the empty catch, so the screen
            // still loads.
            managedCursor = getContentResolver().query(
                    Uri.parse("content://call_log/calls"),
                    null, null, null, android.provider.CallLog.Calls.DATE + " DESC");
            while (managedCursor.moveToNext()) {
                String callType = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
                String isCallNew = managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NEW));
                // TYPE and NEW are read as strings and parsed to ints before comparing; a row
                // counts only if both tests pass, so missed calls already seen are skipped.
                if (Integer.parseInt(callType) == CallLog.Calls.MISSED_TYPE && Integer.parseInt(isCallNew) > 0) {
                    //yes we have a missed call
                    System.out.println("we have a missed call");
                    break;
                }
            }
            System.out.println("MISSED CALLS FOUND?");
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the cursor both after the break and after an exception.
            if (managedCursor != null) {
                managedCursor.close();
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The drawer fragment comes from the inflated layout, so this lookup must follow
        // setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The activity title is the starting title until onSectionAttached replaces it.
        mTitle = getTitle();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Registers this activity as a back stack listener, although onBackStackChanged does
        // nothing.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The helper must exist before initPurchases, which calls startSetup on it directly.
        mHelper = new IabHelper(this, InAppBillingConfigs.google_key);
        // canDrawOverlays only exists from API 23, hence the version test. The result for request
        // code 1221 arrives in onActivityResult, where the billing helper is offered it first.
        if (Build.VERSION.SDK_INT >= 23 && !android.provider.Settings.canDrawOverlays(this)) {
            requestSystemAlertPermission(this, null, 1221);
        }

        initPurchases();
         // Runs on every create; starting a service that is already running delivers another start
         // command rather than a second instance.
         startService(new Intent(getApplicationContext(),ScreenListener.class));
    }

    /**
     * Opens the system overlay permission screen for this package and does nothing below Android
     * M. Either the activity or the fragment must be non-null. The package name comes from the
     * activity when it is given, otherwise from the fragment's host. The result goes to the
     * fragment when one is given, otherwise to the activity.
     */
    public static void requestSystemAlertPermission(Activity context, Fragment fragment, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String packageName;

            if (context == null) {
                packageName = fragment.getActivity().getPackageName();
            } else {
                packageName = context.getPackageName();
            }
            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Disposal is wrapped so that a failing helper cannot stop onDestroy. Nulling the static
        // field makes purchaseElement and queryInventory build a new helper later.
        try {
            if (mHelper != null) {
                mHelper.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHelper = null;
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    @Override
    public void onNavigationDrawerClosed() {
    }

    @Override
    public void onSectionAttached(int number) {
        // Maps a drawer position to a title. Position 5 and any unlisted value leave the previous
        // title, and 6 is the premium section that goPremium selects.
        switch (number) {

            case 0: {
                mTitle = getString(R.string.home);
                break;
            }

            case 1: {
                mTitle = getString(R.string.people_edge);
                break;

            }
            case 2: {
                mTitle = getString(R.string.phonecall_settings);
                break;
            }
            case 3: {
                mTitle = getString(R.string.app_notification_settings);
                break;
            }

            case 4: {
                mTitle = getString(R.string.contacts_colors);
                break;
            }

            case 6: {
                mTitle = getString(R.string.premium_features);
                break;
            }


        }
    }

    /**
     * Called from onCreateOptionsMenu, so the stored title is applied each time the menu is
     * rebuilt while the drawer is closed.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, the activity menu is not inflated and the title is not
        // restored.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {

            getMenuInflater().inflate(R.menu.activity_main, menu);
            restoreActionBar();

            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The device admin component is removed before the system uninstall screen opens, since
        // Android will not uninstall a package that is an active device admin. The package name is
        // fixed in the string.
        if (item.getItemId() == R.id.uninstall) {
            DevicePolicyManager deviceManger = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName compName = new ComponentName( getApplicationContext(),MyAdmin.class);
            deviceManger.removeActiveAdmin(compName);
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:com.alrelin.edgecolornotification"));
            startActivity(intent);
        }else if (item.getItemId() == R.id.contributions) {
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The installed versionName is added to the dialog title.
            String version = pInfo.versionName;
            showRateDialog(this,"Edge Color Notifications v"+version,"Thanks to:\n\n- translator_a \n Bulgarian translation.\n" +
                    "- translator_b \n Chinese translations.\n" +
                    "- translator_c \n Italian translation.\n" +
                    "- translator_d \n German translation.\n" +
                    "- translator_e \n Russian translation.\n" +
                    "- translator_f \n Turkish translation.\n" +
                    "- Translator G \n Finnish translation.\n" +
                    "- Translator H \n French translation.\n\n And thank to all testers and users from XDA forum thread!");
        }

        // The superclass is called even after the uninstall or contributions item has been
        // handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackStackChanged() {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. With a single back stack entry it finishes the
        // activity; otherwise it returns to drawer position 0, the home section.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.mDrawerLayout.closeDrawers();

        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            mNavigationDrawerFragment.selectItem(0,1);
        }

    }

    /**
     * Takes a View, the signature a layout onClick attribute needs, and opens drawer position 6.
     */
    public void goPremium(View v) {
        mNavigationDrawerFragment.selectItem(6,1);
    }

    public void setNotificationSplash(View v) {
        // Looks up AppNotifSettings by its class-name tag and forwards the click, so the fragment
        // must have been added with that tag.
        AppNotifSettings fragment = (AppNotifSettings) getSupportFragmentManager().findFragmentByTag(AppNotifSettings.class.getName());
        fragment.setNotificationSplash(v);
    }

    public void radioClick(View v) {
        AppNotifSettings fragment = (AppNotifSettings) getSupportFragmentManager().findFragmentByTag(AppNotifSettings.class.getName());
        fragment.radioClick(v);
    }


    public void showReminder(View v) {
        AppNotifSettings fragment = (AppNotifSettings) getSupportFragmentManager().findFragmentByTag(AppNotifSettings.class.getName());
        fragment.showReminder(v);
    }

    public void saveAppLockscreen(View v) {
        AppNotifSettings fragment = (AppNotifSettings) getSupportFragmentManager().findFragmentByTag(AppNotifSettings.class.getName());
        fragment.saveAppLockscreen(v);
    }


    //SETTINGS
    public void selectColor(View v) {
        // Same forwarding pattern as above, applied to the Settings fragment through its
        // class-name tag.
        Settings fragment = (Settings) getSupportFragmentManager().findFragmentByTag(Settings.class.getName());
        fragment.selectColor(v);
    }

    public void setSide(View v) {
        Settings fragment = (Settings) getSupportFragmentManager().findFragmentByTag(Settings.class.getName());
        fragment.setSide(v);
    }

    public void saveSize(View v) {
        Settings fragment = (Settings) getSupportFragmentManager().findFragmentByTag(Settings.class.getName());
        fragment.saveSize(v);
    }

    @Override
    protected void onPause() {
        // Stops IncomingCallService whenever the screen is left. stopService matches by component,
        // so the "demo" extra does not change which service stops.
        Intent intent = new Intent(getApplicationContext(), IncomingCallService.class);
        intent.putExtra("demo", true);
        stopService(intent);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onColorChange(int color) {
        // Routes a live color change by the visible fragment's tag. Any tag other than Settings or
        // ContactosList is sent to NotifWhiteList.
        String currT = getVisibleFragment();
        if (currT.equals(Settings.class.getName())) {
            Settings fragment = (Settings) getSupportFragmentManager().findFragmentByTag(Settings.class.getName());
            fragment.onColorChange(color);
        }else if (currT.equals(ContactosList.class.getName())){
            ContactosList fragment = (ContactosList) getSupportFragmentManager().findFragmentByTag(ContactosList.class.getName());
            fragment.onColorChange(color);
        }else {
            NotifWhiteList fragment = (NotifWhiteList) getSupportFragmentManager().findFragmentByTag(NotifWhiteList.class.getName());
            fragment.onColorChange(color);
        }
    }

    @Override
    public void onColorConfirmed(int color, int mode) {
        // Unlike the other two callbacks, a confirmation reaches NotifWhiteList only on an exact
        // tag match and is otherwise dropped. The ContactosList call is wrapped so that an
        // exception there is only printed.
        String currT = getVisibleFragment();
        if (currT.equals(Settings.class.getName())) {
            Settings fragment = (Settings) getSupportFragmentManager().findFragmentByTag(Settings.class.getName());
            fragment.onColorConfirmed(color, mode);
        }else if (currT.equals(ContactosList.class.getName())){
            try {
                ContactosList fragment = (ContactosList) getSupportFragmentManager().findFragmentByTag(ContactosList.class.getName());
                fragment.onColorConfirmed(color, mode);
            }catch (Exception e){e.printStackTrace();}
        }else if (currT.equals(NotifWhiteList.class.getName())) {
            NotifWhiteList fragment = (NotifWhiteList) getSupportFragmentManager().findFragmentByTag(NotifWhiteList.class.getName());
            fragment.onColorConfirmed(color, mode);
        }
    }

    @Override
    public void onColorCancel(int mode) {
        // Routes the cancel the same way as onColorChange, with NotifWhiteList as the fallback.
        String currT = getVisibleFragment();
        if (currT.equals(Settings.class.getName())) {
            Settings fragment = (Settings) getSupportFragmentManager().findFragmentByTag(Settings.class.getName());
            fragment.onColorCancel(mode);
        }else if (currT.equals(ContactosList.class.getName())){
            ContactosList fragment = (ContactosList) getSupportFragmentManager().findFragmentByTag(ContactosList.class.getName());
            fragment.onColorCancel(mode);
        }else {
            NotifWhiteList fragment = (NotifWhiteList) getSupportFragmentManager().findFragmentByTag(NotifWhiteList.class.getName());
            fragment.onColorCancel(mode);
        }
    }

    /**
     * Returns the tag of the first visible fragment in the manager's list order, or null if none
     * is visible. Entries in the list can be null, which is why each one is checked.
     */
    public String getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible())
                return fragment.getTag();
        }
        return null;
    }

    /**
     * The payload is the account email from Utils.getEmail, which the purchase and inventory
     * listeners later compare against. Request code 1985 comes back through onActivityResult. A
     * flow is launched only after setup has succeeded.
     */
    public void purchaseElement(String element) {
        if (isPurchasing) {
            return;
        }
        isPurchasing = true;
        String payload = Utils.getEmail(getApplicationContext());
        if (inappInit) {
            if (mHelper == null) {
                mHelper = new IabHelper(MainActivity.this, InAppBillingConfigs.google_key);
            }
            mHelper.launchPurchaseFlow(MainActivity.this, element, 1985,
                    mPurchaseFinishedListener, payload);
        }

    }

    public void initPurchases() {

        // Setup runs asynchronously. On success it marks billing ready, clears isPurchasing,
        // queries the inventory and stores Utils.dayofyear under "dayofyear".
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                System.out.println("MHELPER SETUP FINISHED");
                if (!result.isSuccess()) {
                    inappInit = false;
                    // Oh noes, there was a problem.
                    System.out.println("In-app Billing setup failed: " + result);
                } else {
                    inappInit = true;
                    isPurchasing = false;
                    queryInventory();
                    defaultPrefs.edit().putInt("dayofyear",Utils.dayofyear()).commit();

                }

            }
        });
        @SuppressWarnings("unused")
        IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    Toast.makeText(getApplicationContext(),
                            "In-app billing item consumed success", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getApplicationContext(),
                            "In-app billing item consumed error", Toast.LENGTH_SHORT).show();
                }
                isPurchasing = false;
            }
        };

        // The user counts as premium when the inventory holds PEOPLE_EDGE_CONTACT_SKU. If it does
        // not, both possible flag keys are removed, so a purchase that no longer shows in the
        // inventory clears premium on the next query.
        mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {

                if (result.isFailure()) {
                    System.out.println("IS FAILURE");
                    isPurchasing = false;
                    // Handle failure
                } else {
                    isPurchasing = false;

                    boolean isPremium = inventory
                            .hasPurchase(Utils.PEOPLE_EDGE_CONTACT_SKU);
                    if (isPremium) {

                        Purchase item = inventory.getPurchase(Utils.PEOPLE_EDGE_CONTACT_SKU);
                        // The flag key depends on the payload. If it equals the current email, the
                        // key is Utils.encrypt of that payload; otherwise the key is Utils.encrypt
                        // of the device ANDROID_ID, so a purchase made under another account still
                        // sets a flag.
                        if (item.getDeveloperPayload().equals(Utils.getEmail(getApplicationContext()))) {
                            defaultPrefs.edit()
                                    .putBoolean(Utils.encrypt(item.getDeveloperPayload()), true)
                                    .commit();

                        } else {
                            defaultPrefs.edit()
                                    .putBoolean(
                                            Utils.encrypt(android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                                    android.provider.Settings.Secure.ANDROID_ID)), true).commit();
                        }
                    } else {
                        defaultPrefs.edit()
                                .remove(Utils.encrypt(Utils.getEmail(getApplicationContext())))
                                .commit();
                        defaultPrefs.edit()
                                .remove(
                                        Utils.encrypt(android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                                android.provider.Settings.Secure.ANDROID_ID))).commit();
                    }
                }
            }
        };

        // On failure it shows a toast, and when the item is already owned it queries the inventory
        // again so the flags are rebuilt. On success the flag is stored under the encrypted
        // payload only when the payload matches the current email; otherwise a mismatch message is
        // shown instead.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result,
                                              Purchase info) {
                if (result != null) {
                    if (result.isFailure()) {
                        isPurchasing = false;
                        Toast.makeText(getApplicationContext(), R.string.people_edge_premium_canceled_or_already_purchased, Toast.LENGTH_SHORT).show();
                        if (result.alreadyPurchased()) {
                            queryInventory();
                        }
                        return;
                    }
                }
                isPurchasing = false;
                try {
                    if (info.getDeveloperPayload().equals(Utils.getEmail(getApplicationContext()))) {
                        defaultPrefs.edit()
                                .putBoolean(Utils.encrypt(info.getDeveloperPayload()), true)
                                .commit();
                    }else {
                        Toast.makeText(getApplicationContext(),R.string.account_missmatch_please_email_developer_witht_his_code_436,Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    queryInventory();
                    return;
                }

                Toast.makeText(getApplicationContext(), R.string.people_edge_premium_enabled_, Toast.LENGTH_SHORT).show();
            }
        };
    }

    public void queryInventory() {
        try {
            // Builds a new helper if onDestroy has cleared the static field. Exceptions are
            // printed instead of being raised to the caller.
            if (mHelper == null) {
                mHelper = new IabHelper(MainActivity.this, InAppBillingConfigs.google_key);
            }
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Pass on the activity result to the helper for handling
        boolean ismhelper = false;
        try {
            // The billing helper is offered the result first. An exception, such as one from a
            // null helper, leaves ismhelper false, so the result goes to the superclass.
            ismhelper = mHelper.handleActivityResult(
                    requestCode, resultCode, data);
        } catch (Exception e) {
        }

        if (!ismhelper) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a dialog with the given title and message and a single OK button that only dismisses
     * it. The contributions menu item uses it.
     */
    public static void showRateDialog(final Context context, String titulo, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(titulo);
        builder.setMessage(mensaje);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface,
                                int i) {
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
}
