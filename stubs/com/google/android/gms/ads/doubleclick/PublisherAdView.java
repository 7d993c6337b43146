// A stand-in for Google Mobile Ads, served by no registry here: an empty banner view that loads no ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {
	public PublisherAdView(Context context) {
		super(context);
	}

	/** No ad is ever loaded, so the banner takes no height. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSizes(AdSize... adSizes) {
	}

	/**
	 * Requests nothing here; the library's view fetches an ad.
	 */
	public void loadAd(PublisherAdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
