// Stand-in for Google Mobile Ads' banner view. There is no ad server here: loadAd only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd unit=" + adUnitId + (adSize == AdSize.SMART_BANNER ? " SMART_BANNER" : ""));
	}

	/**
	 * This does nothing here; in Google Mobile Ads, destroy tears down the ad view.
	 */
	public void destroy() {
	}
}
