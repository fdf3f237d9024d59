/*
 * Draws the weather widget from the forecast cache and checks its texts, temperatures and icons as
 * RecordingCanvas captures them. It then taps the widget to open the app's settings. The test
 * starts with no cache, then writes one and redraws twice: once with the FAHRENHEIT preference
 * true and once with it false. Each redraw starts from a cleared drawing list, so every check sees
 * only that redraw.
 */
package se.lorrovio.android.mlg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.launcher.WeatherFixture.day;
import static se.lorrovio.android.launcher.WeatherFixture.feed;
import static se.lorrovio.android.launcher.WeatherFixture.write;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.WeatherFixture;
import se.lorrovio.android.launcher.WeatherFixture.RecordingCanvas;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.main.MakeLookGood;

/**
 * RecordingCanvas records under legacy graphics only. The host shadows give the placed widget a
 * view whose image can be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {RecordingCanvas.class, WidgetHost.HostAppWidgetManager.class, WidgetHost.HostImageView.class})
public class WeatherWidgetTest {

	@Test
	public void drawsTheForecastOrDownloadingAndOpensTheSettingsTab() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		WeatherFixture.reset();
		WeatherFixture.acceptDisclaimer(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		List<Object> drawn = RecordingCanvas.drawn;
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		// The widget id is kept for the tap at the end. With no cache yet, the widget draws the
		// downloading message.
		int id = shadowOf(manager).createWidget(WeatherWidget.class, R.layout.init);
		assertTrue(drawn.contains("Downloading weather..."));

		// A cached forecast as an update writes it (today is a Wednesday), with the Celsius box on.
		write(context.getFileStreamPath("forecast.xml"), feed("Testville", "celsius", day(0), 24, 5, -3, 12, 21, 8));
		// With FAHRENHEIT true, the cached Celsius values are drawn as they stand: 5°, -3°, 12°
		// and 21°.
		prefs.edit().putBoolean("FAHRENHEIT", true).commit();
		// Clearing the list first leaves only this redraw's drawings to check.
		drawn.clear();
		WidgetRefresher.refreshWidget(context, 1);
		assertFalse(drawn.contains("Downloading weather..."));
		assertTrue(drawn.containsAll(Arrays.asList("Testville", "Today", "Thu", "Fri", "Sat", "5°", "-3°", "12°", "21°")));
		// Each day's icon is the theme's bitmap of its symbol (the feed gives symbols 1 to 5).
		for (int symbol = 0; symbol < 4; symbol++) {
			Bitmap icon = ResourceManager.getWeatherIcon(symbol);
			assertNotNull(icon);
			// Icons are compared by identity, so the widget must draw the theme's own bitmap
			// instance.
			assertTrue(drawn.stream().anyMatch(o -> o == icon));
		}

		prefs.edit().putBoolean("FAHRENHEIT", false).commit();
		drawn.clear();
		WidgetRefresher.refreshWidget(context, 1);
		// With the preference false, the Celsius values 5, -3, 12 and 21 are drawn as 41°, 27°,
		// 53° and 69°.
		assertTrue(drawn.containsAll(Arrays.asList("41°", "27°", "53°", "69°")));

		View view = shadowOf(manager).getViewFor(id);
		assertNotNull(WidgetHost.image(view, R.id.widget_img));
		view.performClick();
		// Draining the looper lets the click's pending intent start the activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(MakeLookGood.class.getName(), started.getComponent().getClassName());
		// The tap opens MakeLookGood with the weather click action.
		assertEquals("se.lorrovio.android.mlg.WeatherWidget.WEATHER_CLICKED", started.getAction());
	}
}
