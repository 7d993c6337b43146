/*
 * Copies an asset from the app's AssetManager fully into memory and decodes it as UTF-8 in one go;
 * any IOException, including a missing asset, is rethrown unchecked, so callers need no throws
 * clause.
 */
package info.meltanix.core.essentials;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOEssentialsAndroid {
	/** Reads the whole asset {@code name} as UTF-8 text. */
	public static String readString(String name, Context context) {
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];

			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);

			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
