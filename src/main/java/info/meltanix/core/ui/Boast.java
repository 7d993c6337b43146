/*
 * Wraps Toast so that showing one first cancels the Boast shown last; that one is held in a static
 * field shared by all instances.
 */
package info.meltanix.core.ui;

import android.content.Context;
import android.widget.Toast;

/** A Toast that cancels the one shown before it, so that they don't queue up. */
public class Boast {
	private static Toast shown;
	private final Toast toast;

	private Boast(Toast toast) {
		this.toast = toast;
	}

	public static Boast makeText(Context context, CharSequence text, int duration) {
		return new Boast(Toast.makeText(context, text, duration));
	}

	public void show() {
		if (shown != null)
			shown.cancel();

		shown = toast;
		toast.show();
	}
}
