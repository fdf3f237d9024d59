// Stand-in for the analytics service's session API: sessions are only counted, nothing is sent.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private static int openSessions = 0;

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
	}
}
