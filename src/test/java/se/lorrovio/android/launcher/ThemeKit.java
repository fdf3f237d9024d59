/*
 * Test helpers for theme packs: they build a pack folder from the app's own clock resources,
 * register it as an installed package whose provider serves that folder, and reset the static
 * state of the theme engine and the Themes tab. Results are read by drawing the clock layer or by
 * listing the theme rows. reset must run first in each test because ResourceManager and
 * ThemeConfig keep statics. install has to come before the theme is refreshed so the chosen pack
 * resolves. click, openThemesTab and awaitThreads share one pattern: take a snapshot of the live
 * threads, act, then join the new worker threads and idle the main looper.
 */
package se.lorrovio.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import se.lorrovio.android.mlg.config.ThemeConfig;
import se.lorrovio.android.mlg.main.Article;
import se.lorrovio.android.mlg.main.MakeLookGood;
import standin.ThemePackProvider;
import standin.ThemeServer;

/**
 * Test helper for the themes area: theme packs served by the stand-in provider and installed as
 * the system would, the Themes tab opened as its tab would, and the theme engine's drawing.
 */
public final class ThemeKit {

	/**
	 * Package name of the test pack; install builds the provider authority from it.
	 */
	public static final String PACK = "se.lorrovio.android.themepack1";
	/** Drawn by the pack's clock layer and by no built-in theme. */
	public static final String PACK_TEXT = "Aviator pack";
	/** Size of the pack's wallpaper.jpg; the built-in ones are 320x480. */
	public static final int WALLPAPER_WIDTH = 40, WALLPAPER_HEIGHT = 60;
	/**
	 * Two different signatures, so a pack can be installed signed like the app, which reset signs
	 * with APP_KEY, or signed with another key.
	 */
	public static final Signature APP_KEY = new Signature("0a0b0c"), OTHER_KEY = new Signature("0d0e0f");

	/**
	 * As on a device, a resolver asked to update or delete at an authority no installed package
	 * provides throws (Robolectric's answers 1 row instead).
	 */
	@Implements(ContentResolver.class)
	public static class DeviceContentResolver extends ShadowContentResolver {
		@Implementation
		protected int update(Uri uri, ContentValues values, String where, String[] args) {
			// getProvider finds a registered provider for the URI's authority; only URIs that have
			// one reach the default shadow behaviour.
			if (getProvider(uri) == null)
				throw new IllegalArgumentException("Unknown URI " + uri);
			return super.update(uri, values, where, args);
		}

		@Implementation
		protected int delete(Uri uri, String where, String[] args) {
			if (getProvider(uri) == null)
				throw new IllegalArgumentException("Unknown URI " + uri);
			return super.delete(uri, where, args);
		}
	}

	/**
	 * A pack folder made of the default theme's clock files, its clock layer also drawing
	 * PACK_TEXT, with a WALLPAPER_WIDTH x WALLPAPER_HEIGHT wallpaper and the given version (null:
	 * no version file).
	 */
	public static File makePack(String version) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		File folder = Files.createTempDirectory("themepack").toFile();
		// The pack text is added by replacing the closing draw tag, so the clock file must contain
		// </draw>; replace changes every occurrence.
		String clock = new String(read(context, R.raw.clock), StandardCharsets.UTF_8).replace("</draw>",
				"  <string x=\"10\" y=\"30\" size=\"20\" color=\"0xFFFFFF\" string=\"" + PACK_TEXT + "\"/>\n</draw>");
		Files.write(new File(folder, "clock.xml").toPath(), clock.getBytes(StandardCharsets.UTF_8));
		copy(context, R.raw.clock_click, folder, "clock_click.xml");
		copy(context, R.drawable.bg_clock, folder, "bg_clock.png");
		copy(context, R.drawable.hourhand, folder, "hourhand.png");
		copy(context, R.drawable.minutehand, folder, "minutehand.png");
		copy(context, R.drawable.knob, folder, "knob.png");
		copy(context, R.drawable.tile_clock, folder, "tile_clock.png");
		// A new image that was never drawn on, so only its size matters to tests that check the
		// pack wallpaper.
		ImageIO.write(new BufferedImage(WALLPAPER_WIDTH, WALLPAPER_HEIGHT, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(folder, "wallpaper.jpg"));
		// ThemePackTest deletes this file later to get -2 from updateThemeProvider.
		if (version != null)
			Files.write(new File(folder, "version").toPath(), version.getBytes(StandardCharsets.US_ASCII));
		return folder;
	}

	/** Installs packageName with the stand-in provider serving folder, signed with key. */
	public static void install(String packageName, File folder, Signature key) {
		ProviderInfo provider = new ProviderInfo();
		provider.name = ThemePackProvider.class.getName();
		provider.packageName = packageName;
		// For PACK the authority is se.lorrovio.android.themepack1.providers.themeprovider.
		provider.authority = packageName + ".providers.themeprovider";
		provider.metaData = new Bundle();
		// The folder path reaches ThemePackProvider through the provider's meta-data, under the
		// key folder.
		provider.metaData.putString("folder", folder.getPath());
		provider.applicationInfo = new ApplicationInfo();
		provider.applicationInfo.packageName = packageName;
		PackageInfo pack = new PackageInfo();
		pack.packageName = packageName;
		pack.applicationInfo = provider.applicationInfo;
		pack.providers = new ProviderInfo[] { provider };
		pack.signatures = new Signature[] { key };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
	}

