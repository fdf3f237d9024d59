/*
 * Checks that theme packs installed or removed while the Themes tab is open are loaded, listed and
 * dropped. Each test starts from a reset ThemeKit and a theme server serving a temporary folder,
 * with the disclaimer already accepted. Package broadcasts are delivered by hand through
 * `broadcast`, which finds the receiver the manifest registers and runs it synchronously. The main
 * looper is then drained so that work the receiver posts has finished before anything is asserted.
 */
package se.lorrovio.android.mlg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.lorrovio.android.launcher.ThemeKit;
import se.lorrovio.android.mlg.config.ThemeConfig;
import standin.ThemeServer;

/** Theme packs added and removed while the Themes tab is open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemeKit.DeviceContentResolver.class)
public class PackageReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private ThemeServer server;

	@Before
	public void setUp() throws Exception {
		// The kit's state is reset before the server starts, so no pack or server from an earlier
		// test carries over.
		ThemeKit.reset();
		server = ThemeKit.serve(temp.newFolder());
		// With the disclaimer flag stored, the app does its normal work instead of stopping at the
		// disclaimer.
		context.getSharedPreferences("Make Look Good", 0).edit().putBoolean("USER_ACCEPTED_DISCLAIMER", true).commit();
	}

	@After
	public void tearDown() {
		// The server is stopped after every test, so each test's `setUp` can start a new one.
		server.stop();
	}

	/** Delivers the system's broadcast to the receiver the manifest names for it. */
	private void broadcast(String action, boolean replacing) throws Exception {
		// The data URI names the pack the way the system does, and EXTRA_REPLACING tells an update
		// apart from an uninstall.
		Intent intent = new Intent(action, Uri.parse("package:" + ThemeKit.PACK)).putExtra(Intent.EXTRA_REPLACING, replacing);
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one manifest receiver must match. That receiver is then created by reflection
		// from its class name and called directly.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(context, intent);
		// Draining the looper runs whatever the receiver posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addedPackIsLoadedAndListedAndRemovingTheCurrentThemeResetsIt() throws Exception {
		// The current theme's pack is not installed yet.
		context.getSharedPreferences("ThemePreferences", 0).edit().putString("theme", ThemeKit.PACK).commit();
		ThemeConfig config = ThemeKit.openThemesTab();
		// Before the install, "[Available]" is at row 3. After the install it moves to row 4,
		// because the pack is listed under "[Installed]".
		assertEquals(3, ThemeKit.rows(config).indexOf("[Available]"));

		ThemeKit.install(ThemeKit.PACK, ThemeKit.makePack("2"), ThemeKit.APP_KEY);
		broadcast(Intent.ACTION_PACKAGE_ADDED, false);
		assertEquals(Arrays.asList("[Installed]", "Gotham", "Deluxe", "Aviator", "[Available]"),
				ThemeKit.rows(config).subList(0, 5));
		// The preferences already name this pack as the theme, so installing it makes the clock
		// draw the pack's text.
		assertTrue(ThemeKit.drawClock().contains(ThemeKit.PACK_TEXT));

		// An update of the pack removes it as replacing: the theme stays.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, true);
		// A replacing removal leaves the theme preference untouched.
		assertEquals(ThemeKit.PACK, context.getSharedPreferences("ThemePreferences", 0).getString("theme", null));

		broadcast(Intent.ACTION_PACKAGE_REMOVED, false);
		// A real removal of the current theme's pack clears the preference and takes the pack's
		// drawing away.
		assertEquals("", context.getSharedPreferences("ThemePreferences", 0).getString("theme", null));
		assertFalse(ThemeKit.drawClock().contains(ThemeKit.PACK_TEXT));
	}
}
