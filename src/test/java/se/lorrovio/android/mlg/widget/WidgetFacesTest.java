/*
 * Checks what the clock, small clock and photo frame widgets show, and what a tap on them does. A
 * clock is a face PNG above a grid of alarm cells. Each cell opens the alarms screen and
 * broadcasts its layer and index. The photo frame draws the newest picture, whether it comes from
 * the camera's broadcast or from PhotoService's search, and a tap opens that picture. Without the
 * disclaimer, every widget is drawn grey and a tap opens the app.
 */
package se.lorrovio.android.mlg.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.mlg.widget.WidgetHost.app;
import static se.lorrovio.android.mlg.widget.WidgetHost.assertOpens;
import static se.lorrovio.android.mlg.widget.WidgetHost.broadcast;
import static se.lorrovio.android.mlg.widget.WidgetHost.drawn;
import static se.lorrovio.android.mlg.widget.WidgetHost.image;
import static se.lorrovio.android.mlg.widget.WidgetHost.lastBroadcast;
import static se.lorrovio.android.mlg.widget.WidgetHost.place;
import static se.lorrovio.android.mlg.widget.WidgetHost.tap;
import static se.lorrovio.android.mlg.widget.WidgetHost.view;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.mlg.clicked.GridClicked;
import se.lorrovio.android.mlg.listener.PhotoListener;
import se.lorrovio.android.mlg.main.MakeLookGood;
import se.lorrovio.android.mlg.service.PhotoService;
import se.lorrovio.android.mlg.service.TimeService;

