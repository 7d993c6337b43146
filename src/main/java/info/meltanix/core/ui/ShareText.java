/*
 * Turns on text selection at construction only on API 23 or newer, the check isSupported makes; on
 * older versions the text stays unselectable.
 */
package info.meltanix.core.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/** The page's text; selectable where the platform's selection offers Share. */
public class ShareText extends TextView {
	public ShareText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextIsSelectable(isSupported());
	}

	public boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
