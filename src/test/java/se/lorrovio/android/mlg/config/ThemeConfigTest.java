/*
 * Drives the Themes tab of ThemeConfig through Robolectric, from the first-run disclaimer to the
 * list built from articles.xml, the details page and the apply and set-wallpaper dialogs. Each
 * test starts from ThemeKit.reset() and a local ThemeServer, so the update check finds nothing
 * newer. State passes between the app and the tests only through the "Make Look Good" and
 * "ThemePreferences" shared preferences, files in the app's files directory and the shadow
 * WallpaperManager. Tests that need the list open the tab with openAccepted(), then use details()
 * to reach a theme's button.
 */
package se.lorrovio.android.mlg.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.ThemeKit;
import se.lorrovio.android.mlg.main.Article;
import se.lorrovio.android.mlg.main.MakeLookGood;
import standin.ThemeServer;

/** The Themes tab's disclaimer, list, details, apply and set wallpaper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemeKit.DeviceContentResolver.class)
public class ThemeConfigTest {

	/**
	 * Expected rows of the bundled list: the bracketed entries are section headers, with Gotham
	 * and Deluxe under Installed and the packs not on the device under Available.
	 */
	private static final List<String> BUNDLED = Arrays.asList("[Installed]", "Gotham", "Deluxe", "[Available]",
			"Aviator", "Lightspeed", "Medieval", "Mellow");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Started in setUp and stopped in tearDown, so every test, even one that never reaches the
	 * network, leaves no server running.
	 */
	private ThemeServer server;

	@Before
	public void setUp() throws Exception {
		// Clears what an earlier test left behind, so preferences, installed packs and stored
		// files start empty.
		ThemeKit.reset();
		// The update check asks the stand-in server, which serves no newer list.
		server = ThemeKit.serve(temp.newFolder());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Holds the disclaimer flag, the stored list's timeStamp and the piracy flag.
	 */
	private SharedPreferences main() {
		return context.getSharedPreferences("Make Look Good", 0);
	}

	/**
	 * Holds the current theme under "theme" and the packaged themes under the keys "1".."n".
	 */
	private SharedPreferences themes() {
		return context.getSharedPreferences("ThemePreferences", 0);
	}

	/**
	 * Sets the disclaimer flag before opening, so dialog 0 never appears and the list is built at
	 * once.
	 */
	private ThemeConfig openAccepted() throws Exception {
		main().edit().putBoolean("USER_ACCEPTED_DISCLAIMER", true).commit();
		return ThemeKit.openThemesTab();
	}

	/** Clicks the list row of title and returns the details' button. */
	private static Button details(ThemeConfig config, String title) {
		ListView list = (ListView) config.findViewById(R.id.ListLayout);
		// The row index comes from the titles shown, headers included, so a click on "Aviator" in
		// BUNDLED uses position 4.
		list.performItemClick(null, ThemeKit.rows(config).indexOf(title), 0);
		return (Button) config.findViewById(R.id.InstallButton);
	}

	private static Bitmap wallpaper() {
		// Reads back the bitmap last set as the system wallpaper, which is how the apply tests see
		// the theme's wallpaper.
		return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	@Test
	public void disclaimerQuitFinishesAndOkStoresTheFlagAndShowsTheList() throws Exception {
		// With no flag stored, the tab opens with the disclaimer as dialog 0 and builds no list
		// until it is accepted.
		ThemeConfig config = ThemeKit.openThemesTab();
		Dialog disclaimer = shadowOf(config).getDialogById(0);
		assertTrue(disclaimer.isShowing());
		ThemeKit.click(disclaimer.findViewById(R.id.DisclaimerQuit));
		assertTrue(config.isFinishing());

		// A second open still shows the disclaimer, since Quit stores no flag.
		config = ThemeKit.openThemesTab();
		assertTrue(ThemeKit.rows(config).isEmpty());
		ThemeKit.click(shadowOf(config).getDialogById(0).findViewById(R.id.DisclaimerOk));
		assertTrue(main().getBoolean("USER_ACCEPTED_DISCLAIMER", false));
		assertEquals(BUNDLED, ThemeKit.rows(config));
	}

	@Test
	public void bundledListIsCopiedAndReplacesOnlyAnOlderStoredCopy() throws Exception {
		// The stored copy carries timeStamp 500, below the bundled list's 1000, so opening the tab
		// replaces it with the bundled list.
		String older = "<Articles timeStamp=\"500\" root=\"x/\"><Article title=\"Older\"><package id=\"p\"/>"
				+ "<version latest=\"1\"/><Image thumb=\"gotham_thumb.jpg\"/><Body>b</Body></Article></Articles>";
		Files.write(context.getFileStreamPath("articles.xml").toPath(), older.getBytes(StandardCharsets.UTF_8));
		assertEquals(BUNDLED, ThemeKit.rows(openAccepted()));
		assertTrue(context.getFileStreamPath("mellow_thumb.jpg").isFile());
		// After the copy, the stored timeStamp is the bundled list's 1000.
		assertEquals(1000, main().getLong("timeStamp", 0));
		// The themes with a package are stored in list order as "1".."n".
		assertEquals("se.lorrovio.android.mlg", themes().getString("1", null));
		assertEquals("se.lorrovio.android.themepack4", themes().getString("5", null));

		// A stored copy newer than the bundled one stays, on a version rise as well.
		String newer = older.replace("500", "5000").replace("Older", "Newer");
		Files.write(context.getFileStreamPath("articles.xml").toPath(), newer.getBytes(StandardCharsets.UTF_8));
		// Removing lastVersion makes the next open act as the first after a version rise.
		main().edit().remove("lastVersion").commit();
		// The newer copy's single article has package p, which is not installed, so it sits under
		// Available and replaces every bundled row.
		assertEquals(Arrays.asList("[Installed]", "[Available]", "Newer"), ThemeKit.rows(openAccepted()));

		// A stored copy that fails to parse shows the fatal error of that stage, whose Quit finishes.
		Files.write(context.getFileStreamPath("articles.xml").toPath(), "<Articles".getBytes(StandardCharsets.UTF_8));
		ThemeConfig config = openAccepted();
		// Dialog 104 is the fatal-error dialog; its text names the stage that failed, here the
		// parsing of the articles.
		Dialog error = shadowOf(config).getDialogById(104);
		assertTrue(error.isShowing());
		assertEquals(context.getString(R.string.text_parsing_articles),
				((android.widget.TextView) error.findViewById(R.id.FatalErrorText)).getText().toString());
		ThemeKit.click(error.findViewById(R.id.FatalErrorQuit));
		assertTrue(config.isFinishing());
	}

	/**
	 * Under hdpi the scale is 1.5, so the picture's 80px height is rewritten as 120px, while the
	 * width of 100% keeps its value.
	 */
	@Test
	@Config(qualifiers = "hdpi")
	public void storedArticlesKeepTheirOwnNeedsAndSizesAndACutOffPictureIsNotKept() throws Exception {
		// A host that breaks off the picture partway.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of 0 sends the body chunked; throwing after 100 bytes ends the exchange before
		// the picture is complete.
		host.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[100]);
			exchange.getResponseBody().flush();
			throw new IOException("cut off");
		});
		host.start();
		// Plain declares no minimum version after Future needs a newer app; its picture's width is
		// not in px.
		String list = "<Articles timeStamp=\"5000\" root=\"x/\"><Article title=\"Future\"><package id=\"p\"/>"
				+ "<version latest=\"1\" minimum=\"9\"/><Body>b</Body></Article><Article title=\"Plain\"><package id=\"q\"/>"
				+ "<version latest=\"1\"/><Image thumb=\"p.jpg\"/><Body><![CDATA[<img width=\"100%\" height=\"80px\" src=\"http://127.0.0.1:"
				+ host.getAddress().getPort() + "/pic.jpg\">]]></Body></Article></Articles>";
		Files.write(context.getFileStreamPath("articles.xml").toPath(), list.getBytes(StandardCharsets.UTF_8));
		try {
			ThemeConfig config = openAccepted();
			assertEquals(Arrays.asList("[Installed]", "[Available]", "Plain"), ThemeKit.rows(config));
			// Row 2 follows the two headers; getContent() returns the Body with its pixel sizes
			// already scaled.
			assertTrue(((Article) config.themeList.getItemAtPosition(2)).getContent().contains("height=\"120px\""));
			// The cut-off download must leave no partial pic.jpg behind.
			assertFalse(context.getFileStreamPath("pic.jpg").exists());
		} finally {
			host.stop(0);
			// Scale is static, so it is set back here to keep the hdpi factor from reaching later
			// tests.
			ThemeConfig.scale = 1.0f;
		}
	}

	@Test
	public void detailsOfferWallpaperApplyOrBuyAndBackReturnsToTheList() throws Exception {
		// Aviator is installed at version 1, below its latest 2.
		ThemeKit.install(ThemeKit.PACK, ThemeKit.makePack("1"), ThemeKit.APP_KEY);
		// Installing Aviator at version 1 below its latest 2 makes it the one pack that shows the
		// update box.
		ThemeConfig config = openAccepted();
		String[][] expected = { { "Gotham", "Set wallpaper" }, { "Deluxe", "Apply theme" },
				{ "Aviator", "Apply theme" }, { "Lightspeed", "Buy Lightspeed" } };
		for (String[] theme : expected) {
			Button button = details(config, theme[0]);
			// Clicking a row switches the switcher from the list to the details view.
			assertEquals(R.id.SimpleImageLayout, config.switcher.getCurrentView().getId());
			assertEquals(theme[1], button.getText().toString());
			// Only the outdated pack shows the theme-update box, which opens its market page.
			boolean outdated = theme[0].equals("Aviator");
			assertEquals(outdated, MakeLookGood.getInfoBox().getVisibility() == View.VISIBLE);
			if (outdated) {
				ThemeKit.click(MakeLookGood.getInfoBox());
				assertEquals("market://details?id=se.lorrovio.android.themepack1",
						shadowOf(config).getNextStartedActivity().getDataString());
			}
			// Back on the details page goes back to the list rather than closing the activity, so
			// the loop can open the next theme.
			config.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(R.id.ListLayout, config.switcher.getCurrentView().getId());
		}
		// Buy on a pack not installed opens the market page of that pack rather than an apply
		// dialog.
		ThemeKit.click(details(config, "Lightspeed"));
		assertEquals("market://details?id=se.lorrovio.android.themepack2",
				shadowOf(config).getNextStartedActivity().getDataString());
	}

	/** Apply on title's details, OK in dialog 1 (its wallpaper box checked). */
	private ThemeConfig apply(String title) throws Exception {
		// Apply shows dialog 1 with the wallpaper box checked; OK returns RESULT_OK and finishes
		// the tab.
		ThemeConfig config = openAccepted();
		ThemeKit.click(details(config, title));
		Dialog dialog = shadowOf(config).getDialogById(1);
		assertTrue(((CheckBox) dialog.findViewById(R.id.Wallpaper)).isChecked());
		ThemeKit.click(dialog.findViewById(R.id.ActivateOk));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(config.isFinishing());
		return config;
	}

	@Test
	public void applyStoresAndLoadsTheThemeAndSetsItsWallpaper() throws Exception {
		apply("Deluxe");
		assertEquals("se.lorrovio.android.mlg", themes().getString("theme", null));
		// The wallpaper set has the width of Deluxe's wallpaper, 320.
		assertEquals(320, wallpaper().getWidth());

		// A pack signed with this app's key passes the theme check; the clock draws from its files.
		ThemeKit.install(ThemeKit.PACK, ThemeKit.makePack("2"), ThemeKit.APP_KEY);
		// The pack must be installed before apply, since the check reads its signing key and its
		// files from the installed package.
		apply("Aviator");
		assertEquals(ThemeKit.PACK, themes().getString("theme", null));
		assertTrue(ThemeKit.drawClock().contains(ThemeKit.PACK_TEXT));
		assertEquals(ThemeKit.WALLPAPER_WIDTH, wallpaper().getWidth());
		assertFalse(ResourceManager.piracyDetected);
	}

	@Test
	public void applyingAPackSignedWithAnotherKeyFlagsPiracy() throws Exception {
		// The pack is signed with a key other than the app's.
		ThemeKit.install(ThemeKit.PACK, ThemeKit.makePack("2"), ThemeKit.OTHER_KEY);
		apply("Aviator");
		assertEquals(ThemeKit.PACK, themes().getString("theme", null));
		// The theme is still stored, but the piracy flag is set and the clock draws only the
		// piracy message.
		assertTrue(main().getBoolean("SAIL_THE_SEVEN_SEAS", false));
		assertEquals(Arrays.asList(context.getString(R.string.piracyDetected)), ThemeKit.drawClock());
	}

	@Test
	public void setWallpaperSetsTheCurrentThemesWallpaper() throws Exception {
		ThemeKit.install(ThemeKit.PACK, ThemeKit.makePack("2"), ThemeKit.APP_KEY);
		// Storing the pack as the current theme gives its details the Set wallpaper button instead
		// of Apply.
		themes().edit().putString("theme", ThemeKit.PACK).commit();
		ThemeConfig config = openAccepted();
		Button button = details(config, "Aviator");
		assertEquals(context.getString(R.string.setWallpaper), button.getText().toString());
		ThemeKit.click(button);
		// Dialog 2 confirms the wallpaper; OK sets the full-size wallpaper of the current theme
		// and returns RESULT_OK.
		ThemeKit.click(shadowOf(config).getDialogById(2).findViewById(R.id.WallpaperOk));
		assertEquals(ThemeKit.WALLPAPER_WIDTH, wallpaper().getWidth());
		assertEquals(ThemeKit.WALLPAPER_HEIGHT, wallpaper().getHeight());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
	}
}
