/*
 * Runs the Themes tab's update check against a local ThemeServer that serves client/articles.xml
 * from a temporary folder. serve() writes there a copy of the bundled list with a higher timeStamp
 * and extra articles, so opening the tab offers an update; openAndShowMe() accepts it and returns
 * the tab. The tests then check the rows shown, the stored list and timeStamp, the thumbnails
 * fetched afterwards and the errors for a broken list or an unreachable server. The disclaimer is
 * accepted in setUp, so the check runs as soon as the tab opens.
 */
package se.lorrovio.android.mlg.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ThemeKit;
import se.lorrovio.android.mlg.main.Article;
import se.lorrovio.android.mlg.main.MakeLookGood;
import standin.ThemeServer;

/** The update check against the stand-in theme server, and the article list download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ThemeKit.DeviceContentResolver.class)
public class ThemeUpdateTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private ThemeServer server;
	/**
	 * The list the server returns; each test writes it before opening the tab, and a test that
	 * writes nothing leaves the server with no list.
	 */
	private File served;

	@Before
	public void setUp() throws Exception {
		ThemeKit.reset();
		File folder = temp.newFolder();
		new File(folder, "client").mkdir();
		served = new File(folder, "client/articles.xml");
		server = ThemeKit.serve(folder);
		// Without the flag the disclaimer would hold back the list and the update check.
		context.getSharedPreferences("Make Look Good", 0).edit().putBoolean("USER_ACCEPTED_DISCLAIMER", true).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Serves the bundled list at timeStamp 2000 with the given articles added. */
	private void serve(String articles) throws Exception {
		String list;
		try (InputStream in = context.getResources().openRawResource(R.raw.articles)) {
			// The bundled list is read from the app's raw resources, so the served list matches it
			// except for the three replacements.
			list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// timeStamp 2000 is above the bundled 1000, so the check reports an update, and the
		// thumbnail base is pointed at the local server.
		list = list.replace("timeStamp=\"1000\"", "timeStamp=\"2000\"")
				.replace("https://themes.example/client/", server.getUrl() + "client/")
				.replace("</Articles>", articles + "</Articles>");
		Files.write(served.toPath(), list.getBytes(StandardCharsets.UTF_8));
	}

	private static String article(String title, String minimum) {
		// The package id is built from the title, so no served article is installed; minimum sets
		// the app version the article needs.
		return "<Article title=\"" + title + "\"><package id=\"se.lorrovio.android." + title + "\"/><version latest=\"1\" minimum=\""
				+ minimum + "\"/><Image thumb=\"" + title + ".jpg\"/><Blurb>b</Blurb><Body>b</Body><Buy string=\"Buy\"/></Article>";
	}

	/** Opens the tab; its update check must answer 1, and Show me downloads the list. */
	private ThemeConfig openAndShowMe() throws Exception {
		ThemeConfig config = ThemeKit.openThemesTab();
		// The update prompt is the latest AlertDialog; its positive button, Show me, starts the
		// download.
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.updateAvailable), shadowOf(update).getMessage().toString());
		ThemeKit.click(update.getButton(DialogInterface.BUTTON_POSITIVE));
		return config;
	}

	@Test
	public void newerServedListIsDownloadedStoredAndShown() throws Exception {
		// Nightfall needs version 1 and is listed; Future needs version 2 and is left out.
		serve(article("Nightfall", "1") + article("Future", "2"));
		ThemeConfig config = openAndShowMe();
		// Future needs a newer app: hidden, and the app-update box opens the app's market page.
		assertEquals("[[Installed], Gotham, Deluxe, [Available], Aviator, Lightspeed, Medieval, Mellow, Nightfall]",
				ThemeKit.rows(config).toString());
		assertEquals(2000, context.getSharedPreferences("Make Look Good", 0).getLong("timeStamp", 0));
		assertTrue(new String(Files.readAllBytes(context.getFileStreamPath("articles.xml").toPath()),
				StandardCharsets.UTF_8).contains("Nightfall"));
		assertEquals(context.getString(R.string.appUpdate), MakeLookGood.getInfoBoxText().getText().toString());
		MakeLookGood.getInfoBox().performClick();
		assertEquals("market://details?id=se.lorrovio.android.mlg",
				shadowOf(config).getNextStartedActivity().getDataString());

		// The stored list is now as new as the served one: no update is offered.
		ShadowAlertDialog.reset();
		ThemeKit.openThemesTab();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadedThumbnailsAreSavedAndKeptWithTheirArticles() throws Exception {
		serve("");
		// The tab is opened but the update is not yet accepted, so the thumbnail URLs can be
		// changed first.
		ThemeConfig config = ThemeKit.openThemesTab();
		// Gotham's thumbnail is no longer in files/; a slow host serves the thumbnails, answering
		// once the new list is laid out.
		File saved = context.getFileStreamPath("gotham_thumb.jpg");
		byte[] thumb = Files.readAllBytes(saved.toPath());
		saved.delete();
		// The latch holds every thumbnail response until the new list has been laid out, so the
		// drawable arrives after its row exists.
		CountDownLatch laidOut = new CountDownLatch(1);
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", exchange -> {
			try {
				laidOut.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, thumb.length);
			exchange.getResponseBody().write(thumb);
			exchange.close();
		});
		host.start();
		String list = new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8);
		// Points the served list's thumbnail base at the slow host instead of the ThemeServer.
		Files.write(served.toPath(), list.replace(server.getUrl() + "client/", "http://127.0.0.1:"
				+ host.getAddress().getPort() + "/").getBytes(StandardCharsets.UTF_8));
		try {
			ThemeKit.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
			// Running the main looper for a second lets the download finish and the list be
			// rebuilt before the host is released.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			laidOut.countDown();
			// Item 1 is the first row after the Installed header.
			Article gotham = (Article) config.themeList.getAdapter().getItem(1);
			assertEquals("Gotham", gotham.getTitle());
			// Polls for up to ten seconds, 100 tries of 100 ms, since the thumbnail is saved and
			// drawn off the test thread.
			for (int i = 0; i < 100 && (gotham.getDrawable() == null || saved.length() < thumb.length); i++)
				Thread.sleep(100);
			assertNotNull(gotham.getDrawable());
			assertEquals(thumb.length, saved.length());
		} finally {
			host.stop(0);
		}
	}

	@Test
	public void brokenListAndServerDownAreReported() throws Exception {
		// A list cut off mid-element still has a higher timeStamp, so the update is offered, but
		// parsing the download fails.
		Files.write(served.toPath(), "<Articles timeStamp=\"2000\"><Article".getBytes(StandardCharsets.UTF_8));
		openAndShowMe();
		assertEquals(context.getString(R.string.connectionError),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the server stopped, the check itself fails and only a toast is shown.
		server.stop();
		ThemeKit.openThemesTab();
		assertEquals(context.getString(R.string.couldNotConnect), ShadowToast.getTextOfLatestToast());
	}
}
