/*
 * Connects to a Parse server and keeps one user signed in, using only static state. initialize
 * configures the SDK once per process from the manifest's meta-data, then puts up a login dialog
 * if persistent login is on and nobody is signed in. The dialog field holds the latest dialog for
 * isDialogShowing, and the user checks read the SDK's cached current user.
 */
package info.meltanix.parse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;

public class ParseUtils {
	private static boolean initialized = false;
	/**
	 * Only disablePersistentLogin changes it, and nothing here sets it back to true, so once it is
	 * off no initialize call in this process shows the dialog.
	 */
	private static boolean persistentLogin = true;
	private static AlertDialog dialog;

	/** Initializes Parse once, at the manifest's com.parse.SERVER_URL; asks for a login while nobody is in. */
	public static void initialize(Activity activity) {
		if (!initialized) {
			String server;

			try {
				server = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.parse.SERVER_URL");
			} catch (PackageManager.NameNotFoundException e) {
				// Looking up the app's own package is not expected to fail; if it does, startup
				// stops with IllegalStateException.
				throw new IllegalStateException(e);
			}

			Parse.initialize(new Parse.Configuration.Builder(activity).server(server).build());
			// Set only after Parse.initialize returns, so a setup that throws is tried again on
			// the next call.
			initialized = true;
		}

		// Runs on every call, not just the first, so each initialize made while nobody is signed
		// in opens a new dialog and replaces the dialog field.
		if (persistentLogin && !isSuccessfulLogin())
			showLoginDialog(activity);
	}

	private static void showLoginDialog(Activity activity) {
		final EditText username = new EditText(activity);
		// The fixed ids text1 and text2 let code outside this class find the fields in the
		// dialog's view tree.
		username.setId(android.R.id.text1);
		username.setHint("Kullanıcı adı");

		final EditText password = new EditText(activity);
		password.setId(android.R.id.text2);
		password.setHint("Şifre");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(username);
		form.addView(password);

		// A positive button must exist for getButton to return one; Kapat keeps its null listener,
		// so it only dismisses the dialog.
		dialog = new AlertDialog.Builder(activity).setTitle("Bulut eşitleme").setMessage("Kaldığınız yeri eşitlemek için giriş yapın.").setView(form)
				.setPositiveButton("Giriş", null).setNegativeButton("Kapat", null).show();

		// Set after show() so that a failed login leaves the dialog open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// logIn blocks the click's thread, here the UI thread, until the server
					// answers, and throws ParseException on bad credentials or a failed request.
					ParseUser.logIn(username.getText().toString(), password.getText().toString());
					dialog.dismiss();
				} catch (ParseException e) {
					dialog.setMessage("Giriş başarısız: " + e.getMessage());
				}
			}
		});
	}

	public static boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	public static boolean isSuccessfulLogin() {
		// getCurrentUser returns the locally cached user, so this check makes no network call.
		return ParseUser.getCurrentUser() != null;
	}

	public static ParseUser getCurrentUser() {
		return ParseUser.getCurrentUser();
	}

	/** Staff, by the user's boolean column staff, see no ads. */
	public static boolean isStaff() {
		// The login check comes first because getCurrentUser is null when nobody is signed in;
		// getBoolean gives false when the column is missing.
		return isSuccessfulLogin() && getCurrentUser().getBoolean("staff");
	}

	/** From now on this process asks for no login. */
	public static void disablePersistentLogin() {
		persistentLogin = false;
	}
}
