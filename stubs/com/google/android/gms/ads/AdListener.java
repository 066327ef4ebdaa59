// Stand-in for Google Mobile Ads: no ad service here. Only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
