/*
 * Shows one entry at a time from a bundled text asset split into lines, paged by swipes or by a
 * typed page number. Each resume reloads the asset and runs sync to copy the user's cloud row into
 * preferences when that row is newer than lastSync. It then reads the page, run count and scroll
 * offset from those preferences and shows the page through RefreshPage. A static editor over the
 * default shared preferences is written from UI code, background threads and the upload executor.
 * On pause the lines are dropped and an upload job copies the preferences back to the user's Parse
 * row.
 */
package info.meltanix.rubailer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.core.essentials.StringEssentials;
import info.meltanix.core.essentials.SystemEssentialsAndroid;
import info.meltanix.core.essentials.UIEssentialsAndroid;
import info.meltanix.core.ui.ActivitySwipeDetector;
import info.meltanix.core.ui.Boast;
import info.meltanix.core.ui.ShareText;
import info.meltanix.parse.ParseUtils;

/**
 * Swipe callbacks arrive through ActivitySwipeDetector; the busy flag blocks navigation while a
 * RefreshPage task is running.
 */
public class MainActivity extends Activity implements ActivitySwipeDetector.SwipeInterface {
	/**
	 * One intent is reused for every share; each long press overwrites its subject and text
	 * extras.
	 */
	private static Intent shareIntent;
	private ScrollView scroll;
	private ShareText text;
	private EditText line;
	private String[] lines;
	protected static SharedPreferences pref;
	protected static SharedPreferences.Editor editor;
	private Handler handler;
	/**
	 * Pages are 1-based and currentPage selects lines[currentPage - 1]; lastPage is the page a
	 * typed number that is too large jumps back to.
	 */
	private int lastPage = 1;
	private int currentPage = 1;
	private String content;
	/**
	 * Incremented on every resume; more than 3 allows the interstitial, and exactly 11 triggers
	 * the rating prompt.
	 */
	private int runCount;
	private boolean busy = false;
	private ProgressDialog mDialog;
	/**
	 * Volatile because doInBackground reads it on a worker thread while the UI thread sets it.
	 */
	private volatile boolean activityStopped = false;
	/**
	 * The user's cloud row, assigned by sync on the UI thread and by upload jobs on the executor.
	 */
	private ParseObject parseObject;
	private static Context context;
	private PublisherAdView adview;
	private InterstitialAd interstitial = null;
	// Uploads, off the UI thread and one at a time: a later one finds the row an earlier one made.
	private static final ExecutorService uploads = Executors.newSingleThreadExecutor();

	@Override
	public void onDestroy() {
		destroyAd();

		// The interstitial shows at most once per DAY_IN_MILLIS. InterstitialLastRun defaults to
		// 0, so the first destroy that passes the other checks shows it. The time is committed
		// before show.
		if (runCount > 3 && interstitial != null && interstitial.isLoaded() && System.currentTimeMillis() - pref.getLong("InterstitialLastRun", 0) >= DateUtils.DAY_IN_MILLIS) {
			MainActivity.editor.putLong("InterstitialLastRun", System.currentTimeMillis());
			MainActivity.editor.commit();

			interstitial.show();
		}

		super.onDestroy();
	}

	/**
	 * Detaches the banner from its parent, if it has one, before destroying it.
	 */
	private void destroyAd() {
		if (adview != null) {
			ViewGroup parent = (ViewGroup) adview.getParent();

			if (parent != null)
				parent.removeView(adview);

			adview.destroy();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, or the platform throws.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

			// -1000 marks a failed reflective lookup of the platform's internal title container
			// id; in that case the padding stays as it is.
			int titleId = -1000;

			// Look up the internal title container to remove its padding
			try {
				Class<?> titlebar = Class.forName("com.android.internal.R$id");
				Field title_container = titlebar.getField("title_container");

				titleId = (Integer) title_container.get(null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (titleId != -1000) {
				ViewGroup titleFrameLayout = getWindow().findViewById(titleId);

				if (titleFrameLayout != null)
					titleFrameLayout.setPadding(0, 0, 0, 0);
			}
		}

		handler = new Handler();
		MainActivity.context = this;

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		MainActivity.editor = pref.edit();

		text = findViewById(R.id.Text);
		scroll = findViewById(R.id.SCROLLER);

		// Only when isSupported() is false does a long press share the shown content through a
		// chooser. Returning false leaves the event unconsumed.
		if (!text.isSupported()) {
			text.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Mevlâna Rubailer - Rubai Paylaşımı");
					shareIntent.putExtra(Intent.EXTRA_TEXT, content);
					startActivity(Intent.createChooser(MainActivity.shareIntent, "Paylaş"));
					return false;
				}
			});
		}

		line = findViewById(R.id.Line);

		line.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the Done action, IME_NULL, or a hardware Enter key-down; event is null
				// for plain IME actions, hence the check.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					int page;

