// Stand-in for the analytics service's event log: events go to the Android log, nothing is sent.
package com.flurry.android;

import android.util.Log;

public final class y {

	public static void a(String event) {
		Log.d("Analytics", event);
	}
}