	/**
	 * Signs this app with APP_KEY and clears the theme engine's and the Themes tab's static state,
	 * which Robolectric keeps between tests.
	 */
	public static void reset() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Replaces the signatures on the package manager's own record for this app, so later
		// signature checks see APP_KEY.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { APP_KEY };
		// These static arrays are filled with nulls in place rather than replaced, so they keep
		// their length.
		for (String name : new String[] { "layers", "clickConfigs", "tileBitmaps" })
			Arrays.fill((Object[]) field(ResourceManager.class, name).get(null), null);
		// The disclaimer flag is private, so it is cleared through reflection.
		field(ResourceManager.class, "disclaimerAccepted").set(null, false);
		ResourceManager.piracyDetected = false;
		ResourceManager.themeCount = 0;
		// refreshTheme runs only after the flags are cleared, so it reloads with no disclaimer
		// accepted and no piracy flag set.
		ResourceManager.refreshTheme(context);
		// Nulling the private instance field makes the next ThemeConfig start from scratch.
		field(ThemeConfig.class, "instance").set(null, null);
		ThemeConfig.resumed = false;
	}

	/** The texts the clock layer draws, sized and drawn as the clock widget does. */
	public static List<String> drawClock() {
		Context context = RuntimeEnvironment.getApplication();
		// The bitmap takes the background size of layer 0, the same index that drawLayer draws
		// below.
		Rect size = ResourceManager.getBackgroundDimensions(context, 0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888));
		ResourceManager.drawLayer(context, canvas, 0, System.currentTimeMillis());
		List<String> texts = new ArrayList<String>();
		// Only the canvas shadow's text history is collected, not the bitmaps; an empty list means
		// no text was drawn.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		return texts;
	}

	/** Starts the stand-in theme server on folder and points the app's two addresses at it. */
	public static ThemeServer serve(File folder) throws IOException {
		// getUrl is joined directly with client/ paths below, so it is expected to end with a
		// slash.
		ThemeServer server = new ThemeServer(0, folder);
		// commit writes synchronously, so the app reads the new addresses as soon as this returns.
		RuntimeEnvironment.getApplication().getSharedPreferences("Make Look Good", 0).edit()
				.putString("articlesUrl", server.getUrl() + "client/articles.xml")
				.putString("updateCheckUrl", server.getUrl() + "client/").commit();
		return server;
	}

	/** Clicks view and waits for what the click started. */
	public static void click(View view) throws InterruptedException {
		// The snapshot taken before the click lets awaitThreads tell which threads the click
		// started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		view.performClick();
		// Idling runs the work the click posted, which may be what starts the background threads.
		shadowOf(Looper.getMainLooper()).idle();
		awaitThreads(before);
	}

	/** MakeLookGood, then the Themes tab as its tab would start it, its background check done. */
	public static ThemeConfig openThemesTab() throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// MakeLookGood is set up first, as when the tab opens inside it; only the ThemeConfig
		// instance is returned.
		Robolectric.buildActivity(MakeLookGood.class).setup();
		ThemeConfig config = Robolectric.buildActivity(ThemeConfig.class).setup().get();
		awaitThreads(before);
		return config;
	}

	/**
	 * Waits for the app's threads started since before (unnamed; not the image loader's, which
	 * waits for work), then runs what they posted.
	 */
	public static void awaitThreads(Set<Thread> before) throws InterruptedException {
		// Joins only the threads that are new since before, carry the default Thread- name prefix
		// and are not ImageDownloadThread, each for at most 10 s; a thread still running after
		// that is left running.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")
					&& !thread.getClass().getSimpleName().equals("ImageDownloadThread"))
				thread.join(10000);
		// Idling afterwards delivers whatever the joined threads posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of the theme list: article titles, and separators as [title]. */
	public static List<String> rows(Activity config) {
		ListView list = (ListView) config.findViewById(R.id.ListLayout);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Article article = (Article) list.getItemAtPosition(i);
			// Position -1 marks an ordinary article; any other value is the string resource id of
			// a separator title, shown in brackets.
			rows.add(article.getPosition() == -1 ? article.getTitle() : "[" + config.getString(article.getPosition()) + "]");
		}
		return rows;
	}

	/**
	 * setAccessible lets the helpers read and write private statics; for a static field, get and
	 * set take null as the object.
	 */
	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static byte[] read(Context context, int id) throws IOException {
		try (InputStream in = context.getResources().openRawResource(id)) {
			return in.readAllBytes();
		}
	}

	private static void copy(Context context, int id, File folder, String name) throws IOException {
		try (InputStream in = context.getResources().openRawResource(id)) {
			// REPLACE_EXISTING lets a copy overwrite a file of the same name already in the
			// folder.
			Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
