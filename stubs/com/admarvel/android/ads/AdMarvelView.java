// Stand-in for the AdMarvel SDK's ad view. There is no ad server here: each request is logged
// and answered with onRequestAd, then onFailedToReceiveAd.
package com.admarvel.android.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {
	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView view, String url);
		void onClose();
		void onExpand();
		void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason);
		void onReceiveAd(AdMarvelView view);
		void onRequestAd(AdMarvelView view);
	}

	private AdMarvelViewListener listener;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
		if (AdMarvelUtils.logging) Log.i("AdMarvel", "requestNewAd " + targetParams + " partner=" + partnerId + " site=" + siteId);
		if (listener == null) return;
		// Both callbacks run before requestNewAd returns; the real SDK answers only after fetching
		// an ad over the network.
		listener.onRequestAd(this);
		listener.onFailedToReceiveAd(this, 0, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
	}

	public void destroy() {
		listener = null;
	}
}
