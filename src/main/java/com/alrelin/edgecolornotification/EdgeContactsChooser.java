/*
 * Presents five contact slots on a sliding tray, stores the chosen contacts in the default shared
 * preferences and launches call, SMS, WhatsApp or email actions for them. Each slot N pairs a JSON
 * record jcontactN, persisted under "jcontactN", with an avatar view contactoN and layout views
 * such as extraN, nameN, searchN and deleteN. Slots 3 to 5 are usable only when one of two
 * purchase flags is set. Long-pressing a slot, or tapping an empty one, starts a contact picker
 * whose request code is the slot number; onActivityResult turns the returned number into a record
 * through PhoneLookup, saves it and redraws the slot. Tapping a filled slot slides its action
 * panel in while hideWhenExtra moves the settings button and the other avatars aside, and
 * showWhenExtra reverses those same animators. The settings button toggles an edit mode with
 * search and delete buttons, and an upward swipe on the tray or backPress unwinds edit mode first,
 * then an open panel, then exits the activity with an animation.
 */
package com.alrelin.edgecolornotification;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as the ItemPickerDialogFragment listener: doEmail makes this fragment the dialog's
 * target, and the chosen address comes back through onItemSelected. Per-slot behaviour is written
 * out five times, once for each slot number 1 to 5, so a change to one slot's handling has to be
 * repeated in the other four blocks of the same method.
 */
