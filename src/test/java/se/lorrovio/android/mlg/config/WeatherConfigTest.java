/*
 * Checks WeatherConfig's preference screen with Robolectric: how its boxes are seeded, how the
 * last and next update times are summarised and how a city picked in YrnoActivity is stored and
 * fetched. The update time, URL and place live in "ThemePreferences", written by the test or by
 * the update, and an update announces itself with a broadcast the screen listens for. The default
 * zone is set to UTC in setUp and put back in tearDown, so the summaries compare as text; one test
 * moves to Tokyo to show the zone is applied. The city test runs a local ThemeServer that serves
 * forecast files written into a temporary folder.
 */
package se.lorrovio.android.mlg.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.launcher.WeatherFixture.day;
import static se.lorrovio.android.launcher.WeatherFixture.feed;
import static se.lorrovio.android.launcher.WeatherFixture.write;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.WeatherFixture;
import se.lorrovio.android.mlg.main.MakeLookGood;
import standin.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application context;
	private SharedPreferences themePrefs;
	/**
	 * Keeps the zone of the JVM so tearDown can put it back; the default zone is global and would
	 * otherwise reach other tests.
	 */
	private TimeZone zone;

	@Before
	public void setUp() {
		WeatherFixture.reset();
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		context = RuntimeEnvironment.getApplication();
		themePrefs = context.getSharedPreferences("ThemePreferences", 0);
		// The main activity is started before each test.
		Robolectric.buildActivity(MakeLookGood.class).setup();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** A time as the summaries show it (the device's zone is UTC here). */
	private static String shown(long millis) {
		// Formats in the same "%x %X" pattern as the summaries, so expected strings are built the
		// same way.
		Time t = new Time("UTC");
		t.set(millis);
		return t.format("%x %X");
	}

	@Test
	public void settingsSeedTheBoxesAndSummariseTheUpdates() {
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		WeatherConfig config = Robolectric.buildActivity(WeatherConfig.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		assertTrue(prefs.getBoolean("AMPM_FORMAT", false));
		assertTrue(prefs.getBoolean("FAHRENHEIT", false));
		Preference update = config.findPreference("updateWeather");
		Preference period = config.findPreference("WEATHER_UPDATE_PERIOD");
		// Update weather stays disabled while no feed URL is stored.
		assertFalse(update.isEnabled());
		assertEquals("Last update: n/a\nNext update: n/a", update.getSummary().toString());
		// Without a stored period the summary shows every 4 hours.
		assertEquals("Every 4 hours", period.getSummary().toString());

		// An update stores its time and place and announces itself.
		Time now = new Time("UTC");
		now.set(WeatherFixture.NOW);
		themePrefs.edit().putString("weather_url", "http://127.0.0.1:9/place/forecast.xml")
				.putString("weather_update", now.format3339(false)).putString("weather_location", "Testville").commit();
		context.sendBroadcast(new Intent(WeatherFixture.UPDATED));
		// Idling the main looper delivers the broadcast, after which the screen rereads the stored
		// values.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(update.isEnabled());
		long hour = WeatherFixture.HOUR;
		// Next update is the last update plus the period, here 4 hours.
		assertEquals("Last update: " + shown(now.toMillis(false)) + "\nNext update: " + shown(now.toMillis(false) + 4 * hour),
				update.getSummary().toString());
		assertEquals("Location: Testville", config.findPreference("selectCity").getSummary().toString());

		// The listener is called directly with "59", which the summary then shows as every hour.
		assertTrue(period.getOnPreferenceChangeListener().onPreferenceChange(period, "59"));
		assertEquals("59", prefs.getString("WEATHER_UPDATE_PERIOD", null));
		assertEquals("Every hour", period.getSummary().toString());
		// The next update follows the new period: last update plus one hour.
		assertEquals("Last update: " + shown(now.toMillis(false)) + "\nNext update: " + shown(now.toMillis(false) + hour),
				update.getSummary().toString());
	}

	@Test
	public void withUpdatesOffTheLastUpdateIsShownInTheDevicesZone() {
		// Tokyo is nine hours ahead of UTC, so the stored 14:50 UTC shows as 23:50 on the same
		// day.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		// A period of "-1" is stored, and the summary then has no next update.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("WEATHER_UPDATE_PERIOD", "-1").commit();
		themePrefs.edit().putString("weather_update", "2026-12-16T14:50:00.000Z").commit();
		WeatherConfig config = Robolectric.buildActivity(WeatherConfig.class).setup().get();
		Time tokyo = new Time("Asia/Tokyo");
		// Time.set takes second, minute, hour, day of month, a zero-based month and the year, so
		// 11 is the twelfth month.
		tokyo.set(0, 50, 23, 16, 11, 2026);
		assertEquals("Last update: " + tokyo.format("%x %X") + "\nNext update: n/a",
				config.findPreference("updateWeather").getSummary().toString());
	}

	@Test
	public void pickingACityStoresItsFeedAndStartsAnUpdate() throws Exception {
		// Port 0 takes a free port; the server serves files under tmp's root, so the paths written
		// below become pages of its site.
		ThemeServer server = new ThemeServer(0, tmp.getRoot());
		try {
			String site = server.getUrl();
			write(new File(tmp.getRoot(), "place/Testville/forecast.xml"), feed("Testville", "celsius", day(0), 24, 1, 2, 3, 4));
			// Nowhere's forecast is an HTML page, not XML.
			write(new File(tmp.getRoot(), "place/Nowhere/forecast.xml"), "<html><body>No such place</body></html>");
			WeatherConfig config = Robolectric.buildActivity(WeatherConfig.class).setup().get();
			Preference city = config.findPreference("selectCity");
			city.getOnPreferenceClickListener().onPreferenceClick(city);
			// The city preference starts YrnoActivity for a result; the same intent is later used
			// to hand the result back.
			Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
			YrnoActivity yrno = Robolectric.buildActivity(YrnoActivity.class, picker).setup().get();
			WebView web = yrno.findViewById(R.id.webview);
			WebViewClient client = shadowOf(web).getWebViewClient();
			// The start page redirects to the search page.
			assertEquals("wapsoek.aspx", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("redir"));

			// Search and redirect pages load in the view, a search by country does not.
			client.shouldOverrideUrlLoading(web, site + "wapsoek.aspx?sok=Testville");
			assertEquals(site + "wapsoek.aspx?sok=Testville", shadowOf(web).getLastLoadedUrl());
			client.shouldOverrideUrlLoading(web, site + "_/settspr.aspx?redir=wapsoek.aspx");
			assertEquals(site + "_/settspr.aspx?redir=wapsoek.aspx", shadowOf(web).getLastLoadedUrl());
			client.shouldOverrideUrlLoading(web, site + "wapsoek.aspx?land=SE");
			// A search by country is not loaded, so the last loaded URL is still the redirect
			// page.
			assertEquals(site + "_/settspr.aspx?redir=wapsoek.aspx", shadowOf(web).getLastLoadedUrl());

			// A page whose forecast is not XML leaves the picker open; a location page returns its feed.
			client.shouldOverrideUrlLoading(web, site + "place/Nowhere/");
			assertFalse(yrno.isFinishing());
			client.shouldOverrideUrlLoading(web, site + "place/Testville/");
			assertTrue(yrno.isFinishing());
			// A location page whose forecast is XML ends the picker with RESULT_FIRST_USER and the
			// feed's URL in "url".
			assertEquals(Activity.RESULT_FIRST_USER, shadowOf(yrno).getResultCode());
			Intent result = shadowOf(yrno).getResultIntent();
			assertEquals(site + "place/Testville/forecast.xml", result.getStringExtra("url"));

			// Handing the result to the screen stores the URL and starts an update, whose
			// broadcast awaitUpdated waits for.
			shadowOf(config).receiveResult(picker, Activity.RESULT_FIRST_USER, result);
			assertEquals(site + "place/Testville/forecast.xml", themePrefs.getString("weather_url", null));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(WeatherFixture.awaitUpdated(context));
			assertEquals("Location: Testville", city.getSummary().toString());

			// Now enabled, "Update weather" fetches the feed again.
			write(new File(tmp.getRoot(), "place/Testville/forecast.xml"), feed("Testby", "celsius", day(0), 24, 1, 2, 3, 4));
			Preference update = config.findPreference("updateWeather");
			assertTrue(update.isEnabled());
			update.getOnPreferenceClickListener().onPreferenceClick(update);
			assertTrue(WeatherFixture.awaitUpdated(context));
			assertEquals("Location: Testby", city.getSummary().toString());
		} finally {
			server.stop();
		}
	}
}
