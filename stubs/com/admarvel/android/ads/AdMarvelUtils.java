// Stand-in for the AdMarvel SDK's AdMarvelUtils, which can't be had here: only what the app calls.
package com.admarvel.android.ads;

public class AdMarvelUtils {
	public enum ErrorReason { NO_AD_FOUND }

	static boolean logging;

	public static void enableLogging(boolean enable) {
		logging = enable;
	}
}
