/*
 * Robolectric tests that drive MainActivity through its views and then check the default
 * SharedPreferences, started intents, dialogs, toasts and a Parse server. reopen tears down the
 * previous controller before starting a new one, so the preferences a test writes first are what
 * the next start reads. The @After hook signs out and restores ParseUtils' static persistent-login
 * flag, so neither carries over into the next test. The expected page texts come from the book
 * asset, one page per line.
 */
package info.meltanix.rubailer;

import static info.meltanix.rubailer.Start.launch;
import static info.meltanix.rubailer.Start.open;
import static info.meltanix.rubailer.Start.settle;
import static info.meltanix.rubailer.Start.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import info.meltanix.parse.ParseUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final List<String> pages;
	private ActivityController<MainActivity> controller;

	public MainActivityTest() throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root; line n-1 of the file holds page n.
		pages = Files.readAllLines(Paths.get("src/main/assets/Rubailer.txt"));
	}

	@After
	public void signOut() {
		ParseUser.logOut();
		// persistentLogin is private and static, so reflection is used to restore it for the next
		// test.
		ReflectionHelpers.setStaticField(ParseUtils.class, "persistentLogin", true);
	}

	private void close() {
		// Runs pause, stop and destroy in lifecycle order, so the activity's closing work runs
		// before the next open.
		if (controller != null)
			controller.pause().stop().destroy();

		controller = null;
	}

	private MainActivity reopen() {
		close();
		controller = open();
		return controller.get();
	}

	private void assertPage(MainActivity activity, int page) {
		assertEquals(String.valueOf(page), shown(activity, R.id.Line));
		// The text view holds the asset's line followed by a newline, so the expected value adds
		// one.
		assertEquals(pages.get(page - 1) + "\n", shown(activity, R.id.Text));
	}

	private void swipe(MainActivity activity, float dx) {
		View navigation = activity.findViewById(R.id.SwipeNavigation);
		// A press at x=400 and a release at 400+dx 100 ms later; a negative dx is right-to-left
		// travel, which these tests expect to turn to the next page.
		navigation.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 10, 0));
		navigation.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 400 + dx, 10, 0));
		// Advances the main looper's fake clock so that work posted during the swipe runs.
		settle(100);
	}

	private void goTo(MainActivity activity, String typed) {
		EditText line = activity.findViewById(R.id.Line);
		line.setText(typed);
		line.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle(100);
	}

	private static AlertDialog ratingDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so without this check a showing progress dialog
		// would be taken for the rating prompt; null means no prompt is up.
		return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
	}

	private static int banners(MainActivity activity) {
		// Counts the children of the DfpAD container; 0 means no banner view was added.
		return ((ViewGroup) activity.findViewById(R.id.DfpAD)).getChildCount();
	}

	@Test
	public void opensAtPageOneThenWhereTheReaderLeftOff() throws Exception {
		// Seeds two scroll_ keys that the activity is expected to delete once, recording that in
		// scrollsUpdated.
		pref.edit().putInt("scroll_1_3", 10).putInt("scroll_2_3", 20).commit();
		MainActivity activity = reopen();
		assertPage(activity, 1);
		assertEquals(1, banners(activity));

		swipe(activity, -300);

		// The test waits for the flag with real sleeps, up to 100 × 20 ms = 2 s, because settling
		// the main looper does not wait for it.
		for (int i = 0; i < 100 && !pref.getBoolean("scrollsUpdated", false); i++)
			Thread.sleep(20);

		assertFalse(pref.contains("scroll_1_3") || pref.contains("scroll_2_3"));

		// The old keys are removed once only.
		pref.edit().putInt("scroll_1_3", 10).commit();
		// The page turned to before closing is restored, and the re-added key survives because
		// scrollsUpdated is already set.
		assertPage(reopen(), 2);
		assertTrue(pref.contains("scroll_1_3"));
	}

	@Test
	public void swipesTurnThePagesInOrderWithinTheBook() {
		MainActivity activity = reopen();
		// A back swipe on page 1 leaves the reader on page 1.
		swipe(activity, 300);
		assertPage(activity, 1);

		// The loop runs one swipe past the end: at page = size+1, min clamps the expected page to
		// size, so a forward swipe on the last page stays there.
		for (int page = 2; page <= pages.size() + 1; page++) {
			swipe(activity, -300);
			assertPage(activity, Math.min(page, pages.size()));
		}

		swipe(activity, 300);
		assertPage(activity, pages.size() - 1);

		// A 10 px travel is below the 50 dp threshold, so it counts as a click: the page stays,
		// and the activity shows a hint toast.
		swipe(activity, 10);
		assertPage(activity, pages.size() - 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sayfa değiştirmek için"));
	}

	@Test
	public void typedPageNumbersAreClampedAndWordsIgnored() {
		MainActivity activity = reopen();
		swipe(activity, -300);
		swipe(activity, -300);

		goTo(activity, "99");
		assertPage(activity, 2);
		goTo(activity, "0");
		assertPage(activity, 1);
		goTo(activity, "4");
		assertPage(activity, 4);
		// A word is expected to leave page 4 in place; only the text view is checked.
		goTo(activity, "dört");
		assertEquals(pages.get(3) + "\n", shown(activity, R.id.Text));
	}

	@Test
	public void longPressSharesThePageBelowApi23ElseTheTextIsSelectable() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is static final, so reflection sets it to 22 before the next start; ShareText
		// reads it at construction, and it is restored before the second start.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		MainActivity activity = reopen();
		activity.findViewById(R.id.Text).performLongClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_TEXT is page
		// 1 followed by a newline.
		assertEquals(pages.get(0) + "\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		activity = reopen();
		assertTrue(((TextView) activity.findViewById(R.id.Text)).isTextSelectable());
	}

	@Test
	public void titleBarOpensTheStore() {
		MainActivity activity = reopen();
		// The website button opens a store search for the publisher, and the icon opens this app's
		// store page.
		activity.findViewById(R.id.title_bar_website).performClick();
		assertEquals("market://search?q=pub:examplepublisher", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.title_icon).performClick();
		assertEquals("market://details?id=info.meltanix.rubailer", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void asksForARatingOnTheEleventhRunOnly() {
		// With runCount at 9, this start is the tenth and shows no prompt; the next start, the
		// eleventh, does.
		pref.edit().putInt("runCount", 9).commit();
		reopen();
		// Runs 4 s of posted main-looper work, long enough for the prompt to appear if it is going
		// to.
		settle(4000);
		assertNull(ratingDialog());

		MainActivity activity = reopen();
		settle(4000);
		ratingDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(10);
		assertEquals("market://details?id=info.meltanix.rubailer", shadowOf(activity).getNextStartedActivity().getDataString());

		// The twelfth start shows no prompt either.
		reopen();
		settle(4000);
		assertNull(ratingDialog());
	}

	@Test
	public void interstitialAfterThreeRunsAtMostOnceADay() {
		// The seeded runCount keeps the first two starts below the count at which an interstitial
		// is shown and lets the third reach it; InterstitialLastRun is written only when one is
		// shown.
		pref.edit().putInt("runCount", 2).commit();
		reopen();
		reopen();
		assertFalse(pref.contains("InterstitialLastRun"));

		reopen();
		long shown = pref.getLong("InterstitialLastRun", -1);
		assertTrue(shown >= 0);

		// An immediate fourth start falls on the same day, so the stored value does not change.
		reopen();
		assertEquals(shown, pref.getLong("InterstitialLastRun", -1));
	}

	@Test
	public void adFreeShowsNoBanner() {
		PackageInfo key = new PackageInfo();
		key.packageName = "info.meltanix.adfree";
		// Installing a package under the ad-free key's name is all that
		// SystemEssentialsAndroid.isAdFree checks, so the activity adds no banner.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
		assertEquals(0, banners(reopen()));
	}

	/**
	 * Creates a fresh user on the Parse server, named with nanoTime so repeated runs don't
	 * collide; signUp signs the user in, so the method logs out again to leave the sign-in to the
	 * dialog.
	 */
	private static String signUp(boolean staff) throws Exception {
		ParseUser user = new ParseUser();
		user.setUsername("reader" + System.nanoTime());
		user.setPassword("secret");
		user.put("staff", staff);
		user.signUp();
		ParseUser.logOut();
		return user.getUsername();
	}

	private static void logIn(String username, String password) {
		// Fills the dialog's fields by the ids ParseUtils gives them, then presses Giriş, whose
		// listener runs the blocking ParseUser.logIn.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.text1)).setText(username);
		((EditText) dialog.findViewById(android.R.id.text2)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(200);
	}

	@Test
	public void wrongPasswordSignsNobodyInAndStaffSeeNoAds() throws Exception {
		// Uses launch rather than open, so the login dialog that ParseUtils shows stays up.
		controller = launch();
		String username = signUp(true);

		logIn(username, "wrong");
		assertNull(ParseUser.getCurrentUser());
		// On failure ParseUtils keeps the dialog open and rewrites its message, which is read here
		// from the standard message view.
		assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Giriş başarısız"));

		logIn(username, "secret");
		assertEquals(username, ParseUser.getCurrentUser().getUsername());
		// The user was created with staff true, so once signed in ParseUtils.isStaff holds and the
		// banner container stays empty.
		assertEquals(0, banners(controller.get()));
	}

	/**
	 * Waits on the activity's private uploads executor by submitting a no-op task and blocking
	 * until it has run.
	 */
	private static void uploaded() throws Exception {
		((ExecutorService) ReflectionHelpers.getStaticField(MainActivity.class, "uploads")).submit(() -> {}).get();
	}

	@Test
	public void pageScrollAndRunCountSyncWithTheCloud() throws Exception {
		controller = launch();
		logIn(signUp(false), "secret");
		swipe(controller.get(), -300);
		pref.edit().putInt("scroll", 7).commit();
		// Pausing doesn't wait for the upload, which can't end while the preferences are held.
		synchronized (ReflectionHelpers.getField(pref, "mLock")) {
			controller.pause();
			// No lastSync yet shows that pause returned before the upload finished.
			assertFalse(pref.contains("lastSync"));
		}
		close();
		uploaded();

		ParseObject row = ParseQuery.getQuery("Rubailer").whereEqualTo("user", ParseUser.getCurrentUser()).getFirst();
		// Page 2 after one forward swipe, scroll 7 as seeded, and runCount 1 for this single
		// start.
		assertEquals(2, row.getInt("currentPage"));
		assertEquals(7, row.getInt("scroll"));
		assertEquals(1, row.getInt("runCount"));

		// Changed on the server since the last upload: the cloud copy wins.
		row.put("currentPage", 4);
		row.put("scroll", 9);
		row.put("runCount", 20);
		row.save();
		assertPage(reopen(), 4);
		assertEquals(9, pref.getInt("scroll", 0));
		// runCount 20 from the cloud plus this start gives 21.
		assertEquals(21, pref.getInt("runCount", 0));

		// Not changed since the last upload: the local page stays.
		close();
		// Waits for the upload from the close just before, so the server row matches the local
		// state and is no longer newer.
		uploaded();
		pref.edit().putInt("currentPage", 3).commit();
		assertPage(reopen(), 3);
	}
}
