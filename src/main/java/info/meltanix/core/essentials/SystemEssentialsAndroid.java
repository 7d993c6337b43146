/*
 * Reports whether the ad-free key package is installed: if looking up its package info succeeds
 * the answer is yes, and NameNotFoundException means no.
 */
package info.meltanix.core.essentials;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemEssentialsAndroid {
	/** The ad-free key app, bought from the store. */
	private static final String AD_FREE_PACKAGE = "info.meltanix.adfree";

	public static boolean isAdFree(Context context) {
		try {
			context.getPackageManager().getPackageInfo(AD_FREE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
