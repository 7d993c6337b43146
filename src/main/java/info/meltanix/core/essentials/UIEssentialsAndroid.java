/*
 * Chooses the Context that dialogs are built on: the activity's parent when it has one, otherwise
 * the activity itself.
 */
package info.meltanix.core.essentials;

import android.app.Activity;
import android.content.Context;

public class UIEssentialsAndroid {
	/** Dialogs of an activity inside a tab host are built on its parent. */
	public static Context getDialogContext(Activity activity) {
		return activity.getParent() != null ? activity.getParent() : activity;
	}
}
