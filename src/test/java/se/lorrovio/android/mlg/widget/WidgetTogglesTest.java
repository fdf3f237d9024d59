/*
 * Each quick-settings widget is tested end to end under Robolectric: the widget is placed, its
 * drawing is checked against the current system state, it is tapped, and it is redrawn. Then the
 * state broadcast that its listener receives is sent, which clears the click mark. WidgetHost
 * supplies the shared helpers and the shadows for the widget manager, tethering and the Wi-Fi
 * access point. It keeps HostWifiAp.apState and HostTethering.tethered as static fields, and setUp
 * calls WidgetHost.reset(true) before every test. A test always calls place first, because view,
 * tap and drawn all work on a widget that has already been placed.
 */
package se.lorrovio.android.mlg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.mlg.widget.WidgetHost.app;
import static se.lorrovio.android.mlg.widget.WidgetHost.assertOpens;
import static se.lorrovio.android.mlg.widget.WidgetHost.broadcast;
import static se.lorrovio.android.mlg.widget.WidgetHost.drawn;
import static se.lorrovio.android.mlg.widget.WidgetHost.lastBroadcast;
import static se.lorrovio.android.mlg.widget.WidgetHost.place;
import static se.lorrovio.android.mlg.widget.WidgetHost.tap;
import static se.lorrovio.android.mlg.widget.WidgetHost.view;

import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.clicked.BrightnessClickedActivity;
import se.lorrovio.android.mlg.listener.OrientationListener;

