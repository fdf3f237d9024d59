/*
 * Shared helpers for the weather tests: a fixed clock, feed XML in the site's format, a reset of
 * the WeatherManager statics, a way to run one WeatherUpdater to completion, and polling for the
 * WEATHER_UPDATED broadcast. reset must run first in each test so that the clock reads NOW and no
 * forecasts, status or updating flag carry over. RecordingCanvas collects drawn texts and bitmaps
 * in one static list that acceptDisclaimer clears.
 */
package se.lorrovio.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Shared by the weather tests: the clock, feeds, the weather statics, waiting for an update, and a recording canvas. */
public final class WeatherFixture {

	/**
	 * Both actions have to match the app's broadcasts exactly, including the andriod spelling.
	 */
	public static final String UPDATE = "se.lorrovio.andriod.mlg.action.WEATHER_UPDATE";
	public static final String UPDATED = "se.lorrovio.andriod.mlg.action.WEATHER_UPDATED";
	public static final long HOUR = 3600000L;
	/** The present the app sees (Robolectric's clock, set by reset): Wednesday 2025-03-12 10:00 UTC. */
	public static final long NOW = 1741773600000L;

	private WeatherFixture() {
	}

	/** The legacy canvas, also noting the texts and boxed bitmaps (weather icons) drawn. */
	@Implements(Canvas.class)
	public static class RecordingCanvas extends ShadowLegacyCanvas {
		/**
		 * One static list is shared by every canvas and thread; copy-on-write lets drawing on
		 * other threads add to it while a test reads it, and only acceptDisclaimer clears it.
		 */
		public static final List<Object> drawn = new CopyOnWriteArrayList<Object>();

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			drawn.add(text);
			super.drawText(text, x, y, paint);
		}

		@Implementation
		protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// Only this overload, with source and destination Rects, is recorded; bitmaps drawn
			// through other drawBitmap overloads are not noted.
			drawn.add(bitmap);
			super.drawBitmap(bitmap, src, dst, paint);
		}
	}

	/** Midnight UTC of today plus days. */
	public static long day(int days) {
		// NOW % (24 * HOUR) is the time since UTC midnight, 10 hours here, so day(0) is NOW minus
		// 10 h and day(-2) is 00:00 UTC two days earlier.
		return NOW - NOW % (24 * HOUR) + days * 24 * HOUR;
	}

	/** A feed in the site's format: one forecast of the given hours per temperature from start (UTC). */
	public static String feed(String place, String unit, long start, int hours, int... temps) {
		// Times are written in UTC with no zone suffix, to match the feed's timezone with
		// utcoffsetMinutes 0.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n"
				+ "<location><name>" + place + "</name><timezone id=\"UTC\" utcoffsetMinutes=\"0\"/></location>\n"
				+ "<forecast><tabular>\n");
		for (int i = 0; i < temps.length; i++) {
			// Forecast i covers start + i * hours up to start + (i + 1) * hours; for example,
			// start day(0) with hours 6 gives 00:00 to 06:00, 06:00 to 12:00, and so on.
			long from = start + i * hours * HOUR;
			// period cycles from 0 to 3 and the symbol number is i + 1, so neighbouring entries
			// differ.
			xml.append("<time from=\"").append(f.format(new Date(from))).append("\" to=\"")
					.append(f.format(new Date(from + hours * HOUR))).append("\" period=\"").append(i % 4).append("\">")
					.append("<symbol number=\"").append(i + 1).append("\" name=\"Sky ").append(i + 1).append("\"/>")
					.append("<temperature unit=\"").append(unit).append("\" value=\"").append(temps[i]).append("\"/></time>\n");
		}
		return xml.append("</tabular></forecast>\n</weatherdata>\n").toString();
	}

	public static void write(File file, String text) throws IOException {
		// Creates missing parent folders, such as place/ under a temporary root.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sets the clock to NOW and clears the weather statics that leak between tests. */
	public static void reset() {
		SystemClock.setCurrentTimeMillis(NOW);
		WeatherManager.forecasts = null;
		WeatherManager.timeZoneId = null;
		WeatherManager.locationName = null;
		WeatherManager.status = 0;
		WeatherManager.appContext = null;
		// updating is an instance flag on the singleton, so it survives from one test to the next
		// unless cleared.
		WeatherManager.getInstance().updating = false;
	}

	/** The theme engine on the default theme after the disclaimer was accepted, without piracy flag. */
	public static void acceptDisclaimer(Context context) {
		ResourceManager.piracyDetected = false;
		// Sets the stored flag directly instead of going through the disclaimer screen;
		// refreshTheme then reloads with the flag set.
		context.getSharedPreferences("Make Look Good", 0).edit().putBoolean("USER_ACCEPTED_DISCLAIMER", true).commit();
		ResourceManager.refreshTheme(context);
		// Cleared after the refresh, so only drawing done after this call is recorded.
		RecordingCanvas.drawn.clear();
	}

	/**
	 * Runs one WeatherUpdater against url, as startUpdate does, and waits for it. Between tries of a
	 * feed it cannot open the updater waits 10 s on itself; nothing in the app wakes it, the test does.
	 */
	static void runUpdater(Context context, String url) throws Exception {
		// feedUrl is a private static, set through reflection so the updater reads this url.
		Field feedUrl = WeatherManager.class.getDeclaredField("feedUrl");
		feedUrl.setAccessible(true);
		feedUrl.set(null, url);
		WeatherManager.appContext = context;
		// Set to true as when an update starts; feedThatCannotBeOpenedStoresARetryTime checks that
		// the updater clears it again.
		WeatherManager.getInstance().updating = true;
		WeatherUpdater updater = new WeatherUpdater(WeatherManager.getInstance());
		Thread thread = new Thread(updater);
		thread.start();
		// Each pass wakes the updater from any wait on itself and then gives the thread 5 ms to
		// end, so the 10 s retry waits pass almost at once.
		while (thread.isAlive()) {
			synchronized (updater) {
				updater.notifyAll();
			}
			thread.join(5);
		}
		// Runs what the updater posted to the main looper before the test reads the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits (10 s at most) until the update thread has broadcast WEATHER_UPDATED, then delivers it
	 * and forgets the broadcasts sent so far.
	 */
	public static boolean awaitUpdated(Application context) throws InterruptedException {
		// 500 passes with 20 ms sleeps give about 10 s before the method gives up and returns
		// false.
		for (int i = 0; i < 500; i++) {
			for (Intent sent : shadowOf(context).getBroadcastIntents())
				if (UPDATED.equals(sent.getAction())) {
					// The sender's thread may log the broadcast just before it posts its delivery.
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idle();
					// Clearing the log makes a later call wait for a new WEATHER_UPDATED instead
					// of matching this one again.
					shadowOf(context).clearBroadcastIntents();
					return true;
				}
			Thread.sleep(20);
		}
		return false;
	}
}
