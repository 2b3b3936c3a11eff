/*
 * Listens for posted notifications and, for packages on a saved list, draws a coloured strip at
 * the left screen edge, tinted from the posting app's icon. onNotificationPosted loads the list
 * and the icon, then hands the icon to changeToolbarBackground, whose Palette callback sets
 * bodyTextColor and calls showColorNotification to add or re-show that package's overlay window.
 * Each overlay is keyed by package name in listadoVistas, viewPositions, viewYpos and viewXpos,
 * which are filled and emptied together. A single mRootLayoutParams is re-aimed at a view before
 * each window update. Dragging animates an overlay open or closed on a Timer; a removed
 * notification or a drag past mid-screen takes it away and moves lower overlays up one row.
 */
package com.alrelin.edgecolornotification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.graphics.Palette;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class NotifListener_backup extends NotificationListenerService {
	private static final int ANIMATION_FRAME_RATE = 30; // Milliseconds between animation frames.
	/**
	 * Divisor for the open resting position: an open view is slid left by its width over this, so
	 * a 240 px view rests at x = -20.
	 */
	private static final int TRAY_HIDDEN_FRACTION = 12;
	/**
	 * Overlay root per package; whether a key is present decides if showColorNotification builds a
	 * new view or re-shows the existing one.
	 */
	Map<String, ViewGroup> listadoVistas = new HashMap<String, ViewGroup>();
	/**
	 * Window y per package, copied back into the shared params before each update of that view and
	 * used to restack after a removal.
	 */
	Map<String, Integer> viewYpos = new HashMap<String, Integer>();
	Map<String, Integer> viewXpos = new HashMap<String, Integer>();
	Bitmap icono;
	/**
	 * Package being handled; changeToolbarBackground captures it and writes it back in its
	 * callback, since a later notification can overwrite it meanwhile.
	 */
	String currentPackage;
	JSONObject json;
	/**
	 * Most recent wake lock; each one taken is released by a handler one second after acquire.
	 */
	PowerManager.WakeLock wakeLock = null;

	private WindowManager mWindowManager;
	/**
	 * One open/closed flag shared by every overlay; flipped by a swipe of at least 50 px and read
	 * when choosing an animation target.
	 */
	private boolean mIsTrayOpen = true;
	/**
	 * Per-package touch state: "startx" is the raw x at ACTION_DOWN and "x" the last raw x seen,
	 * so each move applies only the step since the previous event.
	 */
	Map<String, Map<String, Integer>> viewPositions = new HashMap<String, Map<String, Integer>>();
	/**
	 * One set of window params reused for every overlay; code that updates a view first copies
	 * that view's own y, and x where needed, into it.
	 */
	private WindowManager.LayoutParams mRootLayoutParams;
	private TrayAnimationTimerTask mTrayTimerTask;
	/**
	 * Bound to the thread that creates the service, so animation frames run there instead of on
	 * the Timer thread.
	 */
	private Handler mAnimationHandler = new Handler();
	private Timer mTrayAnimationTimer;
	private SharedPreferences defaultPrefs;

	/**
	 * Colour for the next overlay; written by the Palette callback just before
	 * showColorNotification reads it.
	 */
	int bodyTextColor;

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		System.out.println("PACKAGE NAME!!::" + sbn.getPackageName());
		// Kept in a field because showColorNotification, the Palette callback and the removal code
		// read it later.
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean activo = defaultPrefs.getBoolean("appActive", true);
		if (activo) {
			currentPackage = sbn.getPackageName();

			// The list is a serialized ArrayList of package names in the app's private "data"
			// directory; any read or cast failure leaves an empty list, and an empty list shows
			// nothing.
			File notifSaved = new File(this.getDir("data", Context.MODE_PRIVATE), "whiteListNotif");
			ObjectInputStream selectedPackages = null;
			ArrayList<String> whiteListed;
			try {
				selectedPackages = new ObjectInputStream(new FileInputStream(notifSaved));
				whiteListed = (ArrayList<String>) selectedPackages.readObject();
			}
			catch (Exception ioex) {
				whiteListed = new ArrayList<String>();
			}
			// Close errors are ignored, including the case where the stream was never opened.
			try {
				selectedPackages.close();
			}
			catch (Exception ex) {

			}
			for (String paket : whiteListed) {
				System.out.println(paket);
			}

			System.out.println("PAKACTGE:::" + currentPackage);
			if (!whiteListed.isEmpty()) {

				if (whiteListed.contains(currentPackage)) {
					System.out.println("NEW NOTIFICATION");
					Notification notif = sbn.getNotification();
					RemoteViews rVs = notif.bigContentView;

					if (rVs == null) {
						rVs = notif.contentView;
					}
					// Without a bitmap icon there is no colour source, so the notification is
					// dropped.
					icono = extractImage(currentPackage);
					if (icono == null) {
						System.out.println("NULL BITMAP");
						return;
					}
					// While the phone is ringing, no overlay is started.
					TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
					int state = tm.getCallState();
					if (state != TelephonyManager.CALL_STATE_RINGING) {
						this.changeToolbarBackground(icono);
					}

				}

			}

		}

	}

	/**
	 * Returns the app icon's bitmap, or null when the package is unknown or its icon is not a
	 * BitmapDrawable, such as an adaptive or vector icon.
	 */
	public Bitmap extractImage(String packagename) {
		Bitmap bitmap = null;
		try {
			Drawable icon = getPackageManager().getApplicationIcon(packagename);
			bitmap = ((BitmapDrawable) icon).getBitmap();
		} catch (PackageManager.NameNotFoundException | ClassCastException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Depth-first search, children in index order, returning the drawable of the first ImageView
	 * that has one; an ImageView without a drawable gives null, so the search moves on to the next
	 * child.
	 */
	public Drawable searchForBitmap(View rootView) {
		Drawable resultado = null;
		if (rootView instanceof ImageView) {
			resultado = ((ImageView) rootView).getDrawable();
		}

		else if (rootView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) rootView;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {

				resultado = searchForBitmap(viewGroup.getChildAt(i));
				if (resultado != null) {
					break;
				}
			}
		}
		return resultado;
	}

	/**
	 * Reads text set on a notification's RemoteViews by reflecting into the private mActions list
	 * and replaying each action through a Parcel. Returns null when neither the big nor the normal
	 * content view exists.
	 */
	public static String getText(Notification notification) {
		RemoteViews views = notification.bigContentView;
		if (views == null)
			views = notification.contentView;
		if (views == null)
			return null;

		String text = "";

		HashMap<String, String> mapeado = new HashMap<String, String>();
		List<String> listadoNotif = new ArrayList<String>();
		try {
			Field actionsField = views.getClass().getDeclaredField("mActions");
			actionsField.setAccessible(true);

			// Each action is written into a fresh Parcel and rewound, so its fields can be read
			// back in the order this loop reads them: tag, view id, method name, parameter type,
			// value.
			ArrayList<Parcelable> actions = (ArrayList<Parcelable>) actionsField.get(views);
			for (Parcelable p : actions) {
				Parcel parcel = Parcel.obtain();
				p.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);

				// The tag tells which type of action it is
				int tag = parcel.readInt();
				if (tag != 2) {
					parcel.recycle();
					continue;
				}

				// View ID
				int viewId = parcel.readInt();
				String methodName = parcel.readString();
				if (methodName == null) {
					parcel.recycle();
					continue;
				}

				// Save strings
				else if (methodName.equals("setText")) {
					// Parameter type
					int paramType = parcel.readInt();

					// The parameter type int is read only to advance the parcel to the
					// CharSequence that follows it.
					String t = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();

					// Store the actual string
					listadoNotif.add(t);
				}
				// Save times. Comment this section out if the notification time isn't important
				else if (methodName.equals("setTime")) {
					// Parameter type
					int paramType = parcel.readInt();

					// The long is taken as epoch milliseconds and formatted in the default time
					// zone; a later setTime overwrites "hora", but every time is also appended to
					// listadoNotif.
					String t = new SimpleDateFormat("HH:mm").format(new Date(parcel.readLong()));
					mapeado.put("hora", t);
					listadoNotif.add(t);

				}
				// Recycling returns the Parcel to the pool; each action gets its own.
				parcel.recycle();
			}
		}

		// It's not usually good style to do this, but then again, neither is the use of "e.printStackTrace".
		// You should probably log the exception.
		catch (Exception e) {
			e.printStackTrace();
		}
		// Fixed keys come first in title, text, hora order, and each is removed after use so the
		// loop below appends only the remaining keys, in HashMap order, each followed by the ":;:"
		// separator.
		String resultJson = "";
		resultJson += mapeado.get("title") + ":;:";
		mapeado.remove("title");
		resultJson += mapeado.get("text") + ":;:";
		mapeado.remove("text");
		resultJson += mapeado.get("hora") + ":;:";
		mapeado.remove("hora");
		Iterator<String> it = mapeado.keySet().iterator();
		while (it.hasNext()) {
			String customkey = it.next().toString();
			String value = mapeado.get(customkey).toString();

			resultJson += value + ":;:";

		}
		return resultJson;
	}

	/**
	 * Builds or re-shows the overlay for currentPackage from bodyTextColor and icono. A new view
	 * is coloured and stacked below existing ones. An existing view is widened and shrunk back
	 * after three seconds.
	 */
	private void showColorNotification() {
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		System.out.println("YA EXISTE?:" + listadoVistas.containsKey(currentPackage));
		if (!listadoVistas.containsKey(currentPackage)) { // La vista no existe

			LayoutInflater inflater = LayoutInflater.from(NotifListener_backup.this);
			RelativeLayout sideLeftNotif = (RelativeLayout) inflater.inflate(R.layout.notification_color, null);

			// Establecemos la notificacion
			RelativeLayout rightSide = (RelativeLayout) sideLeftNotif.findViewById(R.id.side);
			RelativeLayout body = (RelativeLayout) sideLeftNotif.findViewById(R.id.body);
			// The listener keeps its own package name, because currentPackage changes with the
			// next notification.
			body.setOnTouchListener(new TrayTouchListener(currentPackage));
			body.setTag(currentPackage);
			RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			int body_ini;
			int body_final;
			GradientDrawable gd;

			body_ini = bodyTextColor;
			// Same RGB with alpha 0, so the gradient fades out toward the right edge; 0xFF2196F3
			// ends at 0x002196F3.
			body_final = Color.argb(0x00, Color.red(bodyTextColor), Color.green(bodyTextColor), Color.blue(bodyTextColor));

			// Stops of solid, solid, clear keep the colour full up to the middle and fade over the
			// right half.
			gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { body_ini, body_ini, body_final });
			// Radius pairs run top-left, top-right, bottom-right, bottom-left, so only the right
			// corners are rounded, by 50 px.
			gd.setCornerRadii(new float[] { 0, 0, 50, 50, 50, 50, 0, 0 });
			rightSide.setBackground(gd);
			body.setBackground(gd);

			rightSide.setLayoutParams(lay);
			new GlowEffect(false).glow(rightSide, 4 * 1000);
			if (icono != null) {
				ImageView ic = (ImageView) rightSide.findViewById(R.id.appicon);
				RelativeLayout.LayoutParams imageLag = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				imageLag.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imageLag.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				imageLag.setMargins(5, 0, 0, 0);
				BitmapDrawable bitmap = new BitmapDrawable(this.getResources(), icono);
				ic.setBackground(bitmap);
				rightSide.updateViewLayout(ic, imageLag);
			}
			// Screen off with "turnon" set: the view is first added 150 dp wide and full height
			// over the lock screen, and a wake lock switches the screen on.
			if (!isScreenOn(getApplicationContext()) && defaultPrefs.getBoolean("turnon", true)) {
				mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(150, getResources()),
						WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				mRootLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				mWindowManager.addView(sideLeftNotif, mRootLayoutParams);
				System.out.println("INITIAL FULL SIZE Y:" + mRootLayoutParams.y);
				try {
					PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
					// ACQUIRE_CAUSES_WAKEUP makes acquire turn the screen on; the handler below
					// releases the lock after one second.
					wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "edgeColorsNotifs");
					wakeLock.acquire();

				} catch (Exception e) {
					// TODO: handle exception
					e.printStackTrace();
				}
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							wakeLock.release();
						} catch (Exception e) {
							// TODO: handle exception
							e.printStackTrace();
						}
					}
				}, 1000);
				// After five seconds, each overlay still wider than appwidth is shrunk to appwidth
				// by appheight dp and re-added as a system alert window. With three views and
				// appheight 100, y is 2 × 100 dp + 15 dp.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						final int ancho = defaultPrefs.getInt("appwidth", 20);
						final int alto = defaultPrefs.getInt("appheight", 100);

						Set<String> keys = viewXpos.keySet();
						for (String view : keys) {

							final ViewGroup vista = listadoVistas.get(view);
							int widthWindow = vista.getWidth();
							if (widthWindow > Utils.dpToPixels(ancho, getResources())) {
								mRootLayoutParams.width = Utils.dpToPixels(ancho, getResources());
								mRootLayoutParams.height = Utils.dpToPixels(alto, getResources());
								mRootLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
								if (listadoVistas.size() > 1) {
									mRootLayoutParams.y = (Utils.dpToPixels(alto, getResources()) * (listadoVistas.size() - 1)) + Utils.dpToPixels(15, getResources());

								}
								System.out.println("COUNT:" + listadoVistas.size() + "VISTA UPDATED EN HANDLER Y:" + mRootLayoutParams.y);
								viewYpos.put(view, mRootLayoutParams.y);
								// Removing and re-adding, rather than updating, lets the new
								// window type apply, because a window's type cannot change while
								// it is attached.
								mWindowManager.removeView(vista);
								mWindowManager.addView(vista, mRootLayoutParams);

							}
						}
					}
				}, 5000);
			}

			else {
				// Screen on: the view is added at its final size at once. The first sits at y = 0,
				// the second at one row + 15 dp, the third at two rows + 15 dp.
				final int ancho = defaultPrefs.getInt("appwidth", 20);
				final int alto = defaultPrefs.getInt("appheight", 100);

				mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(ancho, getResources()),
						Utils.dpToPixels(alto, getResources()), WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						PixelFormat.TRANSLUCENT);
				mRootLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
				if (listadoVistas.size() > 0) {
					mRootLayoutParams.y = (Utils.dpToPixels(alto, getResources()) * listadoVistas.size()) + Utils.dpToPixels(15, getResources());
				}
				System.out.println("VISTA UPDATED Y:" + mRootLayoutParams.y);
				viewYpos.put(currentPackage, mRootLayoutParams.y);
				mWindowManager.addView(sideLeftNotif, mRootLayoutParams);
			}

			// All four maps receive the package key here; the removal code relies on finding it in
			// each.
			Map<String, Integer> positions = new HashMap<>();
			positions.put("x", 0);
			viewPositions.put(currentPackage, positions);
			listadoVistas.put(currentPackage, sideLeftNotif);
			viewYpos.put(currentPackage, mRootLayoutParams.y);
			viewXpos.put(currentPackage, mRootLayoutParams.x);

		} else { // YA EXISTE LA VAINA
			// Already shown: the view is widened as a pulse, to 40 dp when appwidth is 20 or less,
			// otherwise to 1.5 times the setting (30 gives 45 dp), and to 200 dp when the screen
			// is being woken.
			final ViewGroup vista = listadoVistas.get(currentPackage);
			final int ancho = defaultPrefs.getInt("appwidth", 20);
			if (ancho <= 20) {
				mRootLayoutParams.width = Utils.dpToPixels(40, getResources());
			} else {
				int anchoagregado = (int) (ancho * 1.5);
				mRootLayoutParams.width = Utils.dpToPixels(anchoagregado, getResources());
			}

			if (!isScreenOn(getApplicationContext()) && defaultPrefs.getBoolean("turnon", true)) {
				try {
					PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
					wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "edgeColorsNotifs");
					wakeLock.acquire();

				} catch (Exception e) {
					// TODO: handle exception
					e.printStackTrace();
				}
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							wakeLock.release();
						} catch (Exception e) {
							// TODO: handle exception
							e.printStackTrace();
						}
					}
				}, 1000);

				mRootLayoutParams.width = Utils.dpToPixels(200, getResources());

			}
			if (mRootLayoutParams == null) {
				final int alto = defaultPrefs.getInt("appheight", 100);

				mRootLayoutParams = new WindowManager.LayoutParams(Utils.dpToPixels(ancho, getResources()),
						Utils.dpToPixels(alto, getResources()), WindowManager.LayoutParams.TYPE_TOAST,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
						PixelFormat.TRANSLUCENT);
				mRootLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			}
			// The next code needs to be inside a try/catch block because it may crash sometimes.
			try {
				// y comes from this package's own slot, not from whichever view last used the
				// shared params.
				mRootLayoutParams.y = viewYpos.get(currentPackage);
				mRootLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				mWindowManager.removeView(vista);
				mWindowManager.addView(vista, mRootLayoutParams);
				// After three seconds, each overlay still wider than appwidth is shrunk back in
				// place on its own row.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						final int alto = defaultPrefs.getInt("appheight", 100);
						Set<String> keys = viewXpos.keySet();
						try {
							for (String view : keys) {

								final ViewGroup vista = listadoVistas.get(view);
								int widthWindow = vista.getWidth();
								if (widthWindow > Utils.dpToPixels(ancho, getResources())) {
									mRootLayoutParams.width = Utils.dpToPixels(ancho, getResources());
									mRootLayoutParams.height = Utils.dpToPixels(alto, getResources());
									mRootLayoutParams.y = viewYpos.get(view);

									mWindowManager.updateViewLayout(vista, mRootLayoutParams);
								}
							}
						} catch (Exception e) {
							// TODO: handle exception
							e.printStackTrace();
						}
					}
				}, 3000);
			} catch (Exception e) {
				// TODO: handle exception
				e.printStackTrace();
			}
		}
	}

	private void dragTray(int action, int x, int y, String paket) { // Funcion que mueve todas las vistas, controla el evento del touch.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Cuando el usuario empieza a tocar el objeto.
				if (mTrayTimerTask != null) {
					mTrayTimerTask.cancel();
					mTrayAnimationTimer.cancel();
				}
				try {
					// startx anchors the swipe test on release, x is the base for per-move steps,
					// and the shared params take this view's saved x.
					viewPositions.get(paket).put("startx", x);
					viewPositions.get(paket).put("x", x);
					mRootLayoutParams.x = viewXpos.get(paket);

				} catch (Exception e) {
					e.printStackTrace();
					// TODO: handle exception
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Cuando el usuario deja de tocar el objeto
				try {

					// A swipe of 50 px or more to the left closes an open tray, and 50 px or more
					// to the right opens a closed one; shorter swipes animate back to the current
					// state. Down at 300 and up at 240 gives -60, so an open tray closes.
					if (mIsTrayOpen && x - viewPositions.get(paket).get("startx") <= -50
							|| !mIsTrayOpen && x - viewPositions.get(paket).get("startx") >= 50) {
						mIsTrayOpen = !mIsTrayOpen;
					}
				} catch (Exception e) {
					// TODO: handle exception
					e.printStackTrace();
				}
				// Play the animation
				mTrayTimerTask = new TrayAnimationTimerTask(paket);
				// The animation starts at once and steps every ANIMATION_FRAME_RATE ms; only the
				// latest timer and task are kept in the fields.
				mTrayAnimationTimer = new Timer();
				mTrayAnimationTimer.schedule(mTrayTimerTask, 0, ANIMATION_FRAME_RATE);
				break;
			case MotionEvent.ACTION_MOVE:
				// Cuando el usuario sigue tocando el objeto.
				try {
					// dx is the raw-x change since the previous event: 400 then 410 moves the
					// window 10 px right.
					float dx = x - viewPositions.get(paket).get("x");
					mRootLayoutParams.x += dx;
					// mRootLayoutParams is shared by all overlays, so ACTION_DOWN took x from this
					// package's slot, y is restored from it before each update and the new x is
					// kept in it. Otherwise the view would jump to another view's place.
					mRootLayoutParams.y = viewYpos.get(paket);
					viewXpos.put(paket, mRootLayoutParams.x);
					viewPositions.get(paket).put("x", x);
					mWindowManager.updateViewLayout(listadoVistas.get(paket), mRootLayoutParams);
					DisplayMetrics dm = getResources().getDisplayMetrics();
					// Dragged past the middle of the screen: dismiss the view.
					if (x > dm.widthPixels / 2) {
						listadoVistas.get(paket).setOnTouchListener(null);
						removeWindow(paket);

					}

				} catch (Exception e) {
					// TODO: handle exception
					e.printStackTrace();
				}
				break;
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		System.out.println("NOTIFICATION REMOVED!!::" + sbn.getPackageName());
		WindowManager mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		String pkg = sbn.getPackageName();
		if (listadoVistas.containsKey(pkg)) {
			try {
				mWindowManager.removeView(listadoVistas.get(pkg));
				listadoVistas.remove(pkg);
				viewPositions.remove(pkg);
				// The removed view's row is read before its entry goes and is used to decide which
				// views shift.
				int ypos = viewYpos.get(pkg);
				viewYpos.remove(pkg);
				viewXpos.remove(pkg);
				int alto = defaultPrefs.getInt("appheight", 100);
				// Walks the packages still left in viewPositions after the removal above.
				Set<String> keys = viewPositions.keySet();
				for (String view : keys) {
					ViewGroup vista = listadoVistas.get(view);
					if (viewYpos.get(view) > ypos) {
						mRootLayoutParams.y = viewYpos.get(view) - Utils.dpToPixels(alto, getResources());
						mRootLayoutParams.x = viewXpos.get(view);
						viewYpos.put(view, mRootLayoutParams.y);
						mWindowManager.updateViewLayout(vista, mRootLayoutParams);
					}
				}
			} catch (Exception e) {
				// TODO: handle exception
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Forwards each down, move, up and cancel event to dragTray with raw screen coordinates and
	 * its own package, consuming them; other actions are not consumed.
	 */
	private class TrayTouchListener implements View.OnTouchListener {
		private String paket;

		public TrayTouchListener(String currentPackage) {
			this.paket = currentPackage;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final int action = event.getActionMasked();
			boolean retVal = false;
			switch (action) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					dragTray(action, (int) event.getRawX(), (int) event.getRawY(), paket);
					view.performClick();
					retVal = true;
			}

			return retVal;
		}
	}

	/**
	 * Eases the package's overlay toward mDestX, keeping two thirds of the remaining distance each
	 * frame: from 0 to -20, x goes -7, -12, -15, -17, -18, -19 and then stops.
	 */
	private class TrayAnimationTimerTask extends TimerTask {

		private ViewGroup vista;
		private String paket;
		int mDestX;

		public TrayAnimationTimerTask(String paket) {
			this.paket = paket;
			vista = listadoVistas.get(paket);
			if (!mIsTrayOpen) {
				try {
					// La vista está cerrada: solo queda visible una franja de 30dp.
					mDestX = -vista.getWidth() + Utils.dpToPixels(30, getResources());

				} catch (Exception e) {
					e.printStackTrace();
					// TODO: handle exception
				}
			} else {
				// La vista está abierta: solo se oculta una fracción.
				try {
					// A 240 px wide view gives -20.
					mDestX = -vista.getWidth() / TRAY_HIDDEN_FRACTION;

				} catch (Exception e) {
					e.printStackTrace();
					// TODO: handle exception
				}
			}
		}

		@Override
		public void run() {
			// The timer thread only schedules; the window update itself runs on
			// mAnimationHandler's thread.
			mAnimationHandler.post(new Runnable() {
				@Override
				public void run() {
					mRootLayoutParams.x = (2 * (mRootLayoutParams.x - mDestX)) / 3 + mDestX;
					try {
						// The shared params take this view's own row, and its slot keeps the new x.
						mRootLayoutParams.y = viewYpos.get(paket);
						viewXpos.put(paket, mRootLayoutParams.x);
						mWindowManager.updateViewLayout(vista, mRootLayoutParams);
					} catch (Exception e) {
						e.printStackTrace();
						// TODO: handle exception
					}

					// Within 2 px counts as arrived; the task and its Timer are cancelled, which
					// lets the timer thread end.
					if (Math.abs(mRootLayoutParams.x - mDestX) < 2) {
						TrayAnimationTimerTask.this.cancel();
						mTrayAnimationTimer.cancel();

					}
				}
			});
		}

	}

	/**
	 * Same removal and restack as onNotificationRemoved, reached when a drag passes mid-screen;
	 * does nothing if the package has no overlay.
	 */
	private void removeWindow(String paket) {
		WindowManager mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		boolean existe = listadoVistas.containsKey(paket);
		try {
			if (existe) {
				mWindowManager.removeView(listadoVistas.get(paket));
				listadoVistas.remove(paket);
				viewPositions.remove(paket);
				int ypos = viewYpos.get(paket);
				viewYpos.remove(paket);
				viewXpos.remove(paket);
				int alto = defaultPrefs.getInt("appheight", 100);
				Set<String> keys = viewPositions.keySet();
				for (String view : keys) {
					ViewGroup vista = listadoVistas.get(view);
					if (viewYpos.get(view) > ypos) {
						mRootLayoutParams.y = viewYpos.get(view) - Utils.dpToPixels(alto, getResources());
						mRootLayoutParams.x = viewXpos.get(view);
						viewYpos.put(view, mRootLayoutParams.y);
						mWindowManager.updateViewLayout(vista, mRootLayoutParams);
					}
				}
				System.gc();

			}
		} catch (Exception e) {
			// TODO: handle exception
			e.printStackTrace();
		}

	}

	/**
	 * Picks the overlay colour from the icon on a Palette background task, then shows the overlay.
	 * Swatches are tried vibrant, light vibrant, dark vibrant, muted, light muted, dark muted; any
	 * exception falls back to the "color" preference, red by default.
	 */
	private void changeToolbarBackground(Bitmap favicon) {
		// Captured now, because another notification can replace currentPackage before Palette
		// finishes.
		final String paket = currentPackage;

		Palette.generateAsync(favicon, new Palette.PaletteAsyncListener() {
			@Override
			public void onGenerated(Palette palette) {

				try {
					Palette.Swatch vibrant = palette.getVibrantSwatch();

					if (vibrant == null) {
						vibrant = palette.getLightVibrantSwatch();
					}
					if (vibrant == null) {
						vibrant = palette.getDarkVibrantSwatch();
					}
					if (vibrant == null) {
						vibrant = palette.getMutedSwatch();
					}
					if (vibrant == null) {
						vibrant = palette.getLightMutedSwatch();
					}

					if (vibrant == null) {
						vibrant = palette.getDarkMutedSwatch();
					}

					if (vibrant == null) {
						// Scaling to a single pixel with filtering blends the whole icon into one
						// colour; Color.rgb sets alpha to 255, so the overlay starts fully opaque.
						Bitmap finalI = Bitmap.createScaledBitmap(favicon, 1, 1, true);
						int pixel = finalI.getPixel(0, 0);
						int redValue = Color.red(pixel);
						int blueValue = Color.blue(pixel);
						int greenValue = Color.green(pixel);
						bodyTextColor = Color.rgb(redValue, greenValue, blueValue);
					} else {
						bodyTextColor = vibrant.getRgb();
					}

				} catch (Exception e) {
					bodyTextColor = Color.parseColor(defaultPrefs.getString("color", "#ff0000"));

				}
				// This runs in the Palette callback, so bodyTextColor is already set when the
				// overlay reads it; package and icon are put back to the ones this colour is for.
				currentPackage = paket;
				icono = favicon;
				showColorNotification();

			}
		});
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	public boolean isScreenOn(Context context) {
		if (Build.VERSION.SDK_INT >= 20) { // KITKAT_WATCH
			DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			boolean screenOn = false;
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		} else {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return pm.isScreenOn();
		}
	}

}
