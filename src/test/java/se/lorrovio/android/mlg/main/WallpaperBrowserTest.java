/*
 * Exercises the wallpaper browser that answers SET_WALLPAPER. Before each test, `setUp` installs
 * one theme pack and opens the browser. It then selects the pack's wallpaper and checks that the
 * preview shows it. The tests go on from that state: one sets the wallpaper, one checks which
 * entry the gallery opens on for each current theme, and one deletes the pack's image to force the
 * error alert.
 */
package se.lorrovio.android.mlg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.ThemeKit;

/** The wallpaper browser answering SET_WALLPAPER. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemeKit.DeviceContentResolver.class)
public class WallpaperBrowserTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private File pack;
	/**
	 * Each test replaces this browser with a freshly built activity wherever it needs one.
	 */
	private WallpaperBrowser browser;

	@Before
	public void setUp() throws Exception {
		ThemeKit.reset();
		pack = ThemeKit.makePack("2");
		ThemeKit.install(ThemeKit.PACK, pack, ThemeKit.APP_KEY);
		// The browser is built with the same intent the system sends, so it opens just as it would
		// on a device.
		browser = Robolectric.buildActivity(WallpaperBrowser.class, new Intent(Intent.ACTION_SET_WALLPAPER)).setup().get();
		// Default, deluxe and the installed pack; the preview follows the selection.
		Gallery gallery = (Gallery) browser.findViewById(R.id.WallpaperBrowser);
		assertEquals(3, gallery.getCount());
		gallery.setSelection(2);
		// Draining the looper lets the selection listener load the chosen wallpaper into the
		// preview.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView preview = (ImageView) browser.findViewById(R.id.WallpaperView);
		// The preview has the pack's wallpaper width, which shows that selecting entry 2 loaded
		// the pack's image.
		assertEquals(ThemeKit.WALLPAPER_WIDTH, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void setSetsTheChosenWallpaperAndFinishes() throws Exception {
		ThemeKit.click(browser.findViewById(R.id.SetButton));
		assertEquals(ThemeKit.WALLPAPER_HEIGHT,
				shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
		// Once the wallpaper is set, the browser finishes itself.
		assertTrue(browser.isFinishing());
	}

	@Test
	public void theBrowserOpensOnTheCurrentThemesWallpaper() throws Exception {
		ThemeKit.install("se.lorrovio.android.themepack3", ThemeKit.makePack("2"), ThemeKit.APP_KEY);
		// The position of each theme in this array is also the gallery position the browser must
		// open on. For example, "" opens on 0, the default wallpaper.
		String[] themes = { "", "se.lorrovio.android.mlg", ThemeKit.PACK, "se.lorrovio.android.themepack3" };
		for (int i = 0; i < themes.length; i++) {
			context.getSharedPreferences("ThemePreferences", 0).edit().putString("theme", themes[i]).commit();
			// The pack that refreshTheme loaded and one it has not are both found.
			if (i == 2)
				ResourceManager.refreshTheme(context);
			// A new browser is built for every theme, so each one reads the preference that was
			// just stored.
			browser = Robolectric.buildActivity(WallpaperBrowser.class, new Intent(Intent.ACTION_SET_WALLPAPER)).setup().get();
			// The theme name is the message, so a failure shows which theme opened on the wrong
			// entry.
			assertEquals(themes[i], i, ((Gallery) browser.findViewById(R.id.WallpaperBrowser)).getSelectedItemPosition());
		}
	}

	@Test
	public void aWallpaperThatCannotBeOpenedShowsTheErrorAlert() throws Exception {
		// Deleting the pack's image makes opening it fail when Set is pressed.
		new File(pack, "wallpaper.jpg").delete();
		ThemeKit.click(browser.findViewById(R.id.SetButton));
		assertEquals(context.getString(R.string.wallpaper_set_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
