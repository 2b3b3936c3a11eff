/*
 * Builds the main settings screen as a support-library fragment. onCreateView inflates the layout,
 * reads the default shared preferences and wires each checkbox so that its checked state, its
 * on/off label and a stored boolean stay in step; every toggle writes its key at once with commit.
 * The "enablepedge" toggle also starts or stops EdgeStarterService. Buttons open the
 * notification-listener settings, push the white-list fragment onto the back stack, start the
 * uninstall flow or compose a support email. runTooltips chains two tooltip popups through the
 * shared tooltipCount field, and onPause cancels a pending service alarm.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrelin.tooltips.TooltipActionItem;
import com.alrelin.tooltips.TooltipPopup;

public class MainActivityNoFrag extends Fragment {
    /**
     * Action of the service intent whose alarm onPause looks up. It must match the action used
     * when the alarm was scheduled, because a FLAG_NO_CREATE lookup with a different action
     * returns null and then nothing is cancelled.
     */
    public static String ACTION_UPDATE_CODE = "com.alrelin.edgecolornotifications.showLockScreenNotifications";
    RelativeLayout fragmentLayout;
    Context context;
    DevicePolicyManager deviceManger;
    private SharedPreferences defaultPrefs;
    private CheckBox onOffSwitch,onoffAppNotifs,pedge;
    private Button whitelistButton;
    private Handler tooltipsHandler;
    /**
     * Step of the two-popup help sequence: 0 until the first popup is dismissed, 1 while the
     * white-list popup is showing. The second dismiss sets it back to 0.
     */
    private int tooltipCount = 0;
    private TooltipPopup tooltipPopup;

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. The background goes first,
     * or plain white when the view has none, and the view's own content is drawn on top. The view
     * must already be laid out, because Bitmap.createBitmap throws for a zero width or height.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            // has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            // does not have background drawable, then draw white background
            // on the canvas
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to container, because the fragment manager
        // attaches the returned root. The field keeps it so the click handlers and runTooltips can
        // find child views later.
        fragmentLayout = (RelativeLayout) inflater.inflate(R.layout.activity_mainnofrag, container, false);
        // The hosting activity is kept in a field because the listeners below use it after this
        // method returns.
        context = getActivity();
        tooltipsHandler = new Handler();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Utils.admobAds(defaultPrefs,getActivity(),fragmentLayout);
        deviceManger = (DevicePolicyManager) context.getSystemService(context.DEVICE_POLICY_SERVICE);

        AppRater.onStart(getActivity());
        AppRater.showRateDialogIfNeeded(getActivity());
        final ImageView rateus = (ImageView) fragmentLayout.findViewById(R.id.rateus);
        Button unistall = (Button) fragmentLayout.findViewById(R.id.uninstallbutton);
        unistall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removes this app as device administrator before asking the system to
                    // uninstall the package, since Android does not uninstall an app that is still
                    // an active admin. Any exception goes to the catch, whose toast tells the user
                    // to do both steps by hand.
                    DevicePolicyManager deviceManger = (DevicePolicyManager) getActivity().getSystemService(getActivity().DEVICE_POLICY_SERVICE);
                    deviceManger.removeActiveAdmin(new ComponentName(getActivity(),MyAdmin.class));
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + "com.alrelin.edgecolornotification"));
                    startActivity(intent);
                }catch (Exception e){
                   Toast.makeText(getActivity(),"UNABLE TO AUTOINSTALL,  PLEASE DISABLE DEVICE ADMIN MANUALLY AND UNINSTALL MANUALLY (INSTRUCTIONS ARE IN GOOGLE PLAY APP DESCRIPTION",Toast.LENGTH_LONG).show();
                   e.printStackTrace();
                }
            }
        });
        // The rate icon is hidden at start when AppRater says so. After a click it is also hidden
        // and the opt-out recorded, whether or not the store page opened.
        if (AppRater.rateUsHide(context))
            rateus.setVisibility(View.GONE);
        rateus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.alrelin.edgecolornotification")));
                    AppRater.setOptOut(context, true);
                    rateus.setVisibility(View.GONE);
                }catch (Exception e){
                    Toast.makeText(getActivity(),"Do you have Google Play installed? Something weird happened :S",Toast.LENGTH_SHORT).show();
                    AppRater.setOptOut(context, true);
                    rateus.setVisibility(View.GONE);}
            }
        });
        Button contact = (Button) fragmentLayout.findViewById(R.id.contactus);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. Only the
                // subject is filled in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","support@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Support Edge Color Notifications");
                startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.send_email_with_)));
            }
        });
        // One-time reset keyed on "alert_reconfigure": every preference is cleared, then the flag
        // is set so it never repeats. This runs before the toggles below are initialised, so they
        // and the services they start follow the cleared values.
        if(!defaultPrefs.getBoolean("alert_reconfigure",false)){
            defaultPrefs.edit().clear().commit();
            defaultPrefs.edit().putBoolean("alert_reconfigure",true).commit();
        }
        onOffSwitch = (CheckBox)fragmentLayout.findViewById(R.id.on_off_switch);
        // The default is true, so with no stored value (first run, or right after the reset above)
        // the main switch starts on.
        onOffSwitch.setChecked(defaultPrefs.getBoolean("active",true));
        if(onOffSwitch.isChecked()) {
            onOffSwitch.setText(R.string.enabled_on);
        }else{
            onOffSwitch.setText(R.string.disabled_off);
        }
        // The listener is attached after setChecked, so loading the stored state does not fire it
        // and write the value back.
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    defaultPrefs.edit().putBoolean("active", true).commit();
                    onOffSwitch.setText(R.string.enabled_on);
                }else {
                    defaultPrefs.edit().putBoolean("active", false).commit();
                    onOffSwitch.setText(R.string.disabled_off);
                }
            }
        });
        onoffAppNotifs = (CheckBox)fragmentLayout.findViewById(R.id.appNotifs);
         pedge = (CheckBox)fragmentLayout.findViewById(R.id.enablepedge);
        whitelistButton = (Button) fragmentLayout.findViewById(R.id.whiteList);
        Button but = (Button) fragmentLayout.findViewById(R.id.detectnotifs);
        // Notification-listener access needs API 18 (JELLY_BEAN_MR2). Below that, the
        // app-notification controls are hidden and "appActive" is forced to false, so the checkbox
        // set up further down loads as unchecked.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            TextView textNotifs = (TextView) fragmentLayout.findViewById(R.id.textnotifs);
            textNotifs.setVisibility(View.GONE);
            onoffAppNotifs.setVisibility(View.GONE);
            but.setVisibility(View.GONE);
            whitelistButton.setVisibility(View.GONE);
            defaultPrefs.edit().putBoolean("appActive", false).commit();
        }
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifPermission(v);
            }
        });
        whitelistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhiteList(v);
            }
        });
        fragmentLayout.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAll(v);
            }
        });
        // The service is made to match the stored flag each time the view is created: started when
        // true, stopped when false. The default is false. This runs before the listener is
        // attached, so the sync does not rewrite the preference.
        pedge.setChecked(defaultPrefs.getBoolean("enablepedge", false));
        if(pedge.isChecked()){
            pedge.setText(R.string.enabled_on);
            context.startService(new Intent(context, EdgeStarterService.class));
        }else{
            context.stopService(new Intent(context,EdgeStarterService.class));
            pedge.setText(R.string.disabled_off);
        }
        pedge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                        context.startService(new Intent(context, EdgeStarterService.class));
                        defaultPrefs.edit().putBoolean("enablepedge", true).commit();
                        pedge.setText(R.string.enabled_on);
                }else{
                    context.stopService(new Intent(context,EdgeStarterService.class));
                    defaultPrefs.edit().putBoolean("enablepedge", false).commit();
                    pedge.setText(R.string.disabled_off);
                }
            }
        });
              // The default is true unless the pre-API-18 branch above has already stored false.
              onoffAppNotifs.setChecked(defaultPrefs.getBoolean("appActive", true));
        if(onoffAppNotifs.isChecked()) {
            onoffAppNotifs.setText(R.string.enabled_on);
        }else{
            onoffAppNotifs.setText(R.string.disabled_off);
        }
        onoffAppNotifs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    defaultPrefs.edit().putBoolean("appActive", true).commit();
                    onoffAppNotifs.setText(R.string.enabled_on);
                    // Turning app notifications on makes the white-list button blink. Alpha runs
                    // from 1 to 0 over 500 ms and repeats twice in REVERSE mode, so the button
                    // fades out, in and out again. It then returns to full opacity because
                    // fillAfter is not set.
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500); //You can manage the blinking time with this parameter
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(2);
                    anim.setRepeatMode(Animation.REVERSE);
                    whitelistButton.startAnimation(anim);

                }else {
                    defaultPrefs.edit().putBoolean("appActive", false).commit();
                    onoffAppNotifs.setText(R.string.disabled_off);
                    // Turning it off cancels any reminder alarm. FLAG_NO_CREATE only looks up an
                    // existing PendingIntent with request code 1 and this action, and returns null
                    // when none exists. Cancelling the PendingIntent as well makes later lookups
                    // return null until the reminder is scheduled again.
                    Intent update = new Intent("com.alrelin.edgecolornotifications.showReminder");
                    PendingIntent pi = PendingIntent.getService(context, 1, update, android.app.PendingIntent.FLAG_NO_CREATE);
                    if (pi != null) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pi);
                        pi.cancel();
                    }
                }       }
        });
        // The uninstall info panel is hidden when either of two boolean preferences is true. One
        // is keyed by Utils.encrypt of the value from Utils.getEmail, the other by Utils.encrypt
        // of the device's ANDROID_ID.
        if (defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(context)),false)||
                defaultPrefs.getBoolean(Utils.encrypt(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)),false)){
            fragmentLayout.findViewById(R.id.infoUninstall).setVisibility(View.GONE);
        }
        ImageButton help = (ImageButton) fragmentLayout.findViewById(R.id.helpButton);
        // The help button is hidden below API 18, the same bound that runTooltips checks.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            help.setVisibility(View.GONE);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runTooltips();
            }
        });


        return fragmentLayout;
    }
    /**
     * Builds a new popup on every call and, when tooltipCount is 0, shows the permission tooltip
     * anchored to the detect button. Dismissing it shows the white-list tooltip on the same popup
     * and sets the count to 1. The next dismiss resets the count to 0 and stores "helpSeen" as
     * false. A call made while the count is 1 creates a popup but shows nothing.
     */
    public void runTooltips(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // The item starts with an empty title and empty content; both are set before each show
            // call.
            final TooltipActionItem tooltipWithImage = new TooltipActionItem("", null, "");

            tooltipPopup = new TooltipPopup(getActivity()
                    .getApplicationContext());

            tooltipPopup.setBackgroundResources(R.drawable.fondopopup, R.drawable.arrow_up_fondosecciones, R.drawable.arrow_down_fondosecciones);
            tooltipPopup.setTooltipItem(tooltipWithImage);
            tooltipPopup.getTitle().setTextColor(Color.WHITE);
            tooltipPopup.getContent().setTextColor(Color.WHITE);
            tooltipPopup.setOnDismissListener(new TooltipPopup.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (tooltipCount==0){
                        tooltipPopup.setTitle("App White List.");
                        tooltipPopup.setContent("Choose the apps you want to be notified with Edge Colors Notification.");
                        tooltipPopup.show((Button)fragmentLayout.findViewById(R.id.whiteList));
                        tooltipCount++;
                    }else {
                        tooltipCount = 0;
                        defaultPrefs.edit().putBoolean("helpSeen", false).commit();
                    }
                }
            });
            if (tooltipCount == 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                tooltipPopup.setTitle("Read Notifications Permission");
                tooltipPopup
                        .setContent("Activate this to allow read incoming notifications. Needed for App Notifications and People Edge");
                tooltipPopup.show((Button)fragmentLayout.findViewById(R.id.detectnotifs));
            }

        }
    }
    /**
     * Runs the same admin-removal and uninstall sequence as the uninstall button's handler, but
     * without its catch, so exceptions reach the caller.
     */
    public void uninstall(View v){
        deviceManger.removeActiveAdmin(new ComponentName(context,MyAdmin.class));
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + "com.alrelin.edgecolornotification"));
        startActivity(intent);
    }
    /**
     * Opens the system screen where the user grants notification-listener access, using its raw
     * action string. An exception, for example when no activity handles the action, is only
     * logged.
     */
    public void notifPermission(View v){
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            } else {
                Toast.makeText(context, "Only on Android 4.3 and newer", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Uses the class name as both the back-stack name and the tag. With more than one back-stack
     * entry it first tries to pop back to an existing NotifWhiteList entry; flag 0 keeps that
     * entry. Only if nothing was popped and no fragment carries the tag is the new instance
     * swapped into R.id.container with a fade and pushed onto the back stack. Repeated taps
     * therefore do not stack duplicates.
     */
    public void openWhiteList(View v){
        Fragment mFragment;
        mFragment = new NotifWhiteList();
        String backStateName =  mFragment.getClass().getName();
        String fragmentTag = backStateName;
        FragmentManager manager = getActivity().getSupportFragmentManager();
        boolean fragmentPopped = false;
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount()>1)
            fragmentPopped = manager.popBackStackImmediate (backStateName, 0);

        if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null){
            FragmentTransaction ft = manager.beginTransaction();
           ft.replace(R.id.container,mFragment, fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }
    /**
     * Called by the button3 handler; it sends a start request to AppNotificationsService_notused.
     */
    public void stopAll(View v){
        context.startService(new Intent(context,AppNotificationsService_notused.class));
    }
    /**
     * This and the next two methods open another activity of the app by explicit class and ignore
     * their View argument.
     */
    public void pickContact(View v){
        startActivity(new Intent().setClass(context, ContactosList.class));
    }
    public void saveSize(View v){
        startActivity(new Intent().setClass(context, com.alrelin.edgecolornotification.Settings.class));
    }
    public void appSettings(View v){
        startActivity(new Intent().setClass(context, AppNotifSettings.class));
    }
    @Override
    public void onPause() {
        // Cancels both the alarm and the PendingIntent, so a later FLAG_NO_CREATE lookup with
        // request code 1 and this action returns null until the alarm is scheduled again.
        // super.onPause is called after the cleanup.
        Intent update = new Intent(ACTION_UPDATE_CODE);
        PendingIntent pi = PendingIntent.getService(context, 1, update, android.app.PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            // Unregister the update alarm.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            pi.cancel();
        }



        super.onPause();
    }


    @SuppressLint("NewApi")
    private void alertReconfigure(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.check_your_settings_)
                .setMessage(R.string.we_made_important_changes_that_forced_us_to_reset_all_settings_we_are_very_sorry_for_this_)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
