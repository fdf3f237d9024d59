/*
 * Acts as the home screen and the system services for the widget tests. `reset` clears the statics
 * of ResourceManager and the widgets by reflection, then stores the disclaimer answer. It then
 * loads the settings layer and tags each bitmap with a slot name, so drawings read back as text.
 * `place` and `view` put widgets on the screen and find them again, `image` and `drawn` read what
 * they show, and `tap` and `broadcast` drive them, draining the main looper so that posted work
 * has run. The nested shadows make widget updates, image files, tethering and the hotspot state
 * behave as a device does.
 */
package se.lorrovio.android.mlg.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWifiManager;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.USBTetheringClicked;

/**
 * The home screen for the widget tests: places widgets, reads back what they show, taps them,
 * and resets the app's static state between tests. Its nested shadows stand in for the parts of
 * the system a device has and Robolectric lacks.
 */
public final class WidgetHost {

	/** Names for the shared settings bitmaps, in ResourceManager's slot order. */
	private static final String[] SETTINGS_SLOTS = { "bg", "on", "off", "working", "bluetooth", "brightness",
		"flightmode", "gps", "silent", "vibrate", "wifi", "autorotate", "usbtethering", "wifihotspot" };

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Clears the engine's and the widgets' statics, stores the user's disclaimer answer, and
	 * loads the settings layers with their bitmaps named so that drawings can be read back.
	 */
	public static void reset(boolean disclaimerAccepted) throws Exception {
		// These arrays are emptied in place rather than replaced, so the array objects
		// ResourceManager holds stay the same.
		for (String name : new String[] { "layers", "clickConfigs", "tileBitmaps" })
			Arrays.fill((Object[]) get(ResourceManager.class, name), null);
		// These are set to null, so the next test starts without the previous test's loaded
		// bitmaps, resolver or resources.
		for (String name : new String[] { "layerBitmaps", "weatherIcons", "infoBox", "themeProvider",
				"contentResolver", "resources", "typeface" })
			set(ResourceManager.class, name, null);
		set(ResourceManager.class, "theme", "");
		set(ResourceManager.class, "disclaimerAccepted", false);
		set(ResourceManager.class, "themeUpdateCount", 0);
		ResourceManager.piracyDetected = false;
		ResourceManager.themeCount = 0;
		WifiWidget.showIndicator = WifiHotspotWidget.showIndicator = false;
		BluetoothWidget.highlight = FlightmodeWidget.highlight = false;
		OrientationWidget.enabled = SilentWidget.enabled = VibrateWidget.enabled = false;
		USBTetheringWidget.enabled = PhotoWidget.enabled = false;
		// Tethering is switched off through the click handler, and the host's list of tethered
		// interfaces is cleared with it.
		USBTetheringClicked.disableTethering();
		HostTethering.tethered.clear();
		// The hotspot starts in the off state.
		HostWifiAp.apState = 11;
		set(PhotoWidget.class, "file", null);
		set(PhotoWidget.class, "index", 0);
		set(PhotoWidget.class, "imageUriText", "");
		// The flag is removed rather than set to false when it is not accepted, so the app finds
		// no stored answer.
		if (disclaimerAccepted)
			app().getSharedPreferences("Make Look Good", 0).edit().putBoolean("USER_ACCEPTED_DISCLAIMER", true).commit();
		else
			app().getSharedPreferences("Make Look Good", 0).edit().remove("USER_ACCEPTED_DISCLAIMER").commit();
		// This call is made for its effect. `layerBitmaps` was just set to null and is read on the
		// next line, so layer 2's bitmaps must be loaded by this call.
		ResourceManager.isFullSizeLayer(app(), 2);
		Bitmap[] settings = ((Bitmap[][]) get(ResourceManager.class, "layerBitmaps"))[2];
		// Each settings bitmap is described by its slot name, so `drawn` reads back text such as
		// "gps" instead of an unnamed bitmap. The names array must be at least as long as this
		// layer.
		for (int i = 0; i < settings.length; i++)
			shadowOf(settings[i]).setDescription(SETTINGS_SLOTS[i]);
	}

	public static Object get(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// Only static fields can be read this way, because the field is read with a null object,
		// and private fields are opened first. A wrong name throws NoSuchFieldException.
		return field.get(null);
	}

