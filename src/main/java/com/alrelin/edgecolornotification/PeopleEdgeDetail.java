/*
 * Shows a dimmed overlay card for one contact slot, picked by the "pos" extra, with that slot's
 * missed-call and missed-SMS counts and times read from default shared preferences under keys
 * suffixed with pos. onCreate fills the views, places the card after the first layout, and wires
 * the touch handlers. Drags on the card, circle or touch area go through dragTray, which slides
 * the card and then either snaps it back or runs exitAnimation. Taps and swipes on the view
 * switcher open messaging or the call log, or flip between the call and SMS pages. Acting on the
 * contact clears the slot's keys and starts EdgeContactAlertStarter with hideOne and target
 * extras, and pausing finishes the activity.
 */
package com.alrelin.edgecolornotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class PeopleEdgeDetail extends Activity {

	private View.OnTouchListener touchlistener;
	private ViewSwitcher mViewSwitcher;
	private JSONObject jcontact1;
	private CircularImageView cicon;
	private LinearLayout linearLayout1;
	private ImageView imageView1;
	private TextView name, datetime;
	private ImageButton sms1, call1;
	/**
	 * Raw X where the current gesture went down. Both dragTray and the switcher listener write it,
	 * so whichever ACTION_DOWN arrives last sets the origin for both.
	 */
	private int startX;
	private float x2;
	private int pos, posY;
	private String smsfecha, callfecha;
	private String[] smsFecha, callFecha;
	/**
	 * baseWidth, baseX and circlebaseX are captured once, after the first layout. Until then they
	 * are 0, so the release threshold in dragTray is 0 as well.
	 */
	private int baseWidth;
	private FrameLayout touchable;
	private SharedPreferences defaultPrefs;
	private RelativeLayout relayout;
	private float baseX = 0;
	private float circlebaseX;
	private boolean animated;
	/**
	 * Set by exitAnimation so the exit runs only once; cleared in onResume.
	 */
	private boolean inExit=false;
	@Override
	protected void onPause() {
		boolean showOverAll = defaultPrefs.getBoolean("showOverAll", false);
		// Finishes with no transition, so the overlay does not stay behind once another screen
		// takes over.
		overridePendingTransition(0, 0);
		finish();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Lets exitAnimation run again.
		inExit=false;
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Dim flags are set before super.onCreate. The no-title feature is requested before
		// setContentView, because window features must be requested before any content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setDimAmount(0.5f);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_people_edge_detail);
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		name = (TextView) findViewById(R.id.name);
		sms1 = (ImageButton) findViewById(R.id.sms1);
		call1 = (ImageButton) findViewById(R.id.call1);
		datetime = (TextView) findViewById(R.id.dateTime);
		// pos selects the contact slot and suffixes every key below; for example, pos 2 reads
		// missedSMS2 and jcontact2. posY is the screen Y used to place the card.
		pos = getIntent().getIntExtra("pos", 0);
		posY = getIntent().getIntExtra("posY", 0);
		String jcontact = "jcontact" + pos;

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Each count defaults to 0 when the slot has no entry.
		int missedsms = defaultPrefs.getInt("missedSMS" + pos, 0);

		int missedcall = defaultPrefs.getInt("missedCall" + pos, 0);

		smsfecha = defaultPrefs.getString("missedSMSdate" + pos, "");
		callfecha = defaultPrefs.getString("missedCalldate" + pos, "");
		Date dateNow = new Date();
		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(this);
		Date date;
		// Stored times join a date part and a time part with "T". The date part is parsed with the
		// device's locale date format. If it is today, only the time part is shown; otherwise the
		// "T" becomes a line break so date and time sit on two lines. If parsing fails, the raw
		// string is kept.
		if (!callfecha.equals("")) {
			callFecha = callfecha.split("T");
			try {

				date = dateFormat.parse(callFecha[0]);

				if (PeopleEdgeDetail.isSameDay(dateNow, date)) {
					callfecha = callFecha[1];
				} else {
					callfecha = callfecha.replace("T", "\n");
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		// Same treatment for the SMS time.
		if (!smsfecha.equals("")) {
			smsFecha = smsfecha.split("T");
			try {

				date = dateFormat.parse(smsFecha[0]);

				if (PeopleEdgeDetail.isSameDay(dateNow, date)) {
					smsfecha = smsFecha[1];
				} else {
					smsfecha = smsfecha.replace("T", "\n");
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		if (missedcall == 0 && missedsms == 0) {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.there_are_no_missing_calls_nor_messages_the_notification_should_not_be_shown_please_contact_dev_),
					Toast.LENGTH_SHORT).show();
		}
		// With no SMS, child 1 of the switcher is removed; with no calls, child 0. Removing index
		// 1 first keeps index 0 valid when both counts are 0, which leaves the switcher empty.
		// When both are present, the call time is written last, so it is the one shown first.
		if (missedsms == 0) {

			try {
				mViewSwitcher.removeViewAt(1);
				findViewById(R.id.missedcallNext).setVisibility(View.GONE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			datetime.setText(smsfecha);
			((TextView) findViewById(R.id.smsPerdidotxt))
					.setText(missedsms + " " + getString(R.string._new_messages_));
		}
		if (missedcall == 0) {
			try {
				mViewSwitcher.removeViewAt(0);
				findViewById(R.id.missedsmsNext).setVisibility(View.GONE);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			datetime.setText(callfecha);
			((TextView) findViewById(R.id.llamadaPerdidatxt)).setText(missedcall
					+ " " + getString(R.string._missed_call));
		}

		// A missing or unparsable contact entry leaves jcontact1 null. Later reads of "telefono"
		// then throw and land in their catch blocks.
		try {

			jcontact1 = new JSONObject(defaultPrefs.getString(jcontact, ""));

		} catch (Exception e) {
			jcontact1 = null;
		}

		cicon = (CircularImageView) findViewById(R.id.circularppl);

		if (jcontact1 != null) {
			parseImage(jcontact1, cicon);
		}
		relayout = (RelativeLayout) findViewById(R.id.contactBackground);
		// Slots 1 to 5 each get their own background and circle border color; any other pos keeps
		// the layout's defaults.
		if (pos == 1) {
			relayout.setBackgroundResource(R.drawable.newback1);
			cicon.setBorderColor(getResources().getColor(R.color.contacto1));
		} else if (pos == 2) {
			relayout.setBackgroundResource(R.drawable.newback2);
			cicon.setBorderColor(getResources().getColor(R.color.contacto2));
		} else if (pos == 3) {
			relayout.setBackgroundResource(R.drawable.newback3);
			cicon.setBorderColor(getResources().getColor(R.color.contacto3));
		} else if (pos == 4) {
			relayout.setBackgroundResource(R.drawable.newback4);
			cicon.setBorderColor(getResources().getColor(R.color.contacto4));
		} else if (pos == 5) {
			relayout.setBackgroundResource(R.drawable.newback5);
			cicon.setBorderColor(getResources().getColor(R.color.contacto5));
		}

		touchable = (FrameLayout) findViewById(R.id.touchableArea);
		// The touch area, the card and the circle all forward down, move and up/cancel events to
		// dragTray. Raw screen coordinates are used, so the card moving under the finger does not
		// shift the reference frame. Returning true on ACTION_DOWN keeps the rest of the gesture
		// coming to the same view.
		touchable.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				final int action = event.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}
				case MotionEvent.ACTION_MOVE: {

					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {

					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}

				}
				return handled;
			}
		});
		// Same forwarding as the touch area, for the card itself.
		relayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				final int action = event.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}
				case MotionEvent.ACTION_MOVE: {

					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {

					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}

				}
				return handled;
			}
		});
		// Same forwarding again, for the contact circle.
		cicon.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				final int action = event.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}
				case MotionEvent.ACTION_MOVE: {

					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {

					dragTray(action, (int) event.getRawX(),
							(int) event.getRawY());
					v.performClick();
					handled = true;
					break;
				}

				}
				return handled;
			}
		});
		// The card slides in from the left over 650 ms. As it starts, the inner views share a
		// second animation delayed by 300 ms, so they slide and fade in after the card is under
		// way. fillAfter keeps each view at its end state.
		Animation flipin = AnimationUtils.loadAnimation(this,
				R.anim.pull_in_from_left);
		flipin.setFillAfter(true);
		flipin.setDuration(650);
		relayout.startAnimation(flipin);
		flipin.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Animation flipin = AnimationUtils.loadAnimation(
						PeopleEdgeDetail.this,R.anim.pull_in_from_right_with_fade_in);
				flipin.setDuration(500);
				flipin.setFillAfter(true);
				flipin.setStartOffset(300);
				mViewSwitcher.startAnimation(flipin);
				linearLayout1.startAnimation(flipin);
				imageView1.startAnimation(flipin);
				name.startAnimation(flipin);
				sms1.startAnimation(flipin);
				call1.startAnimation(flipin);
				cicon.startAnimation(flipin);
				datetime.startAnimation(flipin);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		ViewTreeObserver vto = relayout.getViewTreeObserver();
		// Runs once the first layout gives a non-zero width. The listener removes itself so later
		// layouts do not move the card again.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				relayout.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);

				final int width = relayout.getMeasuredWidth();
				if (width > 0) {

					// Posting with zero delay defers placement until after the current layout
					// pass, when heights are known. It then records the resting X of the circle
					// and card and the width that dragTray uses.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							circlebaseX = cicon.getX();
							// Center the card vertically on the touched position
							if (posY > relayout.getHeight() / 2) {
								// Both branches give posY minus 42dp minus half the card height.
								// Example: with 42dp at 100 px, posY 600 and height 400 put the
								// card top at 300.
								relayout.setY(posY
										- Utils.dpToPixels(42, getResources())
										- relayout.getHeight() / 2);
							} else {
								relayout.setY(-((relayout.getHeight() / 2 - (posY - Utils
										.dpToPixels(42, getResources())))));
							}
							// The circle is centered vertically on the card.
							cicon.setY(relayout.getY() + relayout.getHeight()
									/ 2 - cicon.getHeight() / 2);
							baseWidth = width;

							baseX = relayout.getX();
						}
					}, 0);

				}

			}

		});

		// Handles taps and horizontal swipes on the switcher. A release within 10 px of the down
		// point counts as a tap. A move beyond 50 px flips the page, at most once per gesture,
		// because switched stays true until the finger lifts.
		touchlistener = new View.OnTouchListener() {
			private boolean switched;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				float movedX;
				final int action = event.getActionMasked();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					try {
						startX = (int) event.getRawX();

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// On a tap, the current page's tag decides the action. SMS first tries a
					// conversation with the contact's number; if that throws, it opens the
					// messaging app's main screen, and a second failure is ignored. Afterwards the
					// slot's SMS keys or call keys are removed.
					if (Math.abs(startX - event.getRawX()) <= 10F) {
						if (mViewSwitcher.getCurrentView().getTag()
								.equals("smslog")) {

							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.putExtra("address",
										jcontact1.getString("telefono"));
								i.setType("vnd.android-dir/mms-sms");

								startActivity(i);
							} catch (Exception e) {

								try {
									Intent intent = new Intent(
											Intent.ACTION_MAIN);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.setType("vnd.android-dir/mms-sms");
									startActivity(intent);
								} catch (Exception ee) {

								}

							}

							defaultPrefs.edit().remove("missedSMS" + pos)
									.commit();
							defaultPrefs.edit().remove("missedSMSdate" + pos).commit();
							defaultPrefs.edit().remove("missedsmstext" + pos).commit();
						} else if (mViewSwitcher.getCurrentView().getTag()
								.equals("calllog")) {

							Intent showCallLog = new Intent();
							showCallLog.setAction(Intent.ACTION_VIEW);
							showCallLog
									.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
							startActivity(showCallLog);
							defaultPrefs.edit().remove("missedCall" + pos)
									.commit();
							defaultPrefs.edit().remove("missedCalldate" + pos).commit();
						}
						// Once both counts for the slot read 0, the starter service is asked to
						// hide this slot.
						if (defaultPrefs.getInt("missedCall" + pos, 0) == 0
								&& defaultPrefs.getInt("missedSMS" + pos, 0) == 0) {
							PeopleEdgeDetail.this
									.startService(new Intent()
											.setClass(
													getApplicationContext(),
													EdgeContactAlertStarter.class)
											.putExtra("hideOne", true)
											.putExtra("target", pos));
						}
					}
					switched = false;
					break;
				case MotionEvent.ACTION_MOVE:

					movedX = event.getRawX();

					x2 = (int) movedX;
					float deltaX = x2 - startX;

					// A swipe right of more than 50 px shows the previous page and a swipe left
					// shows the next; either needs two pages. The time label then follows the new
					// page's tag. Example: down at 100 and a move to 170 give a deltaX of 70,
					// which shows the previous page.
					if (deltaX > 50 && !switched
							&& mViewSwitcher.getChildCount() > 1) {

						switched = true;
						mViewSwitcher.setInAnimation(PeopleEdgeDetail.this,
								R.anim.right_in);
						mViewSwitcher.setOutAnimation(PeopleEdgeDetail.this,
								R.anim.right_out);

						mViewSwitcher.showPrevious();
						if (mViewSwitcher.getCurrentView().getTag()
								.equals("calllog")) {

							datetime.setText(callfecha);
						} else {
							datetime.setText(smsfecha);
						}

					} else if (deltaX < -50 && !switched
							&& mViewSwitcher.getChildCount() > 1) {

						switched = true;
						mViewSwitcher.setInAnimation(PeopleEdgeDetail.this,
								R.anim.left_in);
						mViewSwitcher.setOutAnimation(PeopleEdgeDetail.this,
								R.anim.left_out);
						mViewSwitcher.showNext();
						if (mViewSwitcher.getCurrentView().getTag()
								.equals("calllog")) {

							datetime.setText(callfecha);
						} else {
							datetime.setText(smsfecha);
						}

					}

					break;

				// Other actions return false; the cases above return true.
				default:
					return handled;
				}

				return true;
			}

		};

		mViewSwitcher.setOnTouchListener(touchlistener);

		// The SMS-text icon, when it is still in the switcher, shows the stored message text in a
		// dialog. If no text is stored, it shows "No text found".
		ImageView viewsms;
		try {
			viewsms = (ImageView) mViewSwitcher.findViewById(R.id.viewsms);
		} catch (Exception e) {
			viewsms = null;
			e.printStackTrace();
		}

		if (viewsms != null) {
			try {
				viewsms.setOnClickListener(new ImageView.OnClickListener() {

					@Override
					public void onClick(View v) {
						PeopleEdgeDetail.showRateDialog(PeopleEdgeDetail.this, "SMS Text", defaultPrefs.getString("missedsmstext" + pos, "No text found"));
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Opens the dialer with the contact's number, then clears all five keys for the slot, asks the
	 * starter service to hide it, and finishes without the exit animation. The keys are cleared
	 * even when the dialer could not start.
	 */
	public void doCall(View v) {
		try {
			String phone = jcontact1.getString("telefono");
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",
					phone, null));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		defaultPrefs.edit().remove("missedCall" + pos).commit();
		defaultPrefs.edit().remove("missedSMS" + pos).commit();
		defaultPrefs.edit().remove("missedCalldate" + pos).commit();
		defaultPrefs.edit().remove("missedSMSdate" + pos).commit();
		defaultPrefs.edit().remove("missedsmstext" + pos).commit();
		PeopleEdgeDetail.this.startService(new Intent().setClass(
				getApplicationContext(), EdgeContactAlertStarter.class)
				.putExtra("hideOne", true).putExtra("target", pos));

		finish();

	}

	/**
	 * Same as doCall, but opens an sms: URI for the number.
	 */
	public void doSMS(View v) {
		try {
			String phone = jcontact1.getString("telefono");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms",
					phone, null));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		defaultPrefs.edit().remove("missedCall" + pos).commit();
		defaultPrefs.edit().remove("missedSMS" + pos).commit();
		defaultPrefs.edit().remove("missedCalldate" + pos).commit();
		defaultPrefs.edit().remove("missedSMSdate" + pos).commit();
		defaultPrefs.edit().remove("missedsmstext" + pos).commit();
		PeopleEdgeDetail.this.startService(new Intent().setClass(
				getApplicationContext(), EdgeContactAlertStarter.class)
				.putExtra("hideOne", true).putExtra("target", pos));
		finish();
	}

	/* parsecontact image */
	private void parseImage(JSONObject jobject, CircularImageView vista) {
		// Photo lookup falls back in order: the photo directory of the contact id, then the lookup
		// key through getContactImage, then the first letter of "nombre" as text in the circle,
		// then a generic person icon if the name is missing too. Each failed step is swallowed so
		// the next one can run.
		Bitmap image = null;
		try {
			Uri uri = getPhotoUri(jobject.getLong("id"));
			image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
		} catch (Exception ee) {

		}

		if (image == null) {
			try {
				image = PeopleEdgeDetail
						.getContactImage(getApplicationContext(),
								jobject.getString("lookup"));
			} catch (Exception ex) {

			}
		}

		if (image != null) {
			vista.setImageBitmap(image);
			vista.setTextNotImage("");
		} else {
			try {
				vista.setTextNotImage(jobject.getString("nombre").charAt(0)
						+ "");
			} catch (Exception e) {
				vista.setImageResource(R.drawable.ic_person_white_120dp);
			}
		}
		try {
			String text = jobject.getString("nombre");
			// Names longer than 30 characters are cut to their first 29; a 35-character name shows
			// 29.
			if (text.length() > 30) {
				text = text.substring(0, 29);
			}
			((TextView) findViewById(R.id.name)).setText(text);
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Appends the lookup key to the contacts lookup URI.
	 */
	public static Uri getContactLookupUri(String contactLookupKey) {
		return Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
	}

	/**
	 * Resolves the lookup key to a contact row id, then decodes that contact's photo stream.
	 * Returns null when the query finds no row, when anything throws, or when the contact has no
	 * photo. The stream is closed after decoding.
	 */
	public static Bitmap getContactImage(Context context,
			String contactLookupKey) {
		long contactId = 0;
		try {
			Uri contactLookupUri = PeopleEdgeDetail
					.getContactLookupUri(contactLookupKey);

			Cursor c = context.getContentResolver().query(contactLookupUri,
					new String[] { ContactsContract.Contacts._ID }, null, null,
					null);
			try {
				if (c == null || !c.moveToFirst()) {
					return null;
				}
				contactId = c.getLong(0);
			} finally {
				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);

		InputStream input = ContactsContract.Contacts
				.openContactPhotoInputStream(
						context.getContentResolver(), contactUri);

		if (input != null) {
			Bitmap photo = BitmapFactory.decodeStream(input);
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return photo;
		}
		return null;
	}

	/**
	 * Builds the photo sub-directory URI under the contact row with this id; parseImage reads a
	 * bitmap from it.
	 */
	public Uri getPhotoUri(long id) {
		Uri person = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, id);
		return Uri.withAppendedPath(person,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Clears the slot the same way doCall and doSMS do, but leaves through exitAnimation instead
	 * of finishing at once.
	 */
	public void dismiss(View v) {
		defaultPrefs.edit().remove("missedCall" + pos).commit();
		defaultPrefs.edit().remove("missedSMS" + pos).commit();
		defaultPrefs.edit().remove("missedCalldate" + pos).commit();
		defaultPrefs.edit().remove("missedSMSdate" + pos).commit();
		defaultPrefs.edit().remove("missedsmstext" + pos).commit();
		PeopleEdgeDetail.this.startService(new Intent().setClass(
				getApplicationContext(), EdgeContactAlertStarter.class)
				.putExtra("hideOne", true).putExtra("target", pos));

		exitAnimation();
	}

	/**
	 * Moves the card with the finger. Offsets are measured from the raw X of the last ACTION_DOWN.
	 */
	private void dragTray(int action, int x1, int y1) {

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			try {
				startX = x1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			try {
				int x = x1;
				float deltaX = (float) x - (float) startX;
				float acirclevalue = 0f;
				// The circle stays at its resting X until deltaX + 20 reaches circlebaseX. After
				// that it moves to (circlebaseX + deltaX) × 1.2. Example: circlebaseX 40 and
				// deltaX 100 give 168.
				if (deltaX + 20f < circlebaseX) {

				} else {
					acirclevalue = deltaX;
				}

				float circlevalue = acirclevalue == 0f ? circlebaseX : (float) ((circlebaseX + acirclevalue) * 1.2);

				cicon.setX(circlevalue);
				float value = 0;
				// Leftward drags (deltaX < 0) leave the card in place. Otherwise the card follows
				// the finger and the content fades as 100 / deltaX, clamped to 0..1. Example:
				// deltaX 200 gives 0.5, deltaX 50 gives 2, clamped to 1, and deltaX 0 gives
				// infinity, also 1.
				if (baseX + deltaX < baseX) {
				} else {
					relayout.setX(baseX + deltaX);
					value = 100F / deltaX;
					System.out.println("alpha -->>>" + value);
					if (value > 1.0f) {
						value = 1F;
					} else if (value < 0) {
						value = 0F;
					}
					{
						mViewSwitcher.setAlpha(value);
						linearLayout1.setAlpha(value);
						imageView1.setAlpha(value);
						name.setAlpha(value);
						sms1.setAlpha(value);
						call1.setAlpha(value);
						cicon.setAlpha(value);
						datetime.setAlpha(value);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			ResizeAnimation resize = new ResizeAnimation(relayout, 1);
			resize.setDuration(500);
			// On release, the card snaps back if its X is under a third of baseWidth; width 900
			// gives a 300 px threshold. Card and circle animate from their current X to their
			// resting X, and every faded view returns to full opacity. Any release further right
			// exits.
			if (relayout.getX() < (baseWidth / 3)) {
				relayout.setVisibility(View.VISIBLE);
				resize.setParams(relayout.getX(), baseX);
				relayout.startAnimation(resize);

				ResizeAnimation acircle = new ResizeAnimation(cicon, 1);
				acircle.setDuration(500);

				cicon.setVisibility(View.VISIBLE);
				acircle.setParams(cicon.getX(), circlebaseX);
				cicon.startAnimation(acircle);

				mViewSwitcher.setAlpha(1F);
				linearLayout1.setAlpha(1F);
				imageView1.setAlpha(1F);
				name.setAlpha(1F);
				sms1.setAlpha(1F);
				call1.setAlpha(1F);
				cicon.setAlpha(1F);
				datetime.setAlpha(1F);

			} else {
				System.out.println("EXIT");
				exitAnimation();
			}

			break;
		}

		return;

	}
	/**
	 * Runs at most once until onResume clears inExit. Removing the three drag listeners stops a
	 * late drag from snapping the card back mid-exit. Card and circle slide out over 400 ms, and
	 * the activity finishes when that time has passed.
	 */
	private void exitAnimation(){
		if(!inExit){
		inExit=true;
		touchable.setOnTouchListener(null);
		relayout.setOnTouchListener(null);
		cicon.setOnTouchListener(null);
		
		
		Animation flipin2 = AnimationUtils.loadAnimation(this,
				R.anim.pull_out_to_right_with_fade_out);
		flipin2.setFillAfter(true);
		flipin2.setDuration(400);
		relayout.startAnimation(flipin2);
		cicon.startAnimation(flipin2);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();

			}
		}, 400);}
	}
	@Override
	public void onBackPressed() {
		// Back plays the exit animation instead of finishing at once.
		exitAnimation();
		
	}
	/**
	 * Compares era, year and day of year in the default calendar and time zone, so two times on
	 * the same local date match whatever the hour. Null arguments throw IllegalArgumentException.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}

	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
				&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
					.get(Calendar.DAY_OF_YEAR) == cal2
					.get(Calendar.DAY_OF_YEAR));
	}
	/**
	 * Builds a dialog with the given title and message. The OK button has no action of its own, so
	 * pressing it only dismisses the dialog.
	 */
	public static void showRateDialog(Context context, String title, String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

		builder.setTitle(title);

		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {						


			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}
}
