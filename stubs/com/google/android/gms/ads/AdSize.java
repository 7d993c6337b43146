// A stand-in for Google Mobile Ads, served by no registry here: a banner size.
package com.google.android.gms.ads;

public final class AdSize {
	/** The screen's width, a height that fits it. */
	public static final AdSize SMART_BANNER = new AdSize();
}