public class EdgeContactsChooser extends Fragment implements
        ItemPickerDialogFragment.OnItemSelectedListener {
    // Intent request codes
    private static final int REQUEST_CODE_PICK_CONTACTS = 1985;
    private CircleImageView contacto2;
    /**
     * Slot records, each a JSONObject with the keys nombre, id, telefono and lookup as built by
     * fetchContactIdFromPhoneNumber. A null field means the slot is empty or, for slots 3 to 5,
     * locked; the click handlers branch on this null check to choose between opening the panel and
     * starting the picker.
     */
    private JSONObject jcontact1;
    private JSONObject jcontact2;
    private JSONObject jcontact3;
    private JSONObject jcontact4;
    private JSONObject jcontact5;
    /**
     * Root view inflated in onCreateView. Every per-slot view (nameN, extraN, searchN, deleteN,
     * wassapN) is looked up through it when needed rather than cached, so it must be set before
     * any handler runs.
     */
    private RelativeLayout fragmentLayout;

    /**
     * Slot number of the pick in progress. newContact sets it before launching the picker,
     * onActivityResult overwrites it with the returned request code and sets it back to 0 once a
     * result cursor has been read.
     */
    private int newSelection;
    /**
     * True while the settings button shows the checkmark. While it is set, a tap on a filled slot
     * opens no panel and backPress only leaves edit mode; it is cleared by a second settings tap
     * or by backPress.
     */
    private boolean editMode = false;
    private ImageButton settings;
    /**
     * Avatar views for slots 1 to 5. parseImage reads each view's tag with Integer.parseInt, so
     * the layout must give contactoN the tag text N; a tag of 0 makes parseImage skip the name
     * label.
     */
    CircleImageView contacto1;
    private CircleImageView contacto3;
    private CircleImageView contacto4;
    private CircleImageView contacto5;
    /**
     * Secure.ANDROID_ID of the device, read once in onCreateView. Passed through Utils.encrypt, it
     * forms the key of one of the two preference flags that unlock slots 3 to 5.
     */
    protected String androidId;
    /**
     * Default shared preferences of the activity, holding the slot records, the per-contact
     * entries keyed by lookup key and the purchase flags. Writes use commit, so each edit is
     * stored synchronously before the next line runs.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Despite the names, dragTray stores the raw vertical coordinate here: x1 at touch-down and x2
     * at the latest move, so x2 - x1 is negative for an upward drag.
     */
    private float x1, x2;
    /**
     * Swipe distance in pixels, from Utils.dpToPixels(80, ...). dragTray compares the vertical
     * delta with its negative; for example, with a threshold of 160, a move from y=1200 to y=1000
     * gives -200 < -160 and calls backPress.
     */
    private int swipeUpTreshold;
    /**
     * Container whose TrayTouchListener detects the upward swipe. dragTray removes the listener
     * during an exit, and a new instance is installed when a gesture ends, when showWhenExtra's
     * settings animator finishes, or when the exit animation ends.
     */
    private LinearLayout linearbody;

    /**
     * Set while backPress's exit animation runs so repeated back requests do not start it again;
     * the animation's end callback clears it just before finishing the activity.
     */
    private boolean backpressed = false;

    /**
     * Panel opened most recently. Before another slot's panel opens, this one is set to GONE
     * without an animation, so at most one panel remains visible after any tap.
     */
    private RelativeLayout currentExtra;
    /**
     * True from hideWhenExtra until showWhenExtra; backPress uses it to close the open panel
     * instead of exiting.
     */
    private boolean inExtras = false;
    /**
     * Slot of the open panel, recorded when it opens so that backPress can pass the same slot to
     * showWhenExtra.
     */
    private int extrasPos;

    /**
     * Builds the tray: loads the five saved records, wires the settings button and the five
     * avatars, applies the purchase lock to slots 3 to 5, draws each filled slot and hides the
     * WhatsApp buttons when that app is absent. The lock step runs before the parseImage calls, so
     * locked slots keep the lock icon even when a record was saved for them.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Computed once per view creation. dragTray compares the delta with -swipeUpTreshold, so a
        // positive value here means a drag must go upward to count.
        swipeUpTreshold = Utils.dpToPixels(80, getResources());
        System.out.println("threshold:" + swipeUpTreshold);

        // attachToRoot is false because the fragment returns this view and the fragment manager
        // adds it to the container itself.
        fragmentLayout = (RelativeLayout) inflater.inflate(
                R.layout.layout_contacts_new, container, false);

        // Read here because the purchase checks below and in the click handlers build one of their
        // preference keys from it.
        androidId = android.provider.Settings.Secure.getString(getActivity()
                .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // FINDS SAVED CONTACTS (IF ANY) AND LOAD THEM INTO VARIABLES
        try {
            // A slot whose preference entry is missing or does not parse as a JSON object starts
            // as null. Each slot has its own try, so one bad entry does not affect the other four.
            jcontact1 = new JSONObject(defaultPrefs.getString("jcontact1", ""));
        } catch (Exception e1) {
            jcontact1 = null;
        }
        try {
            jcontact2 = new JSONObject(defaultPrefs.getString("jcontact2", ""));
        } catch (Exception e1) {
            jcontact2 = null;
        }
        try {
            jcontact3 = new JSONObject(defaultPrefs.getString("jcontact3", ""));
        } catch (Exception e1) {
            jcontact3 = null;
        }
        try {
            jcontact4 = new JSONObject(defaultPrefs.getString("jcontact4", ""));
        } catch (Exception e1) {
            jcontact4 = null;
        }
        try {
            jcontact5 = new JSONObject(defaultPrefs.getString("jcontact5", ""));
        } catch (Exception e1) {
            jcontact5 = null;
        }

        System.out.println(jcontact2);

        settings = ((ImageButton) fragmentLayout
                .findViewById(R.id.edgeContactsSettings));

        // The fields hold CircleImageView, so the parseImage overload taking CircleImageView is
        // the one that draws these avatars.
        contacto1 = (CircleImageView) fragmentLayout
                .findViewById(R.id.circularContactView1);
        contacto2 = (CircleImageView) fragmentLayout
                .findViewById(R.id.circularContactView2);
        contacto3 = (CircleImageView) fragmentLayout
                .findViewById(R.id.circularContactView3);
        contacto4 = (CircleImageView) fragmentLayout
                .findViewById(R.id.circularContactView4);
        contacto5 = (CircleImageView) fragmentLayout
                .findViewById(R.id.circularContactView5);

        Animation flipin = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pull_in_from_left);

        settings.startAnimation(flipin);

        // Toggles edit mode. Entering it swaps the icon to a checkmark and, for filled slots only,
        // starts the shake animation and shows the search and delete buttons; leaving it restores
        // the settings icon, stops all five animations and hides all ten buttons whether or not
        // they were shown.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    editMode = true;
                    ((ImageButton) v).setImageResource(R.drawable.checkmark);

                    // One Animation instance is started on every filled avatar, so they shake in
                    // step; clearAnimation later detaches it from each view.
                    Animation shake = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.shake);
                    // Empty and locked slots are skipped because their record is null, so search
                    // and delete are not shown for a slot without a record.
                    if (jcontact1 != null) {
                        contacto1.startAnimation(shake);
                        fragmentLayout.findViewById(R.id.search1).setVisibility(
                                View.VISIBLE);
                        fragmentLayout.findViewById(R.id.delete1).setVisibility(
                                View.VISIBLE);
                    }
                    if (jcontact2 != null) {
                        contacto2.startAnimation(shake);
                        fragmentLayout.findViewById(R.id.search2).setVisibility(
                                View.VISIBLE);
                        fragmentLayout.findViewById(R.id.delete2).setVisibility(
                                View.VISIBLE);
                    }
                    if (jcontact3 != null) {
                        contacto3.startAnimation(shake);
                        fragmentLayout.findViewById(R.id.search3).setVisibility(
                                View.VISIBLE);
                        fragmentLayout.findViewById(R.id.delete3).setVisibility(
                                View.VISIBLE);
                    }
                    if (jcontact4 != null) {
                        contacto4.startAnimation(shake);
                        fragmentLayout.findViewById(R.id.search4).setVisibility(
                                View.VISIBLE);
                        fragmentLayout.findViewById(R.id.delete4).setVisibility(
                                View.VISIBLE);
                    }
                    if (jcontact5 != null) {
                        contacto5.startAnimation(shake);
                        fragmentLayout.findViewById(R.id.search5).setVisibility(
                                View.VISIBLE);
                        fragmentLayout.findViewById(R.id.delete5).setVisibility(
                                View.VISIBLE);
                    }

                } else {
                    ((ImageButton) v).setImageResource(R.drawable.ic_settings);
                    // clearAnimation also stops an entrance slide that is still running if the
                    // button is tapped early.
                    contacto1.clearAnimation();
                    contacto2.clearAnimation();
                    contacto3.clearAnimation();
                    contacto4.clearAnimation();
                    contacto5.clearAnimation();
                    editMode = false;
                    fragmentLayout.findViewById(R.id.search1).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.delete1).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.search2).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.delete2).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.search3).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.delete3).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.search4).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.delete4).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.search5).setVisibility(View.GONE);
                    fragmentLayout.findViewById(R.id.delete5).setVisibility(View.GONE);
                }
            }
        });

        // Each avatar gets its own Animation instance so that it can carry a distinct start
        // offset: 75, 125, 175, 225 and 275 ms, 50 ms apart, so slot 5 starts sliding in 200 ms
        // after slot 1 while the settings button starts at once.
        Animation flipin1 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pull_in_from_left);
        flipin1.setStartOffset(75);
        contacto1.startAnimation(flipin1);
        Animation flipin2 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pull_in_from_left);
        flipin2.setStartOffset(125);
        contacto2.startAnimation(flipin2);
        Animation flipin3 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pull_in_from_left);
        flipin3.setStartOffset(175);
        contacto3.startAnimation(flipin3);
        Animation flipin4 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pull_in_from_left);
        flipin4.setStartOffset(225);
        contacto4.startAnimation(flipin4);
        Animation flipin5 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.pull_in_from_left);
        flipin5.setStartOffset(275);
        contacto5.startAnimation(flipin5);

        // IF IAP...
        if (!defaultPrefs.getBoolean(Utils.encrypt(Utils.getEmail(getActivity())),
                false) && !defaultPrefs.getBoolean(Utils.encrypt(androidId),
                        false)) {
            // Runs when neither purchase flag is set. Slots 3 to 5 are cleared only in memory, the
            // stored jcontact3 to jcontact5 entries stay in preferences, and the avatars get the
            // lock state and icon. With the records null, their click and long-click handlers fall
            // through to the purchase check and call purchaseElement on the host activity.
            jcontact3 = null;
            jcontact4 = null;
            jcontact5 = null;
            contacto3.setIsLock(true);
            contacto4.setIsLock(true);
            contacto5.setIsLock(true);

            contacto3.setImageResource(R.drawable.ic_lock_open);
            contacto4.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_lock_open));
            contacto5.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_lock_open));

        }

        // DRAW AND ATTACH CLICK LISTENER PER BUTTON
        if (jcontact1 != null) {
            // Draws the saved photo and writes the name label for slot 1; an empty slot keeps the
            // image the layout gives the avatar.
            parseImage(jcontact1, contacto1);
        }
        // A long press always restarts the picker for slot 1, filled or not; a pick that returns a
        // number replaces the existing record in onActivityResult.
        contacto1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newSelection = 1;
                newContact(1);
                // Returning true consumes the long press, so no click follows when the finger lifts.
                return true;

            }
        });
        // A tap on a filled slot toggles its action panel; a tap on an empty slot starts the
        // picker, as the long press does.
        contacto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jcontact1 != null) {
                    RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra1);

                    try {
                        // isShown is true only when the panel and all of its ancestors are
                        // visible, so a second tap on the same avatar closes the panel through
                        // showWhenExtra, even in edit mode.
                        if (rel.isShown()) {

                            showWhenExtra(1);

                        } else {
                            // In edit mode a tap on a filled slot does nothing here; replacing or
                            // removing the contact goes through the search and delete buttons.
                            if (!editMode) {
                                // Hides another slot's panel at once, without the reverse
                                // animators, before this one opens.
                                if (currentExtra != null) {
                                    currentExtra.setVisibility(View.GONE);
                                }
                                Animation flipin = AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.pull_in_from_right_with_fade_in);
                                // ZORDER_BOTTOM draws the panel under other content while it
                                // animates, and bringToFront raises the avatar within its parent,
                                // so the panel appears to slide out from behind slot 1's picture.
                                flipin.setZAdjustment(Animation.ZORDER_BOTTOM);

                                contacto1.bringToFront();
                                rel.startAnimation(flipin);
                                // The panel is made visible right after the animation is attached,
                                // so the slide-in plays on a view that is laid out and drawn.
                                rel.setVisibility(View.VISIBLE);
                                // hideWhenExtra moves the settings button and the other four
                                // avatars off to the right and sets inExtras; extrasPos and
                                // currentExtra then let backPress and the next tap find this
                                // panel.
                                hideWhenExtra(1);
                                extrasPos = 1;
                                currentExtra = rel;
                                System.out.println("clicked contact...showing extra");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Empty slot: start the picker with request code 1.
                    newSelection = 1;
                    newContact(1);

                }
            }
        });

        // Slots 2 to 5 repeat slot 1's drawing, long-click and click logic with their own views
        // and ids; slots 3 to 5 add the purchase check on top.
        if (jcontact2 != null) {
            parseImage(jcontact2, contacto2);
        }
        contacto2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                newSelection = 2;
                newContact(2);
                return true;

            }
        });
        contacto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jcontact2 != null) {
                    RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra2);

                    try {
                        if (rel.isShown()) {

                            showWhenExtra(2);

                        } else {
                            if (!editMode) {
                                if (currentExtra != null) {
                                    currentExtra.setVisibility(View.GONE);
                                }
                                Animation flipin = AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.pull_in_from_right_with_fade_in);
                                flipin.setZAdjustment(Animation.ZORDER_BOTTOM);

                                contacto2.bringToFront();
                                rel.startAnimation(flipin);
                                rel.setVisibility(View.VISIBLE);
                                hideWhenExtra(2);
                                extrasPos = 2;
                                currentExtra = rel;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    newSelection = 2;
                    newContact(2);

                }
            }
        });
        if (jcontact3 != null) {
            parseImage(jcontact3, contacto3);
        }
        contacto3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Slots 3 to 5 re-check both purchase flags on each long press instead of using
                // the lock state, so a flag stored after the view was built unlocks the picker at
                // once. Without a flag, the host activity runs its purchase flow; it must be an
                // EdgeContactPagerActivity or the cast throws.
                if (defaultPrefs.getBoolean(
                        Utils.encrypt(Utils.getEmail(getActivity())), false)
                        || defaultPrefs.getBoolean(Utils.encrypt(androidId),
                                false)) {
                    newSelection = 3;
                    newContact(3);
                } else {
                    ((EdgeContactPagerActivity) getActivity())
                            .purchaseElement();
                }
                return true;

            }
        });
        contacto3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // jcontact3 is null while the slot is locked, so for a locked slot the tap skips
                // this branch and reaches the purchase check below.
                if (jcontact3 != null) {
                    RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra3);

                    try {
                        if (rel.isShown()) {

                            showWhenExtra(3);

                        } else {
                            if (!editMode) {
                                if (currentExtra != null) {
                                    currentExtra.setVisibility(View.GONE);
                                }
                                Animation flipin = AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.pull_in_from_right_with_fade_in);
                                flipin.setZAdjustment(Animation.ZORDER_BOTTOM);
                                contacto3.bringToFront();
                                rel.startAnimation(flipin);
                                rel.setVisibility(View.VISIBLE);
                                hideWhenExtra(3);
                                extrasPos = 3;
                                currentExtra = rel;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Same purchase check as the long press: a tap on an empty slot 3 starts the
                    // picker only when one of the flags is set.
                    if (defaultPrefs.getBoolean(
                            Utils.encrypt(Utils.getEmail(getActivity())), false)
                            || defaultPrefs.getBoolean(Utils.encrypt(androidId),
                                    false)) {
                        newSelection = 3;
                        newContact(3);
                    } else {
                        ((EdgeContactPagerActivity) getActivity())
                                .purchaseElement();
                    }

                }

            }
        });
        // Slot 4 follows slot 3's pattern with its own views and request code 4.
        if (jcontact4 != null) {
            parseImage(jcontact4, contacto4);
        }
        contacto4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (defaultPrefs.getBoolean(
                        Utils.encrypt(Utils.getEmail(getActivity())), false)
                        || defaultPrefs.getBoolean(Utils.encrypt(androidId),
                                false)) {
                    newSelection = 4;
                    newContact(4);
                } else {
                    ((EdgeContactPagerActivity) getActivity())
                            .purchaseElement();
                }
                return true;

            }
        });
        contacto4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jcontact4 != null) {
                    RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra4);

                    try {
                        if (rel.isShown()) {

                            showWhenExtra(4);

                        } else {
                            if (!editMode) {
                                if (currentExtra != null) {
                                    currentExtra.setVisibility(View.GONE);
                                }
                                Animation flipin = AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.pull_in_from_right_with_fade_in);
                                flipin.setZAdjustment(Animation.ZORDER_BOTTOM);
                                contacto4.bringToFront();
                                rel.startAnimation(flipin);
                                rel.setVisibility(View.VISIBLE);
                                hideWhenExtra(4);
                                extrasPos = 4;
                                currentExtra = rel;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    if (defaultPrefs.getBoolean(
                            Utils.encrypt(Utils.getEmail(getActivity())), false)
                            || defaultPrefs.getBoolean(Utils.encrypt(androidId),
                                    false)) {
                        newSelection = 4;
                        newContact(4);
                    } else {
                        ((EdgeContactPagerActivity) getActivity())
                                .purchaseElement();
                    }

                }

            }
        });
        // Slot 5 follows slot 3's pattern with its own views and request code 5.
        if (jcontact5 != null) {
            parseImage(jcontact5, contacto5);
        }
        contacto5.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (defaultPrefs.getBoolean(
                        Utils.encrypt(Utils.getEmail(getActivity())), false)
                        || defaultPrefs.getBoolean(Utils.encrypt(androidId),
                                false)) {
                    newSelection = 5;
                    newContact(5);
                } else {
                    ((EdgeContactPagerActivity) getActivity())
                            .purchaseElement();
                }
                return true;

            }
        });
        contacto5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jcontact5 != null) {
                    RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra5);

                    try {
                        if (rel.isShown()) {

                            showWhenExtra(5);

                        } else {
                            if (!editMode) {
                                if (currentExtra != null) {
                                    currentExtra.setVisibility(View.GONE);
                                }
                                Animation flipin = AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.pull_in_from_right_with_fade_in);
                                flipin.setZAdjustment(Animation.ZORDER_BOTTOM);
                                contacto5.bringToFront();
                                rel.startAnimation(flipin);
                                rel.setVisibility(View.VISIBLE);
                                hideWhenExtra(5);
                                extrasPos = 5;
                                currentExtra = rel;

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    if (defaultPrefs.getBoolean(
                            Utils.encrypt(Utils.getEmail(getActivity())), false)
                            || defaultPrefs.getBoolean(Utils.encrypt(androidId),
                                    false)) {
                        newSelection = 5;
                        newContact(5);
                    } else {
                        ((EdgeContactPagerActivity) getActivity())
                                .purchaseElement();
                    }

                }

            }
        });
        linearbody = (LinearLayout) fragmentLayout
                .findViewById(R.id.linearholder);

        // This listener is the only path to dragTray, and so to the swipe-driven backPress.
        linearbody.setOnTouchListener(new TrayTouchListener());

        // When the WhatsApp package is not installed, its button is removed from all five panels,
        // so that action is not offered; the check runs once per view creation.
        if (!isAppInstalled(getActivity(), "com.whatsapp")) {
            fragmentLayout.findViewById(R.id.wassap1).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.wassap2).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.wassap3).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.wassap4).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.wassap5).setVisibility(View.GONE);
        }
        return fragmentLayout;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, so that
     * exception becomes the false result; flags 0 asks for no extra metadata.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Draws a record onto a CircleImageView avatar and fills the matching name label. The photo is
     * tried first through the photo directory URI built from the id, then through the lookup key
     * with getContactImage; if both give nothing, the avatar keeps its current image. The label
     * text comes from the jcontactN field chosen by the view's tag, not from jobject, so callers
     * assign that field before calling.
     */
    private void parseImage(JSONObject jobject, CircleImageView vista) {

        Bitmap bm = null;

        try {
            // The id is stored as a string; JSONObject.getLong converts a numeric string, and a
            // non-numeric id throws here and moves on to the lookup-key path.
            Uri myUri = getPhotoUri(jobject.getLong("id"));
            bm = MediaStore.Images.Media.getBitmap(getActivity()
                    .getContentResolver(), myUri);
        } catch (Exception e) {
            bm = null;
        }
        // Any failure on the lookup-key path, including a missing lookup entry, leaves bm null.
        if (bm == null) {
            try {
                bm = getContactImage(getActivity(),
                        jobject.getString("lookup"));
            } catch (Exception e) {

            }
        }

        if (bm != null) {
            vista.setImageBitmap(bm);
        }

        // Tag 0 returns early and a tag outside 1 to 5 matches no case, so in both cases only the
        // picture is updated. A tag that is not an integer string throws NumberFormatException out
        // of this method.
        int pos = Integer.parseInt(vista.getTag().toString());
        if (pos == 0)
            return;
        switch (pos) {
            case 1:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name1))
                            .setText(jcontact1.getString("nombre"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 2:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name2))
                            .setText(jcontact2.getString("nombre"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 3:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name3))
                            .setText(jcontact3.getString("nombre"));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 4:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name4))
                            .setText(jcontact4.getString("nombre"));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 5:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name5))
                            .setText(jcontact5.getString("nombre"));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
        }

    }

    /**
     * Overload for CircularImageView avatars. It resolves the photo the same way, but when no
     * bitmap is found it shows the first character of the name through setTextNotImage, and uses
     * the person placeholder when the name is missing or has no first character.
     */
    private void parseImage(JSONObject jobject, CircularImageView vista) {

        Bitmap bm = null;

        try {
            Uri myUri = getPhotoUri(jobject.getLong("id"));
            bm = MediaStore.Images.Media.getBitmap(getActivity()
                    .getContentResolver(), myUri);
        } catch (Exception e) {
            bm = null;
        }
        if (bm == null) {
            try {
                bm = getContactImage(getActivity(),
                        jobject.getString("lookup"));

            } catch (Exception e) {

            }
        }

        if (bm != null) {
            vista.setImageBitmap(bm);
            // Clears any initial set earlier, so a slot redrawn with a real photo shows only the
            // picture.
            vista.setTextNotImage("");
        } else {
            try {
                vista.setTextNotImage(jobject.getString("nombre").charAt(0)
                        + "");
            } catch (Exception e) {
                vista.setImageResource(R.drawable.ic_person_white_120dp);
            }
        }

        int pos = Integer.parseInt(vista.getTag().toString());
        if (pos == 0)
            return;
        switch (pos) {
            case 1:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name1))
                            .setText(jcontact1.getString("nombre"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 2:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name2))
                            .setText(jcontact2.getString("nombre"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 3:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name3))
                            .setText(jcontact3.getString("nombre"));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 4:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name4))
                            .setText(jcontact4.getString("nombre"));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 5:
                try {
                    ((TextView) fragmentLayout.findViewById(R.id.name5))
                            .setText(jcontact5.getString("nombre"));

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
        }

    }

    /**
     * Empties the slot named by the tapped view's tag: hides that slot's edit buttons, stops its
     * shake and removes the five preference entries tied to it (the slot record, the entry under
     * its lookup key, the lookup key plus "force" entry, and missedCalldateN and missedSMSdateN),
     * then shows the add icon and nulls the record.
     */
    public void delete(View v) {
        int pos = Integer.parseInt(v.getTag().toString());
        switch (pos) {
            case 1:
                try {
                    fragmentLayout.findViewById(R.id.search1).setVisibility(
                            View.GONE);
                    fragmentLayout.findViewById(R.id.delete1).setVisibility(
                            View.GONE);
                    contacto1.clearAnimation();

                    // The lookup-key entries are read from jcontact1, so the record must still be
                    // set here; it is nulled only as the last step of this case.
                    defaultPrefs.edit().remove("jcontact1").commit();
                    defaultPrefs.edit().remove(jcontact1.getString("lookup"))
                            .commit();
                    defaultPrefs.edit()
                            .remove(jcontact1.getString("lookup") + "force")
                            .commit();

                    defaultPrefs.edit().remove("missedCalldate1")
                            .commit();
                    defaultPrefs.edit().remove("missedSMSdate1")
                            .commit();
                    contacto1.setImageResource(R.drawable.ic_add);
                    jcontact1 = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 2:
                try {
                    fragmentLayout.findViewById(R.id.search2).setVisibility(
                            View.GONE);
                    fragmentLayout.findViewById(R.id.delete2).setVisibility(
                            View.GONE);
                    contacto2.clearAnimation();

                    defaultPrefs.edit().remove("jcontact2").commit();
                    defaultPrefs.edit().remove(jcontact2.getString("lookup"))
                            .commit();
                    defaultPrefs.edit()
                            .remove(jcontact2.getString("lookup") + "force")
                            .commit();

                    defaultPrefs.edit().remove("missedCalldate2")
                            .commit();
                    defaultPrefs.edit().remove("missedSMSdate2")
                            .commit();

                    contacto2.setImageResource(R.drawable.ic_add);
                    jcontact2 = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 3:
                try {
                    fragmentLayout.findViewById(R.id.search3).setVisibility(
                            View.GONE);
                    fragmentLayout.findViewById(R.id.delete3).setVisibility(
                            View.GONE);
                    contacto3.clearAnimation();

                    defaultPrefs.edit().remove("jcontact3").commit();
                    defaultPrefs.edit().remove(jcontact3.getString("lookup"))
                            .commit();
                    defaultPrefs.edit()
                            .remove(jcontact3.getString("lookup") + "force")
                            .commit();

                    defaultPrefs.edit().remove("missedCalldate3")
                            .commit();
                    defaultPrefs.edit().remove("missedSMSdate3")
                            .commit();

                    contacto3.setImageResource(R.drawable.ic_add);
                    jcontact3 = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 4:
                try {
                    fragmentLayout.findViewById(R.id.search4).setVisibility(
                            View.GONE);
                    fragmentLayout.findViewById(R.id.delete4).setVisibility(
                            View.GONE);
                    contacto4.clearAnimation();

                    defaultPrefs.edit().remove("jcontact4").commit();
                    defaultPrefs.edit().remove(jcontact4.getString("lookup"))
                            .commit();
                    defaultPrefs.edit()
                            .remove(jcontact4.getString("lookup") + "force")
                            .commit();

                    defaultPrefs.edit().remove("missedCalldate4")
                            .commit();
                    defaultPrefs.edit().remove("missedSMSdate4")
                            .commit();

                    contacto4.setImageResource(R.drawable.ic_add);
                    jcontact4 = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 5:
                try {
                    fragmentLayout.findViewById(R.id.search5).setVisibility(
                            View.GONE);
                    fragmentLayout.findViewById(R.id.delete5).setVisibility(
                            View.GONE);
                    contacto5.clearAnimation();

                    defaultPrefs.edit().remove("jcontact5").commit();
                    defaultPrefs.edit().remove(jcontact5.getString("lookup"))
                            .commit();
                    defaultPrefs.edit()
                            .remove(jcontact5.getString("lookup") + "force")
                            .commit();

                    defaultPrefs.edit().remove("missedCalldate5")
                            .commit();
                    defaultPrefs.edit().remove("missedSMSdate5")
                            .commit();
                    contacto5.setImageResource(R.drawable.ic_add);
                    jcontact5 = null;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
        }

    }

    /**
     * Restarts the contact picker for the slot in the tapped view's tag, so a filled slot can be
     * replaced from edit mode; the chosen contact overwrites the old one in onActivityResult.
     */
    public void search(View v) {
        int pos = Integer.parseInt(v.getTag().toString());
        switch (pos) {
            case 1:
                try {
                    newSelection = 1;
                    newContact(1);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 2:
                try {
                    newSelection = 2;
                    newContact(2);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 3:
                try {
                    newSelection = 3;
                    newContact(3);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 4:
                try {
                    newSelection = 4;
                    newContact(4);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
            case 5:
                try {
                    newSelection = 5;
                    newContact(5);

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                break;
        }

    }

    /**
     * Calls the slot's saved number with ACTION_CALL and then finishes the host activity, whether
     * the call started, failed or no number was found.
     */
    public void doCall(View v) {
        // The slot comes from the tag of the button's grandparent view, which must be a String
        // holding 1 to 5; any other slot number leaves phone null and shows the not-found message.
        int pos = Integer.parseInt((String) ((View) v.getParent().getParent())
                .getTag());
        String phone = null;
        switch (pos) {
            case 1:
                try {
                    phone = jcontact1.getString("telefono");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    phone = jcontact2.getString("telefono");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    phone = jcontact3.getString("telefono");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    phone = jcontact4.getString("telefono");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    phone = jcontact5.getString("telefono");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // ACTION_CALL dials directly and needs the CALL_PHONE permission; if startActivity throws,
        // for example a SecurityException without that permission, the error is only printed.
        if (phone != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Toast.makeText(getActivity(),
                        getString(R.string.error_phone_number_not_found),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, so the tray closes after the call, the failed attempt or the
        // message.
        getActivity().finish();
    }

    /**
     * Opens the default messaging app on an sms: URI for the slot's number, then finishes the
     * activity. A missing record or number is only printed, no message is shown, and the activity
     * still finishes.
     */
    public void doSMS(View v) {
        int pos = Integer.parseInt((String) ((View) v.getParent().getParent())
                .getTag());
        switch (pos) {
            case 1:
                try {
                    String phone = jcontact1.getString("telefono");

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts(
                            "sms", phone, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    String phone = jcontact2.getString("telefono");

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts(
                            "sms", phone, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    String phone = jcontact3.getString("telefono");

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts(
                            "sms", phone, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    String phone = jcontact4.getString("telefono");

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts(
                            "sms", phone, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    String phone = jcontact5.getString("telefono");

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts(
                            "sms", phone, null)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        getActivity().finish();
    }

    /**
     * Starts a WhatsApp chat for the slot's number, sending an smsto: URI with ACTION_SENDTO
     * restricted to that package. The activity finishes after a start or a failed start, but stays
     * open with nothing shown when no number was found.
     */
    public void doWassap(View v) {
        int pos = Integer.parseInt((String) ((View) v.getParent().getParent())
                .getTag());
        String phone = null;
        switch (pos) {
            case 1:
                try {
                    phone = jcontact1.getString("telefono");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    phone = jcontact2.getString("telefono");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    phone = jcontact3.getString("telefono");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    phone = jcontact4.getString("telefono");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    phone = jcontact5.getString("telefono");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        if (phone != null) {
            try {

                Uri uri = Uri.parse("smsto:" + phone);
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                // setPackage limits resolution to that app; if it cannot handle the intent,
                // startActivity throws ActivityNotFoundException and the catch just finishes the
                // activity.
                i.setPackage("com.whatsapp");
                startActivity(i);
                getActivity().finish();

            } catch (Exception e) {
                getActivity().finish();
            }

        }
    }

    /**
     * Looks up the slot contact's email addresses by lookup key. Several addresses open an
     * ItemPickerDialogFragment whose choice comes back through onItemSelected; exactly one opens a
     * chooser for a mailto: intent directly; none, or a failed lookup, shows the no-email message.
     * Unlike the other actions, this one leaves the activity open.
     */
    public void doEmail(View v) {
        int pos = Integer.parseInt((String) ((View) v.getParent().getParent())
                .getTag());
        String name = null;
        switch (pos) {
            case 1:
                try {
                    name = jcontact1.getString("lookup");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    name = jcontact2.getString("lookup");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    name = jcontact3.getString("lookup");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    name = jcontact4.getString("lookup");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    name = jcontact5.getString("lookup");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // getEmail returns null when the lookup key cannot be resolved and an empty list when the
        // contact has no addresses; both end in the same message.
        ArrayList<ItemPickerDialogFragment.Item> pickerItems = getEmail(name);
        if (pickerItems != null) {
        if (pickerItems.size() > 1) {
            ItemPickerDialogFragment dialog = ItemPickerDialogFragment
                    .newInstance("", pickerItems, -1);
            // This fragment is set as the dialog's target; it implements OnItemSelectedListener,
            // and onItemSelected below handles the choice.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "ItemPicker");

        } else {

            if (pickerItems.size() > 0) {
                startActivity(Intent.createChooser(new Intent(
                        Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                                pickerItems.get(0).getStringValue(), null)), ""));
            } else {
                Toast.makeText(getActivity(), R.string.no_email,
                        Toast.LENGTH_SHORT).show();
            }
        }
        }else {
            Toast.makeText(getActivity(), R.string.no_email,
                    Toast.LENGTH_SHORT).show();        
        }
    }

    /**
     * Resolves a lookup key to the contact's row id through CONTENT_LOOKUP_URI, then collects
     * every Email row with that CONTACT_ID. Returns null when the key does not resolve or the
     * first query fails; an empty list means the contact has no email rows.
     */
    private ArrayList<ItemPickerDialogFragment.Item> getEmail(String contactLookupKey) {
        long ID = 0;
        try {
            Uri contactLookupUri = getContactLookupUri(contactLookupKey);

            Cursor c = getActivity().getContentResolver().query(
                    contactLookupUri,
                    new String[] {ContactsContract.Contacts._ID}, null,
                    null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        ID = c.getLong(0);
                    } else {
                        return null;
                    }
                } finally {
                    c.close();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        ArrayList<ItemPickerDialogFragment.Item> pickerItems = new ArrayList<ItemPickerDialogFragment.Item>();

        // The id is a long, so it is concatenated straight into the selection; a null cursor or no
        // matching rows leaves the list empty.
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = "
                        + ID, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {

                int colIdx = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                // Email.DATA holds the address text, used as both the label shown in the picker
                // and the value returned from it.
                pickerItems
                        .add(new ItemPickerDialogFragment.Item(cursor.getString(colIdx),
                                cursor.getString(colIdx)));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return pickerItems;
    }

    /**
     * Receives the choice from the email picker dialog. Only a value containing '@' starts the
     * mailto: chooser; any other value is ignored.
     */
    @Override
    public void onItemSelected(ItemPickerDialogFragment fragment, ItemPickerDialogFragment.Item item, int position) {
        String selectedValue = item.getStringValue();
        if (selectedValue.contains("@")) {

            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", selectedValue, null)), ""));
        }
    }

    /**
     * Animators for hideWhenExtra and showWhenExtra, created on first use and then reused. Their
     * start and end x are captured when created, so reverse returns each view to the position it
     * had the first time; for example, settings at x=900 with width 120 animates from 900 to 1020,
     * and reverse brings it back to 900.
     */
    private ObjectAnimator anim1;
    private ObjectAnimator anim2;
    private ObjectAnimator anim3;
    private ObjectAnimator anim4;
    private ObjectAnimator anim5;
    private ObjectAnimator animSettings;

    // Slides the settings button and every contact except pos off to the right
    private void hideWhenExtra(int pos) {
        // Slides the settings button and the other avatars right by one view width in 300 ms.
        // Called right after a panel becomes visible; showWhenExtra undoes it with reverse.
        System.out.println("HIDEWHENEXTRA...inextra set to true");

        inExtras = true;

        // An existing animator is restarted from its captured values, not rebuilt from the view's
        // current position.
        if (animSettings == null) {
            animSettings = ObjectAnimator.ofFloat(settings, "x",
                    settings.getX(),
                    settings.getX() + settings.getWidth());
            animSettings.setDuration(300);
        }
        animSettings.start();

        // The opened slot's avatar stays in place; its animator is neither created nor started
        // here.
        if (pos != 1) {
            if (anim1 == null) {
                anim1 = ObjectAnimator.ofFloat(contacto1, "x",
                        contacto1.getX(), contacto1.getX()
                                + contacto1.getWidth());
                anim1.setDuration(300);
            }
            anim1.start();
        }
        if (pos != 2) {
            if (anim2 == null) {
                anim2 = ObjectAnimator.ofFloat(contacto2, "x",
                        contacto2.getX(), contacto2.getX()
                                + contacto2.getWidth());
                anim2.setDuration(300);
            }

            anim2.start();
        }
        if (pos != 3) {
            if (anim3 == null) {
                anim3 = ObjectAnimator.ofFloat(contacto3, "x",
                        contacto3.getX(), contacto3.getX()
                                + contacto3.getWidth());
                anim3.setDuration(300);
            }
            anim3.start();
        }
        if (pos != 4) {
            if (anim4 == null) {
                anim4 = ObjectAnimator.ofFloat(contacto4, "x",
                        contacto4.getX(), contacto4.getX()
                                + contacto4.getWidth());
                anim4.setDuration(300);
            }
            anim4.start();
        }
        if (pos != 5) {
            if (anim5 == null) {
                anim5 = ObjectAnimator.ofFloat(contacto5, "x",
                        contacto5.getX(), contacto5.getX()
                                + contacto5.getWidth());
                anim5.setDuration(300);
            }
            anim5.start();
        }
    }

    /**
     * Closes slot pos's panel with a fade-out and reverses the animators that hideWhenExtra
     * started. It is meant to follow a hideWhenExtra call for the same pos, the call that creates
     * the animators reversed here. Clearing inExtras makes the next back request exit instead.
     */
    private void showWhenExtra(int pos) {
        System.out.println("SHOW WHEN EXTRA");
        inExtras = false;
        if (pos == 1) {
            final RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra1);
            Animation flipout = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.pull_out_to_right_with_fade_out);
            flipout.setZAdjustment(Animation.ZORDER_BOTTOM);

            // The avatar is raised again so the panel slides out from behind it, as it slid in.
            contacto1.bringToFront();
            rel.startAnimation(flipout);
            rel.setVisibility(View.GONE);
        }
        if (pos == 2) {
            final RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra2);
            Animation flipout = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.pull_out_to_right_with_fade_out);
            flipout.setZAdjustment(Animation.ZORDER_BOTTOM);

            contacto2.bringToFront();
            rel.startAnimation(flipout);
            rel.setVisibility(View.GONE);
        }
        if (pos == 3) {
            final RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra3);

            Animation flipout = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.pull_out_to_right_with_fade_out);
            flipout.setZAdjustment(Animation.ZORDER_BOTTOM);

            contacto3.bringToFront();
            rel.startAnimation(flipout);
            rel.setVisibility(View.GONE);

        }
        if (pos == 4) {
            final RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra4);
            Animation flipout = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.pull_out_to_right_with_fade_out);
            flipout.setZAdjustment(Animation.ZORDER_BOTTOM);

            contacto4.bringToFront();
            rel.startAnimation(flipout);
            rel.setVisibility(View.GONE);
        }
        if (pos == 5) {
            final RelativeLayout rel = (RelativeLayout) fragmentLayout.findViewById(R.id.extra5);

            Animation flipout = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.pull_out_to_right_with_fade_out);
            flipout.setZAdjustment(Animation.ZORDER_BOTTOM);

            contacto5.bringToFront();
            rel.startAnimation(flipout);
            rel.setVisibility(View.GONE);
        }

        // The shared settings animator keeps only this call's listener. It re-attaches the swipe
        // listener that dragTray removed, once the slide-back ends or is cancelled.
        animSettings.removeAllListeners();
        animSettings.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                linearbody.setOnTouchListener(new TrayTouchListener());
            }

            @Override
            public void onAnimationCancel(Animator animation) {

                linearbody.setOnTouchListener(new TrayTouchListener());
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // reverse plays each animator from its end value back to its start over the same 300 ms,
        // returning the settings button and the other avatars to place.
        animSettings.reverse();
        if (pos != 1) {

            anim1.reverse();

        }
        if (pos != 2) {
            anim2.reverse();
        }
        if (pos != 3) {
            anim3.reverse();
        }
        if (pos != 4) {
            anim4.reverse();
        }
        if (pos != 5) {
            anim5.reverse();
        }

    }

    /**
     * Handles a back request in priority order: leave edit mode if it is on; otherwise close an
     * open panel; otherwise play the exit slide once and finish the activity when it ends.
     * dragTray calls it on an upward swipe.
     */
    public void backPress() {
        System.out.println("in extras =" + inExtras);
        if (editMode) {
            settings.setImageResource(R.drawable.ic_settings);
            contacto1.clearAnimation();
            contacto2.clearAnimation();
            contacto3.clearAnimation();
            contacto4.clearAnimation();
            contacto5.clearAnimation();
            editMode = false;
            fragmentLayout.findViewById(R.id.search1).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.delete1).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.search2).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.delete2).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.search3).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.delete3).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.search4).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.delete4).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.search5).setVisibility(View.GONE);
            fragmentLayout.findViewById(R.id.delete5).setVisibility(View.GONE);
        } else {
            // inExtras and extrasPos were set when the panel opened, so this closes the panel that
            // was opened last.
            if (inExtras) {
                System.out.println("in extras");
                showWhenExtra(extrasPos);
            } else {
                // backpressed blocks a second exit while the first is still animating; further
                // calls in that time do nothing.
                if (!backpressed) {
                    System.out.println("SHOULD FINISH!");
                    backpressed = true;
                    final Animation flipout = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.pull_out_to_left);
                    // fillAfter keeps the views at the animation's end position, off to the left,
                    // until the activity finishes.
                    flipout.setFillAfter(true);

                    settings.startAnimation(flipout);
                    contacto1.startAnimation(flipout);
                    contacto2.startAnimation(flipout);
                    contacto3.startAnimation(flipout);
                    contacto4.startAnimation(flipout);
                    contacto5.startAnimation(flipout);

                    // All six views share one Animation object, so getAnimation returns it and the
                    // listener is set on that single animation.
                    contacto5.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Resets the guard before the activity closes.
                            backpressed = false;
                            linearbody.setOnTouchListener(new TrayTouchListener());
                            getActivity().finish();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                }
            }
        }
    }

    /**
     * Starts a contact picker whose request code is the slot number, so onActivityResult can tell
     * which slot to fill. Up to three intents are tried in turn: with the phone MIME type and a
     * position extra, without the extra, and with neither; if all three fail, nothing happens.
     */
    private void newContact(int pos) {
        newSelection = pos;
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            // setType clears the data URI given to the constructor, so this intent is resolved by
            // ACTION_PICK and the phone-number MIME type alone.
            intent.setType(Phone.CONTENT_TYPE); // Show user only contacts w/
                                                // phone numbers
            intent.putExtra("position", pos);
            // Called on the fragment, so the result is delivered to this fragment's
            // onActivityResult with the same code 1 to 5.
            startActivityForResult(intent, pos);
        } catch (Exception e) {
            // The fallbacks rebuild the intent; the last one keeps the contacts data URI because
            // it sets no type.
            try {
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only
                                                               // contacts w/
                                                               // phone numbers
                startActivityForResult(pickContactIntent, pos);
            } catch (Exception e1) {
                try {
                    Intent contactPickerIntent = new Intent(
                            Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, pos);
                } catch (Exception e2) {
                }

            }
        }
    }

    /**
     * Offers the result first to the host activity's helper; any exception there, such as a host
     * of another type, counts as unhandled. A result it does not consume is treated as a contact
     * pick when the request code is 1 to 5 and the result is RESULT_OK: the returned URI is
     * queried for a number, the slot's old preference entries are removed, and the new record is
     * saved and drawn.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ismhelper = false;
        try {
            ismhelper = ((EdgeContactPagerActivity) getActivity()).getmHelper()
                    .handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
        if (!ismhelper) {

            super.onActivityResult(requestCode, resultCode, data);
            String number = null;

            // Request codes 1 to 5 are the slot numbers used by newContact; other codes are
            // ignored here.
            if (requestCode >= 1 && requestCode <= 5) {
                if (Activity.RESULT_OK == resultCode) {
                    Uri contactData = data.getData();
                    if (contactData != null) {
                        Cursor cursor = getActivity().getContentResolver().query(
                                contactData,
                                new String[] {Phone.NUMBER},
                                null, null, null);
                        if (cursor == null) {
        
                        } else {
                            try {
                                // Every row is read, so if the URI yields several numbers the last
                                // one wins.
                                while (cursor.moveToNext()) {
        
                                    number = cursor.getString(0);
                                }
        
                            } finally {
                                cursor.close();
                            }
        
                            // The slot comes from the request code, not from the value newContact
                            // left in newSelection, so it matches the slot that launched this
                            // picker.
                            newSelection = requestCode;
        
                            if (number != null) {
                                if (newSelection == 1) {
                                    try{
                                        // Clears the previous record's entries, as delete does,
                                        // before the new one is stored; the whole block sits in a
                                        // try, so a slot with no previous record still proceeds to
                                        // the lookup.
                                        defaultPrefs.edit().remove("jcontact1").commit();
                                        defaultPrefs.edit().remove(jcontact1.getString("lookup")).commit();
                                        defaultPrefs.edit()
                                                .remove(jcontact1.getString("lookup")
                                                        + "force").commit();
        
                                        defaultPrefs.edit().remove("missedCalldate1").commit();
                                        defaultPrefs.edit().remove("missedSMSdate1").commit();
                                    }catch (Exception e){}
                                    try {
                                        // Builds the new record from the number;
                                        // fetchContactIdFromPhoneNumber explains what it holds
                                        // when no contact matches.
                                        jcontact1 = fetchContactIdFromPhoneNumber(number);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
        
                                    // Besides the record, two entries keyed by the contact's
                                    // lookup key are written: a fixed string specific to slot 1
                                    // and a "force" flag set to true. Slots 2 to 5 write the same
                                    // pair with their own strings, and delete removes both.
                                    if (jcontact1 != null) {
                                        defaultPrefs.edit()
                                                .putString("jcontact1", jcontact1.toString())
                                                .commit();
                                        try {
                                            defaultPrefs.edit()
                                                    .putString(jcontact1.getString("lookup"),
                                                            "#0FAAE3")
                                                    .commit();
                                            defaultPrefs.edit()
                                                    .putBoolean(
                                                            jcontact1.getString("lookup")
                                                                    + "force", true)
                                                    .commit();
        
                                        } catch (Exception e) {
                                        }
                                        try {
                                            // Drawn only after jcontact1 is assigned, because
                                            // parseImage reads the name label text from this
                                            // field.
                                            parseImage(jcontact1, contacto1);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
        
                                } else if (newSelection == 2) {
                                    // Slots 2 to 5 repeat the same remove, fetch, store and draw
                                    // steps with their own keys and views.
                                    try{
                                        defaultPrefs.edit().remove("jcontact2").commit();
                                        defaultPrefs.edit().remove(jcontact2.getString("lookup")).commit();
                                        defaultPrefs.edit()
                                                .remove(jcontact2.getString("lookup")
                                                        + "force").commit();
        
                                        defaultPrefs.edit().remove("missedCalldate2").commit();
                                        defaultPrefs.edit().remove("missedSMSdate2").commit();
        
                                    }catch (Exception e){}
                                    jcontact2 = fetchContactIdFromPhoneNumber(number);
                                    if (jcontact2 != null) {
                                        defaultPrefs.edit()
                                                .putString("jcontact2", jcontact2.toString())
                                                .commit();
                                        try {
                                            defaultPrefs.edit()
                                                    .putString(jcontact2.getString("lookup"),
                                                            "#6EAF0D")
                                                    .commit();
                                            defaultPrefs.edit()
                                                    .putBoolean(
                                                            jcontact2.getString("lookup")
                                                                    + "force", true)
                                                    .commit();
        
                                        } catch (Exception e) {
                                        }
                                        parseImage(jcontact2, contacto2);
                                    }
                                } else if (newSelection == 3) {
                                    try{
                                        defaultPrefs.edit().remove("jcontact3").commit();
                                        defaultPrefs.edit().remove(jcontact3.getString("lookup")).commit();
                                        defaultPrefs.edit()
                                                .remove(jcontact3.getString("lookup")
                                                        + "force").commit();
        
                                        defaultPrefs.edit().remove("missedCalldate3").commit();
                                        defaultPrefs.edit().remove("missedSMSdate3").commit();
                                    }catch (Exception e){}
                                    jcontact3 = fetchContactIdFromPhoneNumber(number);
                                    if (jcontact3 != null) {
                                        defaultPrefs.edit()
                                                .putString("jcontact3", jcontact3.toString())
                                                .commit();
                                        try {
                                            defaultPrefs.edit()
                                                    .putString(jcontact3.getString("lookup"),
                                                            "#EAAE00")
                                                    .commit();
                                            defaultPrefs.edit()
                                                    .putBoolean(
                                                            jcontact3.getString("lookup")
                                                                    + "force", true)
                                                    .commit();
        
                                        } catch (Exception e) {
                                        }
                                        parseImage(jcontact3, contacto3);
                                    }
                                } else if (newSelection == 4) {
                                    try{
                                        defaultPrefs.edit().remove("jcontact4").commit();
                                        defaultPrefs.edit().remove(jcontact4.getString("lookup")).commit();
                                        defaultPrefs.edit()
                                                .remove(jcontact4.getString("lookup")
                                                        + "force").commit();
        
                                        defaultPrefs.edit().remove("missedCalldate4").commit();
                                        defaultPrefs.edit().remove("missedSMSdate4").commit();
                                    }catch (Exception e){}
                                    jcontact4 = fetchContactIdFromPhoneNumber(number);
        
                                    if (jcontact4 != null) {
                                        defaultPrefs.edit()
                                                .putString("jcontact4", jcontact4.toString())
                                                .commit();
                                        try {
                                            defaultPrefs.edit()
                                                    .putString(jcontact4.getString("lookup"),
                                                            "#F16D22")
                                                    .commit();
                                            defaultPrefs.edit()
                                                    .putBoolean(
                                                            jcontact4.getString("lookup")
                                                                    + "force", true)
                                                    .commit();
        
                                        } catch (Exception e) {
                                        }
                                        parseImage(jcontact4, contacto4);
                                    }
                                } else if (newSelection == 5) {
                                    try{
                                        defaultPrefs.edit().remove("jcontact5").commit();
                                        defaultPrefs.edit().remove(jcontact5.getString("lookup")).commit();
                                        defaultPrefs.edit()
                                                .remove(jcontact5.getString("lookup")
                                                        + "force").commit();
        
                                        defaultPrefs.edit().remove("missedCalldate5").commit();
                                        defaultPrefs.edit().remove("missedSMSdate5").commit();
                                    }catch (Exception e){}
                                    jcontact5 = fetchContactIdFromPhoneNumber(number);
        
                                    if (jcontact5 != null) {
                                        defaultPrefs.edit()
                                                .putString("jcontact5", jcontact5.toString())
                                                .commit();
                                        try {
                                            defaultPrefs.edit()
                                                    .putString(jcontact5.getString("lookup"),
                                                            "#9A28B1")
                                                    .commit();
                                            defaultPrefs.edit()
                                                    .putBoolean(
                                                            jcontact5.getString("lookup")
                                                                    + "force", true)
                                                    .commit();
        
                                        } catch (Exception e) {
                                        }
                                        parseImage(jcontact5, contacto5);
                                    }
                                }
        
                            }
                            // Reset once a cursor was read, whether or not a number was found, so
                            // no slot stays marked as being picked.
                            newSelection = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a slot record from a phone number by querying PhoneLookup for the display name,
     * contact id and lookup key. When several contacts match, the last row's values are kept. When
     * none match, the record still holds the number along with the initial blank name, id and
     * lookup values.
     */
    private JSONObject fetchContactIdFromPhoneNumber(String phoneNumber) {
        JSONObject contacto = null;

        // Uri.encode escapes the number for use as a path segment; for example "555 0100" becomes
        // "555%200100", and a leading "+" becomes "%2B".
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        Cursor cursor = getActivity()
                .getContentResolver()
                .query(uri,
                        new String[] {PhoneLookup.DISPLAY_NAME, PhoneLookup._ID,
                                PhoneLookup.LOOKUP_KEY},
                        null, null, null);

        String contactId = "";
        String name = "";
        String lookup = "";

        if (cursor.moveToFirst()) {
            do {
                contactId = cursor.getString(cursor
                        .getColumnIndex(PhoneLookup._ID));
                name = cursor.getString(cursor
                        .getColumnIndex(PhoneLookup.DISPLAY_NAME));
                lookup = cursor.getString(cursor
                        .getColumnIndex(PhoneLookup.LOOKUP_KEY));

            } while (cursor.moveToNext());
        }

        // The id goes in as the string read from the cursor; parseImage reads it back with
        // getLong.
        try {
            contacto = new JSONObject();
            contacto.put("nombre", name);
            contacto.put("id", contactId);
            contacto.put("telefono", phoneNumber);
            contacto.put("lookup", lookup);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursor.close();
        return contacto;
    }

    public Uri getPhotoUri(long contactId) {

        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);

        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        return photoUri;
    }

    public static Uri getContactLookupUri(String contactLookupKey) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                contactLookupKey);

    }

    /**
     * Loads a contact's photo by lookup key: resolves the key to the row id, then opens the photo
     * stream with preferHighres true so a larger photo is used when one exists. Returns null when
     * the key does not resolve, the query fails or the contact has no photo.
     */
    public static Bitmap getContactImage(Context context,
            String contactLookupKey) {
        long ContactId;

        try {
            Uri contactLookupUri = getContactLookupUri(contactLookupKey);

            Cursor c = context.getContentResolver().query(
                    contactLookupUri,
                    new String[] {ContactsContract.Contacts._ID}, null,
                    null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        ContactId = c.getLong(0);

                    } else {
                        return null;
                    }
                } finally {
                    c.close();
                }
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, ContactId);

        InputStream input = ContactsContract.Contacts
                .openContactPhotoInputStream(context.getContentResolver(),
                        contactUri, true);

        // A null stream means the contact has no photo.
        if (input == null) return null;
        Bitmap photo = BitmapFactory.decodeStream(input);
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Detects an upward swipe on the tray from the raw vertical coordinate only; x and v are
     * passed in but not read. DOWN records the start, each MOVE compares the distance from it with
     * the threshold, and UP or CANCEL reinstalls the tray listener.
     */
    private void dragTray(int action, int x, int y, View v) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.x1 = y;
                break;
            case MotionEvent.ACTION_MOVE:
                this.x2 = y;
                // Negative when the finger has moved up since touch-down; for example, down at
                // 1200 and a move to 1150 gives -50, which does not pass a threshold of 160, so
                // nothing happens yet.
                float deltaX = this.x2 - this.x1;
                System.out.println(deltaX);

                if (deltaX < -swipeUpTreshold) {
                    System.out.println("SWIPE UP?");

                    // The tray listener is detached before backPress so the MOVE events that
                    // follow do not start the exit again. While it is detached, the UP below is
                    // not delivered here either. The listener comes back when the exit animation
                    // ends, or when showWhenExtra's animator ends or is cancelled. Leaving edit
                    // mode has no animation, so there the listener stays and the swipe starts
                    // again from here.
                    if (editMode) this.x1 = y; else linearbody.setOnTouchListener(null);

                    backPress();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A new listener replaces the current one at the end of each gesture; x1 keeps its
                // old value until the next DOWN overwrites it.
                linearbody.setOnTouchListener(new TrayTouchListener());

                break;
        }
    }

    /**
     * Forwards raw touch coordinates to dragTray for the four basic actions and consumes them,
     * which keeps the rest of the gesture coming to the tray after DOWN. Other actions, such as a
     * second pointer going down, return false.
     */
    private class TrayTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean event_processed = false;
            // getActionMasked strips the pointer index, so the switch compares plain action codes.
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    event_processed = true;
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    dragTray(action, x, y, v);
                    // performClick is invoked for each forwarded event, including DOWN and every
                    // MOVE, not only when the finger lifts.
                    v.performClick();
                    break;
            }
            return event_processed;
        }
    }
}