/**
 * Each toggle's state is read and drawn, a tap toggles it and redraws it with the
 * click mark, and its listener's broadcast clears the mark. Drawings read "background|icon at
 * (12,4) unclicked or (12,6) clicked|state bar".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetHost.HostAppWidgetManager.class, WidgetHost.HostTethering.class, WidgetHost.HostWifiAp.class })
public class WidgetTogglesTest {
	// JUnit makes a new instance for each test method, so this resolver is fetched again from
	// app() for every test.
	private final ContentResolver settings = app().getContentResolver();

	@Before
	public void setUp() throws Exception {
		WidgetHost.reset(true);
	}

	@Test
	public void wifi() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is turned off before placing so that the first drawing reads off, and the tap then
		// has a state to change.
		wifi.setWifiEnabled(false);
		assertEquals("bg|wifi at (12,4)|off at (6,58)", drawn(place(WifiWidget.class)));

		tap(view(WifiWidget.class));
		assertEquals(WifiManager.WIFI_STATE_ENABLED, wifi.getWifiState());
		// Right after the tap the bar already reads on, but the icon sits at (12,6), the click
		// mark, until the listener's broadcast arrives.
		assertEquals("bg|wifi at (12,6)|on at (6,58)", drawn(view(WifiWidget.class)));
		// This is the broadcast the Wi-Fi listener reacts to, and its redraw puts the icon back at
		// (12,4).
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		assertEquals("bg|wifi at (12,4)|on at (6,58)", drawn(view(WifiWidget.class)));
	}

	@Test
	public void wifiHotspot() {
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertEquals("bg|wifihotspot at (12,4)|off at (6,58)", drawn(place(WifiHotspotWidget.class)));

		// This host has the AP state call but no longer the call that turns the AP on, so the tap
		// asks the state and redraws; it does not open the settings, which is for hosts without it.
		assertNull(tap(view(WifiHotspotWidget.class)));
		// The tap changed no state, so only the click mark moves while the bar stays off.
		assertEquals("bg|wifihotspot at (12,6)|off at (6,58)", drawn(view(WifiHotspotWidget.class)));
		broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
		// The state broadcast clears the mark, and the bar still reads off because nothing turned
		// the access point on.
		assertEquals("bg|wifihotspot at (12,4)|off at (6,58)", drawn(view(WifiHotspotWidget.class)));
	}

	@Test
	public void wifiHotspotShowsTheHotspotNotTheWifiClient() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// The client Wi-Fi is on here, yet the hotspot widget draws off.
		assertEquals("bg|wifihotspot at (12,4)|off at (6,58)", drawn(place(WifiHotspotWidget.class)));
		wifi.setWifiEnabled(false);
		// With the client turned off and the host's AP state set to this value, the redraw shows
		// on, so the bar follows the AP state alone.
		WidgetHost.HostWifiAp.apState = 13;
		broadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
		assertEquals("bg|wifihotspot at (12,4)|on at (6,58)", drawn(view(WifiHotspotWidget.class)));
	}

	@Test
	public void bluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The widget draws off without any setup, so the default adapter starts disabled under
		// this host.
		assertEquals("bg|bluetooth at (12,4)|off at (6,58)", drawn(place(BluetoothWidget.class)));

		tap(view(BluetoothWidget.class));
		assertTrue(adapter.isEnabled());
		assertEquals("bg|bluetooth at (12,6)|on at (6,58)", drawn(view(BluetoothWidget.class)));
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertEquals("bg|bluetooth at (12,4)|on at (6,58)", drawn(view(BluetoothWidget.class)));
		// A second tap after the clearing broadcast turns the adapter off again, which checks the
		// toggle in both directions.
		tap(view(BluetoothWidget.class));
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void brightness() throws Exception {
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 30);
		assertEquals("bg|brightness at (12,4)|off at (6,58)", drawn(place(BrightnessWidget.class)));

		// A tap does not change the brightness itself; it returns an intent that opens
		// BrightnessClickedActivity.
		Intent click = tap(view(BrightnessWidget.class));
		assertOpens(BrightnessClickedActivity.class, click);
		BrightnessClickedActivity activity = Robolectric.buildActivity(BrightnessClickedActivity.class, click).setup().get();
		// In this case, starting from brightness 30, the activity shows "Medium", and the setting
		// ends at 140.
		assertEquals("Medium", ((TextView) activity.findViewById(R.id.label)).getText().toString());
		// This loop polls up to 100 times, sleeping 20 ms and then running the main looper's due
		// tasks, which gives the activity about two seconds to finish itself before the assertion
		// fails.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(activity.isFinishing());
		assertEquals(140, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
		// After the activity finishes, the bar reads "working" and the icon carries no click mark.
		assertEquals("bg|brightness at (12,4)|working at (6,58)", drawn(view(BrightnessWidget.class)));
	}

	@Test
	public void flightMode() {
		Settings.System.putInt(settings, Settings.System.AIRPLANE_MODE_ON, 0);
		assertEquals("bg|flightmode at (12,4)|off at (6,58)", drawn(place(FlightmodeWidget.class)));

		tap(view(FlightmodeWidget.class));
		assertEquals("1", Settings.System.getString(settings, Settings.System.AIRPLANE_MODE_ON));
		// The tap writes the setting and also sends ACTION_AIRPLANE_MODE_CHANGED with the extra
		// "state" set to true; lastBroadcast returns that intent.
		Intent changed = lastBroadcast();
		assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, changed.getAction());
		assertTrue(changed.getBooleanExtra("state", false));
		// FlightmodeListener got the change and redrew without the click mark.
		assertEquals("bg|flightmode at (12,4)|on at (6,58)", drawn(view(FlightmodeWidget.class)));
	}

	@Test
	public void gpsOpensTheLocationSettings() {
		LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("bg|gps at (12,4)|off at (6,58)", drawn(place(GPSWidget.class)));

		// The GPS provider is not switched by the tap; the tap only returns the location settings
		// intent.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, tap(view(GPSWidget.class)).getAction());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// No listener broadcast follows the provider change, so refreshAll is what redraws the
		// widget and shows on.
		WidgetRefresher.refreshAll(app());
		assertEquals("bg|gps at (12,4)|on at (6,58)", drawn(view(GPSWidget.class)));
	}

	@Test
	public void orientation() {
		Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 1);
		// Here the widget starts on, since rotation is set to 1, so the single tap tests the
		// on-to-off direction.
		assertEquals("bg|autorotate at (12,4)|on at (6,58)", drawn(place(OrientationWidget.class)));

		tap(view(OrientationWidget.class));
		// The default -1 makes a missing setting fail the test rather than read as 0.
		assertEquals(0, Settings.System.getInt(settings, Settings.System.ACCELEROMETER_ROTATION, -1));
		// The change is broadcast explicitly to OrientationListener, and its redraw clears the
		// mark, so the drawing right after the tap is already unmarked.
		assertEquals(OrientationListener.class.getName(), lastBroadcast().getComponent().getClassName());
		assertEquals("bg|autorotate at (12,4)|off at (6,58)", drawn(view(OrientationWidget.class)));
	}

	@Test
	public void silent() {
		assertRingerToggle(SilentWidget.class, "silent", AudioManager.RINGER_MODE_SILENT);
	}

	@Test
	public void vibrate() {
		assertRingerToggle(VibrateWidget.class, "vibrate", AudioManager.RINGER_MODE_VIBRATE);
	}

	// Both ringer widgets run through the same steps. For example, SilentWidget goes from normal
	// to silent on the first tap and back to normal on the second.
	private static void assertRingerToggle(Class<? extends AppWidgetProvider> widget, String icon, int mode) {
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Normal mode is set first so that the widget draws off when placed.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		assertEquals("bg|" + icon + " at (12,4)|off at (6,58)", drawn(place(widget)));

		tap(view(widget));
		assertEquals(mode, audio.getRingerMode());
		assertEquals("bg|" + icon + " at (12,6)|on at (6,58)", drawn(view(widget)));
		broadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		assertEquals("bg|" + icon + " at (12,4)|on at (6,58)", drawn(view(widget)));
		tap(view(widget));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void usbTetheringOnlyOnceThePowerIsConnected() {
		assertEquals("bg|usbtethering at (12,4)|off at (6,58)", drawn(place(USBTetheringWidget.class)));

		tap(view(USBTetheringWidget.class));
		// Before power is connected a tap draws the mark only, and the bar stays off.
		assertEquals("bg|usbtethering at (12,6)|off at (6,58)", drawn(view(USBTetheringWidget.class)));
		// The power-connected broadcast clears the mark, and after it a tap tethers, so the bar
		// reads on.
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals("bg|usbtethering at (12,4)|off at (6,58)", drawn(view(USBTetheringWidget.class)));
		tap(view(USBTetheringWidget.class));
		assertEquals("bg|usbtethering at (12,6)|on at (6,58)", drawn(view(USBTetheringWidget.class)));
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// Once power is disconnected a tap leaves the tether as it is: the bar stays on and only
		// the mark is drawn.
		tap(view(USBTetheringWidget.class));
		assertEquals("bg|usbtethering at (12,6)|on at (6,58)", drawn(view(USBTetheringWidget.class)));
	}

	@Test
	public void usbTetheringLeavesAWifiTetherAlone() {
		// A Wi-Fi tether is listed before the tap.
		WidgetHost.HostTethering.tethered.add("wlan0");
		place(USBTetheringWidget.class);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		tap(view(USBTetheringWidget.class));
		// The list is compared in order, so usb0 must be appended after wlan0 and wlan0 must not
		// be removed.
		assertEquals(Arrays.asList("wlan0", "usb0"), WidgetHost.HostTethering.tethered);
		assertEquals("bg|usbtethering at (12,6)|on at (6,58)", drawn(view(USBTetheringWidget.class)));
	}
}