/** The clock, small clock and photo frame widgets, and every widget before the disclaimer is accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetHost.HostAppWidgetManager.class, WidgetHost.HostImageView.class,
		WidgetHost.HostTethering.class })
public class WidgetFacesTest {

	@Before
	public void setUp() throws Exception {
		// Most tests need the disclaimer accepted. The disclaimer test resets again without it.
		WidgetHost.reset(true);
	}

	@Test
	public void clockFaceUnderAGridOfAlarmCells() {
		// The big clock is 480 by 300, with two rows of cells broadcasting under layer "0:".
		assertClock(ClockWidget.class, "clockwidget", 480, 300, 2, "0:");
	}

	@Test
	public void smallClockFaceUnderARowOfAlarmCells() {
		// The small clock is 480 by 150, with one row of cells under layer "5:".
		assertClock(SmallClockWidget.class, "smallclockwidget", 480, 150, 1, "5:");
	}

	/** The face PNG is shown under rows of six tile cells, each cell its own alarm click. */
	private static void assertClock(Class<? extends AppWidgetProvider> clock, String face, int width, int height,
			int rows, String layer) {
		View view = place(clock);
		// Placing a clock starts TimeService.
		assertEquals(TimeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		Bitmap shown = image(view, R.id.widget_img);
		// The face is read from a file whose name ends in the face name and then 0 or 1.
		assertTrue(shadowOf(shown).getDescription().matches("Bitmap for file:.*/" + face + "[01]\\.png"));
		assertEquals(width, shown.getWidth());
		assertEquals(height, shown.getHeight());
		List<String> clicks = new ArrayList<String>();
		List<String> expected = new ArrayList<String>();
		for (int row = 0; row < 3; row++) {
			// The grid has three rows. Rows past `rows` are GONE, and their cells are not tapped.
			assertEquals(row < rows ? View.VISIBLE : View.GONE, view.findViewById(GridClicked.rowIds[row]).getVisibility());
			for (int cell = 0; row < rows && cell < 6; cell++) {
				assertEquals(150, image(view, GridClicked.cellIds[row][cell]).getHeight());
				// Each cell opens the alarms screen and also sends a broadcast, which is read on
				// the next line.
				assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(view.findViewById(GridClicked.cellIds[row][cell])).getAction());
				clicks.add(lastBroadcast().getDataString());
				// A cell's data is its layer and then row times six plus cell. For example, on the
				// big clock, row 1 cell 2 gives "0:8".
				expected.add(layer + (row * 6 + cell));
			}
		}
		// The list comparison also checks that the cells broadcast in row-major order.
		assertEquals(expected, clicks);
	}

	/** A 320x240 picture in the device's DCIM folder. */
	private static File picture(String name) throws Exception {
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
		picture.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picture);
		// A blank 320 by 240 bitmap is written as a PNG, which is enough for the frame to decode
		// and place it.
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picture;
	}

	/** The picture drawn into the frame, scaled and turned. */
	private static final String FRAMED =
		"Bitmap\\|.*with width 40 and height 30 using matrix .*scale 7.75 7.0, rotate -15.0.* at \\(23,21\\)";

	@Test
	public void photoFrameShowsTheNewPictureAndATapViewsIt() throws Exception {
		place(PhotoWidget.class);
		// Placing the frame starts PhotoService.
		assertEquals(PhotoService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		Uri uri = Uri.fromFile(picture("new.png"));

		// Robolectric registers manifest receivers by their actions only, so the camera's typed
		// broadcast is addressed to the listener.
		broadcast(new Intent("com.android.camera.NEW_PICTURE").setDataAndType(uri, "image/png")
			.setClass(app(), PhotoListener.class));
		// The drawing is also the assertion's message, so a mismatch shows what was drawn.
		assertTrue(drawn(view(PhotoWidget.class)), drawn(view(PhotoWidget.class)).matches(FRAMED));
		Intent viewer = tap(view(PhotoWidget.class));
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// A tap opens the framed picture's URI in a viewer.
		assertEquals(uri, viewer.getData());
	}

	@Test
	public void photoFrameShowsTheNewestPhotoThatPhotoServiceFinds() throws Exception {
		place(PhotoWidget.class);
		Uri uri = Uri.fromFile(picture("found.png"));
		Robolectric.buildService(PhotoService.class).create().startCommand(0, 1);
		// The service's result is posted, so the looper is drained before the frame is read.
		ShadowLooper.idleMainLooper();
		assertTrue(drawn(view(PhotoWidget.class)), drawn(view(PhotoWidget.class)).matches(FRAMED));
		assertEquals(uri, tap(view(PhotoWidget.class)).getData());

		// A picture the camera takes later takes its place.
		uri = Uri.fromFile(picture("camera.png"));
		broadcast(new Intent("com.android.camera.NEW_PICTURE").setDataAndType(uri, "image/png")
			.setClass(app(), PhotoListener.class));
		// The camera's picture replaces the one the service found.
		assertEquals(uri, tap(view(PhotoWidget.class)).getData());
	}

	@Test
	public void beforeTheDisclaimerEveryWidgetIsGreyAndATapOpensTheApp() throws Exception {
		// The disclaimer flag is removed, so every widget takes its not-accepted path.
		WidgetHost.reset(false);
		Settings.System.putInt(app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		// Airplane mode and rotation are given values so the widgets that read them can draw.
		Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		List<Class<? extends AppWidgetProvider>> widgets = List.of(WifiWidget.class, WifiHotspotWidget.class,
			BluetoothWidget.class, BrightnessWidget.class, FlightmodeWidget.class, GPSWidget.class,
			OrientationWidget.class, SilentWidget.class, VibrateWidget.class, USBTetheringWidget.class, PhotoWidget.class);
		for (Class<? extends AppWidgetProvider> widget : widgets) {
			View view = place(widget);
			// Each toggle widget draws a single image through a ColorMatrixColorFilter, the grey
			// face.
			assertTrue(widget + ": " + drawn(view), drawn(view).matches("[^|]* with ColorMatrixColorFilter"));
			assertOpens(MakeLookGood.class, tap(view));
		}
		for (Class<? extends AppWidgetProvider> clock : List.of(ClockWidget.class, SmallClockWidget.class)) {
			View view = place(clock);
			// A clock without the disclaimer has no alarm grid, only a tap that opens the app.
			assertNull(view.findViewById(R.id.row0));
			assertOpens(MakeLookGood.class, tap(view));
		}
	}
}
