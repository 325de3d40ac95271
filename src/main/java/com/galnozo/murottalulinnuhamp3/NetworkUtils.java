/*
 * Static connectivity checks built on ConnectivityManager's active network.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers connectivity questions through the application context that AndromoApplication keeps.
 * Before the application is created every answer is false.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	private static NetworkInfo activeNetwork() {
		final Context context = AndromoApplication.appContext;
		if (context == null) {
			return null;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is null when no network is the default, which makes both checks
		// false.
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isConnected() {
		final NetworkInfo info = activeNetwork();
		return (info != null) && info.isConnected();
	}

	public static boolean isWifi() {
		final NetworkInfo info = activeNetwork();
		// Only a connected Wi-Fi network counts; a mobile or ethernet network gives false.
		return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}
}
