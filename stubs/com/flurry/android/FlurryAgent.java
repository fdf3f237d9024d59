// Stand-in for the analytics service's session and event API: sessions are only counted, events go
// to the Android log, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static int openSessions = 0;

	/**
	 * The apiKey is ignored here, whereas the Flurry SDK uses it to identify the app.
	 */
	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
	}

	public static void logEvent(String event) {
		Log.d("Analytics", event);
	}
}
