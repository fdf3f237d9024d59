/*
 * Checks that an installed theme pack's layers draw through ResourceManager, and that the update
 * notice is drawn instead when the pack is older than a layer needs or its version query fails. It
 * also checks that a missing pack, or a pack missing its clock background, draws nothing at all.
 * Each test starts from ThemeKit.reset with the disclaimer accepted, and every theme change goes
 * through useTheme so the engine reloads.
 */
package se.lorrovio.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A theme pack's provider feeds the theme engine, and its version gates each layer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemeKit.DeviceContentResolver.class)
public class ThemePackTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ThemeKit.reset();
		ResourceManager.acceptDisclaimer();
	}

	/**
	 * Writing the preference alone changes nothing that is drawn; refreshTheme reloads the layers
	 * from it.
	 */
	private void useTheme(String theme) {
		context.getSharedPreferences("ThemePreferences", 0).edit().putString("theme", theme).commit();
		ResourceManager.refreshTheme(context);
	}

	@Test
	public void packLayersDrawUnlessThePackIsOlderThanTheLayerNeeds() throws Exception {
		File folder = ThemeKit.makePack("2");
		ThemeKit.install(ThemeKit.PACK, folder, ThemeKit.APP_KEY);
		useTheme(ThemeKit.PACK);
		assertTrue(ThemeKit.drawClock().contains(ThemeKit.PACK_TEXT));

		// A clock layer that needs version 3 of the pack shows the update notice instead.
		String notice = context.getString(R.string.pleaseUpdate);
		// requiredVersions is shared static state, so the finally restores 1 even if the assertion
		// fails, which keeps later tests unaffected.
		WidgetRefresher.requiredVersions[0] = 3;
		try {
			useTheme(ThemeKit.PACK);
			assertEquals(notice, ThemeKit.drawClock().get(0));
		} finally {
			WidgetRefresher.requiredVersions[0] = 1;
		}

		// A pack whose update query fails counts as -2: the notice again.
		new File(folder, "version").delete();
		useTheme(ThemeKit.PACK);
		// Once the version file is gone, the update query returns -2.
		assertEquals(-2, ResourceManager.updateThemeProvider(context, ThemeKit.PACK));
		assertEquals(notice, ThemeKit.drawClock().get(0));
		// Checks the whole list, not just the first entry, so no pack text is drawn after the
		// notice.
		assertFalse(ThemeKit.drawClock().contains(ThemeKit.PACK_TEXT));
	}

	@Test
	public void aMissingPackOrPackBackgroundDrawsNothingInsteadOfCrashing() throws Exception {
		// The chosen pack is not installed: no provider and no built-in resources to read from.
		useTheme("se.lorrovio.android.themepack2");
		// List.of() equals any empty list, so this asserts that no text was drawn at all.
		assertEquals(List.of(), ThemeKit.drawClock());

		// A pack without the clock's background, before the disclaimer is accepted: no grey copy.
		File folder = ThemeKit.makePack("2");
		new File(folder, "bg_clock.png").delete();
		ThemeKit.install(ThemeKit.PACK, folder, ThemeKit.APP_KEY);
		// Resetting after the install clears the accepted disclaimer and the cached layers, so the
		// pack loads in the not-yet-accepted state.
		ThemeKit.reset();
		useTheme(ThemeKit.PACK);
		assertEquals(List.of(), ThemeKit.drawClock());
	}
}
