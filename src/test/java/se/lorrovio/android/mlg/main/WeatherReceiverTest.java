/*
 * Sends the weather update broadcast and follows it end to end. The feed is fetched from a local
 * theme server, parsed, written to the forecast cache, and the widget is redrawn. Text the widget
 * draws is captured through RecordingCanvas under legacy graphics. The fetch runs off the main
 * thread, so the test drains the looper and then waits on the fixture before it reads the
 * preferences, the cache file and WeatherManager.
 */
package se.lorrovio.android.mlg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.launcher.WeatherFixture.day;
import static se.lorrovio.android.launcher.WeatherFixture.feed;
import static se.lorrovio.android.launcher.WeatherFixture.write;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.Time;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.WeatherFixture;
import se.lorrovio.android.launcher.WeatherFixture.RecordingCanvas;
import se.lorrovio.android.launcher.WeatherManager;
import se.lorrovio.android.mlg.widget.WeatherWidget;
import se.lorrovio.android.mlg.widget.WidgetHost;
import standin.ThemeServer;

/**
 * RecordingCanvas only records draw calls under the legacy graphics mode. The widget host shadows
 * let the widget be placed and its image read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {RecordingCanvas.class, WidgetHost.HostAppWidgetManager.class, WidgetHost.HostImageView.class})
public class WeatherReceiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void weatherUpdateFetchesParsesCachesAndRedrawsTheWidget() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		WeatherFixture.reset();
		WeatherFixture.acceptDisclaimer(context);
		SharedPreferences themePrefs = context.getSharedPreferences("ThemePreferences", 0);
		// The server serves the temporary folder, so the feed file written under it below is what
		// the weather URL fetches.
		ThemeServer server = new ThemeServer(0, tmp.getRoot());
		try {
			// With no forecast cached yet, the new widget draws the downloading message.
			shadowOf(AppWidgetManager.getInstance(context)).createWidget(WeatherWidget.class, R.layout.init);
			assertTrue(RecordingCanvas.drawn.contains("Downloading weather..."));

			// An older cache in memory, which a requested update clears rather than merges with.
			write(context.getFileStreamPath("forecast.xml"), feed("Oldtown", "celsius", day(-1), 24, 1, 2, 3, 4));
			// Loading the stale four-day cache into memory gives the update something it could
			// wrongly merge with.
			WeatherManager.getInstance(context);
			// The feed in Fahrenheit: 41, 23, 50, 68, 59 °F.
			write(new File(tmp.getRoot(), "place/Testville/forecast.xml"), feed("Testville", "fahrenheit", day(0), 24, 41, 23, 50, 68, 59));
			// The weather URL points at the feed written just above, on this test's server.
			themePrefs.edit().putString("weather_url", server.getUrl() + "place/Testville/forecast.xml").commit();

			context.sendBroadcast(new Intent(WeatherFixture.UPDATE));
			shadowOf(Looper.getMainLooper()).idle();
			// The update finishes on another thread, so this waits for it.
			assertTrue(WeatherFixture.awaitUpdated(context));

			Time now = new Time("UTC");
			now.set(WeatherFixture.NOW);
			// The update time is stored as the fixture's fixed NOW, formatted as RFC 3339 in UTC.
			assertEquals(now.format3339(false), themePrefs.getString("weather_update", null));
			assertEquals("Testville", themePrefs.getString("weather_location", null));
			String cache = new String(Files.readAllBytes(context.getFileStreamPath("forecast.xml").toPath()), "UTF-8");
			// Splitting on "<time " gives one more piece than there are entries. Five entries
			// means the four stale days were dropped rather than added, which would have made
			// nine.
			assertEquals(5, cache.split("<time ").length - 1);
			WeatherManager.getInstance(context);
			// The Fahrenheit feed is kept in Celsius: 41 °F becomes 5, 23 °F becomes -5 after one
			// day, and 59 °F becomes 15 after four days.
			assertTrue(WeatherManager.getCurrentForecast().toString().startsWith("5 1 Wed Sky 1"));
			assertTrue(WeatherManager.getForecastAfterDays(1).toString().startsWith("-5 2 Thu"));
			assertTrue(WeatherManager.getForecastAfterDays(4).toString().startsWith("15 5 Sun"));
			assertTrue(RecordingCanvas.drawn.contains("Testville"));
		} finally {
			// The server is stopped in `finally`, so its port is freed even when an assertion
			// fails.
			server.stop();
		}
	}
}
