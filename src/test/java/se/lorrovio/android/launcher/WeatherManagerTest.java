/*
 * Tests WeatherManager's decision whether to update, and WeatherUpdater's merge of new feeds into
 * the stored forecasts, against a local ThemeServer serving a temporary folder. setUp resets the
 * weather statics and fixes the clock at NOW. The feed file is rewritten between runUpdater calls,
 * so each run reads a different forecast. tearDown stops the server, which
 * feedThatCannotBeOpenedStoresARetryTime also stops early to get refused connections.
 */
package se.lorrovio.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.launcher.WeatherFixture.HOUR;
import static se.lorrovio.android.launcher.WeatherFixture.day;
import static se.lorrovio.android.launcher.WeatherFixture.feed;
import static se.lorrovio.android.launcher.WeatherFixture.runUpdater;
import static se.lorrovio.android.launcher.WeatherFixture.write;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application context;
	private SharedPreferences themePrefs;
	private ThemeServer server;
	private File feedFile;

	@Before
	public void setUp() throws Exception {
		WeatherFixture.reset();
		context = RuntimeEnvironment.getApplication();
		themePrefs = context.getSharedPreferences("ThemePreferences", 0);
		// The server serves the rule's temporary root, so feedFile at place/feed.xml is reached at
		// the server URL plus place/feed.xml.
		server = new ThemeServer(0, tmp.getRoot());
		feedFile = new File(tmp.getRoot(), "place/feed.xml");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Formats the time as RFC 3339 in UTC, the form that weather_update and weather_retry hold in
	 * these tests.
	 */
	private static String utc(long millis) {
		Time t = new Time("UTC");
		t.set(millis);
		return t.format3339(false);
	}

	private static long millis(String rfc3339) {
		Time t = new Time("UTC");
		t.parse3339(rfc3339);
		return t.toMillis(false);
	}

	private Forecast forecast(int i) {
		return (Forecast) WeatherManager.forecasts.elementAt(i);
	}

	@Test
	public void shouldUpdateFollowsUrlRetryTimeAndPeriod() throws Exception {
		WeatherManager wm = WeatherManager.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long now = WeatherFixture.NOW;

		// With no weather_url stored no update is due, and the status stays WEATHER_UNKNOWN.
		assertFalse(wm.shouldUpdate(context));
		assertEquals(WeatherManager.WEATHER_UNKNOWN, WeatherManager.status);

		themePrefs.edit().putString("weather_url", server.getUrl() + "place/feed.xml").commit();
		// Once a URL is set an update is due, and the status turns to WEATHER_INITIALIZING.
		assertTrue(wm.shouldUpdate(context));
		assertEquals(WeatherManager.WEATHER_INITIALIZING, WeatherManager.status);

		// A cached forecast is loaded and announced; updated 30 minutes ago, an hourly period is not due.
		write(context.getFileStreamPath("forecast.xml"), feed("Cachetown", "celsius", day(0), 24, 1, 2, 3, 4));
		// WEATHER_UPDATE_PERIOD is stored as a string in the default preferences; here 30 minutes
		// since the update is less than 59, so no update is due.
		themePrefs.edit().putString("weather_update", utc(now - 30 * 60000)).commit();
		prefs.edit().putString("WEATHER_UPDATE_PERIOD", "59").commit();
		assertFalse(wm.shouldUpdate(context));
		assertEquals(4, WeatherManager.forecasts.size());
		assertEquals(WeatherFixture.UPDATED, shadowOf(context).getBroadcastIntents().get(0).getAction());

		// 61 minutes since the last update exceeds the 59-minute period, so an update is due.
		themePrefs.edit().putString("weather_update", utc(now - 61 * 60000)).commit();
		assertTrue(wm.shouldUpdate(context));

		// A period of -1 turns periodic updates off, even though the last update is overdue.
		prefs.edit().putString("WEATHER_UPDATE_PERIOD", "-1").commit();
		assertFalse(wm.shouldUpdate(context));

		prefs.edit().putString("WEATHER_UPDATE_PERIOD", "59").commit();
		// A retry time 5 minutes in the future holds the update back despite the overdue period;
		// one a minute in the past lets it through.
		themePrefs.edit().putString("weather_retry", utc(now + 5 * 60000)).commit();
		assertFalse(wm.shouldUpdate(context));
		themePrefs.edit().putString("weather_retry", utc(now - 60000)).commit();
		assertTrue(wm.shouldUpdate(context));
	}

	@Test
	public void updateMergesWithOlderForecastsAndRejectsShortFeeds() throws Exception {
		String url = server.getUrl() + "place/feed.xml";
		// Five daily forecasts from 00:00 UTC on day -2: days -2, -1, 0, 1 and 2, with
		// temperatures 1 to 5.
		write(feedFile, feed("Oldtown", "celsius", day(-2), 24, 1, 2, 3, 4, 5));
		runUpdater(context, url);
		assertEquals(5, WeatherManager.forecasts.size());

		// New 6-hour forecasts from 12:00 today: the day before yesterday has ended and is dropped,
		// today's old entry is cut at 12:00, tomorrow's is replaced.
		write(feedFile, feed("Newtown", "celsius", day(0) + 12 * HOUR, 6, 10, 11, 12, 13));
		runUpdater(context, url);
		// Day -2 has ended and is dropped, day -1 stays (2), and day 0 is cut at 12:00 (3); the
		// older entries from 12:00 on give way to the four new ones (10 to 13), which makes 1 + 1
		// + 4 = 6.
		assertEquals(6, WeatherManager.forecasts.size());
		assertEquals(day(-1), forecast(0).from.toMillis(false));
		assertEquals(2, forecast(0).temperature);
		assertEquals(day(0), forecast(1).from.toMillis(false));
		assertEquals(day(0) + 12 * HOUR, forecast(1).to.toMillis(false));
		assertEquals(3, forecast(1).temperature);
		assertEquals(10, forecast(2).temperature);
		assertEquals(13, forecast(5).temperature);

		// The cache written holds the merged list.
		WeatherManager.forecasts = null;
		// With forecasts nulled, getInstance(context) has to reload them from the cache file the
		// update wrote.
		WeatherManager.getInstance(context);
		assertEquals(6, WeatherManager.forecasts.size());
		assertEquals(day(0) + 12 * HOUR, forecast(1).to.toMillis(false));

		// Fewer than 4 forecasts: rejected, the merged ones stay, no update is recorded.
		String lastUpdate = themePrefs.getString("weather_update", null);
		// Three forecasts are fewer than the four a feed needs, so this feed is rejected.
		write(feedFile, feed("Newtown", "celsius", day(1), 6, 20, 21, 22));
		runUpdater(context, url);
		assertEquals(6, WeatherManager.forecasts.size());
		assertEquals(10, forecast(2).temperature);
		// Status 4 is what the rejection leaves; weather_update keeps the value it had before.
		assertEquals(4, WeatherManager.status);
		assertEquals(lastUpdate, themePrefs.getString("weather_update", null));

		// Old forecasts that have all ended are dropped and the new ones taken.
		WeatherManager.forecasts = null;
		// Four daily entries from twelve days ago, all of which ended before NOW.
		write(feedFile, feed("Oldtown", "celsius", day(-12), 24, 1, 2, 3, 4));
		runUpdater(context, url);
		write(feedFile, feed("Newtown", "celsius", day(0), 24, 7, 8, 9, 10));
		runUpdater(context, url);
		// None of the twelve-day-old entries survive, so only the four new ones remain, starting
		// with 7.
		assertEquals(4, WeatherManager.forecasts.size());
		assertEquals(7, forecast(0).temperature);
	}

	@Test
	public void feedThatCannotBeOpenedStoresARetryTime() throws Exception {
		// With the server down each connection is refused at once.
		String url = server.getUrl() + "place/feed.xml";
		server.stop();
		runUpdater(context, url);

		// The retry is stored 5 minutes after NOW, the same delay that shouldUpdate honours in the
		// test above.
		assertEquals(WeatherFixture.NOW + 5 * 60000, millis(themePrefs.getString("weather_retry", null)));
		assertEquals(WeatherManager.WEATHER_NETWORK_ERROR, WeatherManager.status);
		assertFalse(WeatherManager.getInstance().updating);
		assertFalse(themePrefs.contains("weather_update"));
		// No WEATHER_UPDATED appears among the broadcasts, because no feed was loaded.
		for (Intent sent : shadowOf(context).getBroadcastIntents())
			assertFalse(WeatherFixture.UPDATED.equals(sent.getAction()));
	}
}
