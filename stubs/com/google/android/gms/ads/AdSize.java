// Stand-in for Google Mobile Ads' AdSize, which can't be had here: only what the app calls.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
