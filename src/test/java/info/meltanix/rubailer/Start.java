/*
 * Helpers that MainActivityTest shares for starting MainActivity under Robolectric and reading its
 * views. launch grants permissions and makes AsyncTasks run inline before building the activity;
 * open also dismisses the login dialog and gives the page 200 ms of main-looper time; settle and
 * shown let a test advance fake time and read a TextView.
 */
package info.meltanix.rubailer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import info.meltanix.parse.ParseUtils;

/** The app's start: Robolectric, its host here, starts MainActivity, and this prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** Starts MainActivity, with the permissions Android grants at install. */
	static ActivityController<MainActivity> launch() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// AsyncTasks run on the thread that submits them, so their background work is finished by
		// the time setup or a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Starts MainActivity, closes any login dialog and lets the page load. */
	static ActivityController<MainActivity> open() {
		ActivityController<MainActivity> controller = launch();

		// Kapat, the negative button, only dismisses the dialog, so the activity continues with
		// nobody signed in.
		if (ParseUtils.isDialogShowing())
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		settle(200);
		return controller;
	}

	static void settle(long millis) {
		// idleFor moves the paused main looper's fake clock forward and runs every task due in
		// that window; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String shown(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void start() {
		MainActivity activity = open().get();
		System.out.println("Sayfa " + shown(activity, R.id.Line) + ": " + shown(activity, R.id.Text));
	}
}
