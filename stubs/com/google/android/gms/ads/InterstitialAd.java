// Stand-in for Google Mobile Ads: no ad service here. loadAd makes it loaded with no ad to
// show; show() closes at once, telling the listener's onAdClosed().
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private boolean loaded;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Loaded turns true at once, with no request and no onAdLoaded call, where the real ad loads
	 * asynchronously and reports through the listener.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void show() {
		// isLoaded stays false until the next loadAd.
		loaded = false;
		if (adListener != null) {
			adListener.onAdClosed();
		}
	}
}