	private static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Places a widget as the home screen does; its provider draws it at once. */
	public static View place(Class<? extends AppWidgetProvider> provider) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// The widget is created with the init layout, and the view for its new id is returned,
		// already drawn by the provider.
		return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, R.layout.init));
	}

	/** The view the home screen now shows for the (single) placed widget of a provider. */
	public static View view(Class<? extends AppWidgetProvider> provider) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// Only the first id is used, so a provider placed twice gives its first widget.
		return shadowOf(manager).getViewFor(manager.getAppWidgetIds(new ComponentName(app(), provider))[0]);
	}

	/** The image shown in one of a widget's image views. */
	public static Bitmap image(View view, int id) {
		// The view's drawable must be a BitmapDrawable, or the cast fails.
		return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
	}

	/** What was drawn into a widget's image, one drawing a line, without the canvas' own line. */
	public static String drawn(View view) {
		String description = shadowOf(image(view, R.id.widget_img)).getDescription();
		// The first line, the canvas itself, is dropped and the rest is joined with '|'. For
		// example, "canvas\nbg\ngps at (12,4)" becomes "bg|gps at (12,4)". A description with no
		// line break is returned whole.
		return description.substring(description.indexOf('\n') + 1).replace('\n', '|');
	}

	/** Taps a view and lets the broadcasts it sends run; returns the activity it started, if any. */
	public static Intent tap(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
		// This returns null when the tap started no activity.
		return shadowOf(app()).getNextStartedActivity();
	}

	public static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// Draining the looper makes receivers finish before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	public static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// This throws if nothing has been broadcast yet.
		return sent.get(sent.size() - 1);
	}

	public static void assertOpens(Class<?> activity, Intent started) {
		assertEquals(activity.getName(), started.getComponent().getClassName());
	}

	/** The system's widget service: an update for a provider reaches all its placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class HostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// An update sent by provider is applied to every placed widget of that provider, which
			// the shadowed manager would otherwise not do.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Resetter
		public static void reset() {
			ShadowAppWidgetManager.reset();
		}
	}

	/**
	 * The home screen reading a widget's image file (Robolectric's decoder cannot read a file
	 * descriptor, so the file is decoded from its path).
	 */
	@Implements(ImageView.class)
	public static class HostImageView extends ShadowView {
		@RealObject private ImageView realView;

		@Implementation
		protected void setImageURI(Uri uri) {
			// The image is decoded from the URI's path, so a file URI must be given.
			realView.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
		}
	}

	/**
	 * The system's tethering service with one USB interface (Robolectric's blocks waiting for a
	 * service that never starts).
	 */
	@Implements(ConnectivityManager.class)
	public static class HostTethering extends ShadowConnectivityManager {
		/**
		 * This list is shared by all instances and is cleared by `reset` and by the resetter.
		 */
		static final List<String> tethered = new ArrayList<String>();

		@Implementation
		protected String[] getTetheredIfaces() {
			return tethered.toArray(new String[0]);
		}

		@Implementation
		protected String[] getTetherableIfaces() {
			// "usb0" is tetherable only while it is not tethered.
			return tethered.contains("usb0") ? new String[0] : new String[] { "usb0" };
		}

		@Implementation
		protected int tether(String iface) {
			tethered.add(iface);
			// Every call succeeds with 0. A second `tether` of the same interface adds it again,
			// and `untether` removes one entry.
			return 0;
		}

		@Implementation
		protected int untether(String iface) {
			tethered.remove(iface);
			return 0;
		}

		@Resetter
		public static void reset() {
			ShadowConnectivityManager.reset();
			// The interface list is static, so the resetter clears it as well as the base shadow's
			// state.
			tethered.clear();
		}
	}

	/** The system's Wi-Fi service answering the hidden hotspot state (Robolectric's answers 0). */
	@Implements(WifiManager.class)
	public static class HostWifiAp extends ShadowWifiManager {
		/** 11 is the hotspot off, 13 on. */
		static int apState;

		@Implementation
		protected int getWifiApState() {
			// This returns whatever `reset` or a test last stored.
			return apState;
		}
	}
}