					try {
						// Text that is not a number leaves the page unchanged.
						page = Integer.parseInt(line.getText().toString());
					} catch (NumberFormatException e) {
						return false;
					}

					// Out-of-range numbers are clamped. With 50 lines, typing 0 shows page 1, 75
					// shows lastPage and 12 shows page 12. lastPage is not updated here.
					if (page != currentPage) {
						if (page <= 0)
							currentPage = 1;
						else if (page > lines.length)
							currentPage = lastPage;
						else
							currentPage = page;

						new RefreshPage().execute();
					}
				}

				return false;
			}
		});

		// The detector routes gestures in this area to onLeftToRight, onRightToLeft, onClick and
		// onTouch.
		findViewById(R.id.SwipeNavigation).setOnTouchListener(new ActivitySwipeDetector(this, this, true));

		findViewById(R.id.title_bar_website).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:examplepublisher"));

				startActivity(intent);
			}
		});

		findViewById(R.id.title_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));

				startActivity(intent);
			}
		});

		// Stores the scroll offset on every touch event; returning false lets the ScrollView still
		// handle the touch.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MainActivity.editor.putInt("scroll", scroll.getScrollY());
				MainActivity.editor.apply();
				return false;
			}
		});

		if (!SystemEssentialsAndroid.isAdFree(context)) {
			adview = new PublisherAdView(this);

			adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adview.setAdSizes(AdSize.SMART_BANNER);
			final RelativeLayout layout = findViewById(R.id.DfpAD);
			layout.addView(adview);

			// Initiate a generic request to load it with an ad
			final PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			adview.loadAd(adRequest);

			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

			// Create ad request.
			AdRequest interstitialRequest = new AdRequest.Builder().build();

			// Begin loading your interstitial.
			interstitial.loadAd(interstitialRequest);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Returning false keeps the inflated menu from being displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Retries every 100 ms while a ParseUtils dialog is open, so syncing and loading wait until it
	 * closes.
	 */
	private void resume() {
		if (ParseUtils.isDialogShowing()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resume();
				}
			}, 100);
		} else {
			// Runs first so that cloud values are already in the preferences when currentPage,
			// runCount and scroll are read below.
			sync();

			if (ParseUtils.isStaff() || SystemEssentialsAndroid.isAdFree(this)) {
				destroyAd();

				interstitial = null;
			}

			currentPage = pref.getInt("currentPage", currentPage);
			// The restored page also becomes lastPage, so an over-large typed number returns to
			// it.
			lastPage = currentPage;

			runCount = pref.getInt("runCount", 0);
			runCount++;
			MainActivity.editor.putInt("runCount", runCount);
			MainActivity.editor.commit();

			// Reloaded here because onPause sets lines to null.
			lines = StringEssentials.splitLines(IOEssentialsAndroid.readString("Rubailer.txt", context));

			activityStopped = false;
			busy = false;

			if (adview != null) {
				adview.resume();
			}

			new RefreshPage().execute();
			rateApp();

			// After 100 ms, scrolls to the offset stored in preferences at that moment.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo(0, pref.getInt("scroll", 0));
				}
			}, 100);

			// One-time cleanup, guarded by a flag that the cleanup sets.
			if (!pref.getBoolean("scrollsUpdated", false)) {
				deleteOlderScrolls();
			}
		}
	}

	private void deleteOlderScrolls() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Removes the per-page keys scroll_1_i and scroll_2_i for i = 1 to 420; -1 marks a
				// key that is absent, so only existing keys are removed.
				for (int i = 1; i <= 420; i++) {
					int scroll2 = pref.getInt("scroll_2_" + i, -1);

					if (scroll2 != -1)
						MainActivity.editor.remove("scroll_2_" + i);

					int scroll1 = pref.getInt("scroll_1_" + i, -1);

					if (scroll1 != -1)
						MainActivity.editor.remove("scroll_1_" + i);
				}

				MainActivity.editor.putBoolean("scrollsUpdated", true);
				MainActivity.editor.apply();
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// ParseUtils is initialized before resume queries login state and the current user.
		ParseUtils.initialize(this);
		resume();
	}

	@Override
	public void onPause() {
		// Set first so that RefreshPage stages running after this cancel instead of touching the
		// UI.
		activityStopped = true;

		if (adview != null) {
			adview.pause();
		}

		lines = null;

		saveOnCloud();

		super.onPause();
	}

	@Override
	public void onLeftToRight(View v) {
		if (!busy) {
			lastPage = currentPage;

			if (currentPage > 1)
				currentPage--;

			new RefreshPage().execute();
		}
	}

	@Override
	public void onRightToLeft(View v) {
		// Moves forward one page, staying at lines.length on the last page.
		if (!busy) {
			lastPage = currentPage;

			if (currentPage < lines.length)
				currentPage++;

			new RefreshPage().execute();
		}
	}

	@Override
	public void onTouch(View v) {
		// do nothing
	}

	@Override
	public void onClick(View v) {
		// A tap in the swipe area shows a hint, except while a page is loading.
		if (!busy) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Boast.makeText(context, "Sayfa değiştirmek için parmağınızı bu bölgede sağa ya da sola doğru yürütün.", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void rateApp() {
		// Runs only on the 11th resume, after a 3.5 s delay. The dialog cannot be cancelled; Yes
		// opens the store page and No just closes it.
		if (runCount == 11) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final AlertDialog dialog = new AlertDialog.Builder(UIEssentialsAndroid.getDialogContext(MainActivity.this)).setMessage(getResources().getString(R.string.RATEAPP))
							.setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=" + getPackageName()));
									startActivity(intent);
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();

					((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

					if (dialog != null && !dialog.isShowing()) {
						dialog.show();
					}
				}
			}, 3500);
		}
	}

	/**
	 * Fetches the first Rubailer row for the current user with a blocking getFirst call. Lookup
	 * errors are ignored and leave parseObject as it was. Its values are copied only when the
	 * row's update time is later than lastSync. For example, with lastSync unset (0), any found
	 * row is applied.
	 */
	private void sync() {
		if (ParseUtils.isSuccessfulLogin()) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Rubailer");
			query.whereEqualTo("user", ParseUtils.getCurrentUser());

			try {
				parseObject = query.getFirst();
			} catch (ParseException e) {
			}

			if (parseObject != null) {
				if (parseObject.getUpdatedAt().getTime() > pref.getLong("lastSync", 0)) {
					MainActivity.editor.putInt("runCount", parseObject.getInt("runCount"));
					MainActivity.editor.putInt("currentPage", parseObject.getInt("currentPage"));
					MainActivity.editor.putInt("scroll", parseObject.getInt("scroll"));
					MainActivity.editor.apply();
				}
			}
		}
	}

	private void saveOnCloud() {
		ParseUtils.disablePersistentLogin();

		if (ParseUtils.isSuccessfulLogin()) {
			// The single-thread executor runs uploads one after another.
			uploads.execute(new Runnable() {
				@Override
				public void run() {
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Rubailer");
					query.whereEqualTo("user", ParseUtils.getCurrentUser());

					try {
						// If the lookup fails with another code while a row is already held from
						// before, that held row is updated.
						parseObject = query.getFirst();
					} catch (ParseException e) {
						// A failed lookup makes no new row.
						if (e.getCode() != ParseException.OBJECT_NOT_FOUND && parseObject == null)
							return;
					}

					if (parseObject == null)
						parseObject = new ParseObject("Rubailer");

					parseObject.put("user", ParseUtils.getCurrentUser());
					// Missing preferences are uploaded as 0.
					parseObject.put("currentPage", pref.getInt("currentPage", 0));
					parseObject.put("scroll", pref.getInt("scroll", 0));
					parseObject.put("runCount", pref.getInt("runCount", 0));

					try {
						parseObject.save();

						// Records the server's update time, so sync later applies only rows
						// changed after this save. A failed save leaves lastSync untouched.
						MainActivity.editor.putLong("lastSync", parseObject.getUpdatedAt().getTime());
						MainActivity.editor.apply();
					} catch (ParseException e) {
					}
				}
			});
		}
	}

	/**
	 * onPreExecute runs on the UI thread, sets busy, snapshots lines and shows a progress dialog.
	 * doInBackground picks the page text and stores currentPage. onPostExecute shows the text and
	 * clears busy. Each stage checks activityStopped first.
	 */
	private class RefreshPage extends AsyncTask<Void, Void, Void> {
		// Taken in onPreExecute, as onPause may clear lines meanwhile.
		private String[] pageLines;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (activityStopped) {
				this.cancel(true);
			} else {
				busy = true;
				pageLines = lines;

				findViewById(R.id.mainLayout).requestFocus();

				mDialog = new ProgressDialog(UIEssentialsAndroid.getDialogContext(MainActivity.this));

				mDialog.setMessage(getString(R.string.Loading));
				mDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... v) {
			if (activityStopped) {
				this.cancel(true);
			} else {
				// Page n is index n - 1, so page 1 reads pageLines[0]; a trailing newline is
				// appended.
				content = pageLines[currentPage - 1] + "\n";

				MainActivity.editor.putInt("currentPage", currentPage);
				MainActivity.editor.apply();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Dismissed before the stopped check, so the dialog closes in both branches.
			mDialog.dismiss();

			if (activityStopped) {
				this.cancel(true);
			} else {
				line.setText(String.valueOf(currentPage));
				text.setText(content);
				busy = false;
				// Each newly shown page starts scrolled to the top.
				scroll.scrollTo(0, 0);
			}
		}

		@Override
		protected void onCancelled() {
			// Closes the dialog that onPreExecute showed.
			if (mDialog != null)
				mDialog.dismiss();
		}
	}
}
