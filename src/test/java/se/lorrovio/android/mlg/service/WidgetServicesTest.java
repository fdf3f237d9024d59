/*
 * Covers the services that keep the widgets current. TimeService sets up a one-second poll and
 * redraws clocks on time ticks while the screen is on. It drops the poll when the screen goes off
 * and restores it, with a full redraw, when the screen comes back. PhotoService searches for the
 * newest picture and stores its file and a status index in PhotoWidget's statics, which the tests
 * read by reflection. Every test starts from `WidgetHost.reset(true)`, with the disclaimer
 * accepted.
 */
package se.lorrovio.android.mlg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.mlg.widget.WidgetHost.app;
import static se.lorrovio.android.mlg.widget.WidgetHost.broadcast;
import static se.lorrovio.android.mlg.widget.WidgetHost.drawn;
import static se.lorrovio.android.mlg.widget.WidgetHost.image;
import static se.lorrovio.android.mlg.widget.WidgetHost.place;
import static se.lorrovio.android.mlg.widget.WidgetHost.view;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.mlg.widget.ClockWidget;
import se.lorrovio.android.mlg.widget.GPSWidget;
import se.lorrovio.android.mlg.widget.PhotoWidget;
import se.lorrovio.android.mlg.widget.WidgetHost;

/** TimeService and TimeReceiver keeping the widgets fresh, and the photo frame's search (PhotoService). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetHost.HostAppWidgetManager.class, WidgetHost.HostImageView.class })
public class WidgetServicesTest {

	@Before
	public void setUp() throws Exception {
		WidgetHost.reset(true);
	}

	/** The file the placed clock shows now. */
	private static String face() {
		// The clock's image bitmap is described by the file it was decoded from, so a redraw that
		// changes the face changes this string.
		return shadowOf(image(view(ClockWidget.class), R.id.widget_img)).getDescription();
	}

	@Test
	public void timeServiceKeepsTheClocksFreshWhileTheScreenIsOn() {
		place(ClockWidget.class);
		LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched off before its widget is placed, so the redraw after screen-on can be
		// seen in that widget's drawing.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		place(GPSWidget.class);
		Robolectric.buildService(TimeService.class).create();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> poll = alarms.getScheduledAlarms();
		assertEquals(1, poll.size());
		// Creating the service schedules exactly one poll, repeating every 1000 ms.
		assertEquals(1000, poll.get(0).interval);

		String face = face();
		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		// A tick redraws the clock. The new face is kept for the checks that follow.
		assertNotEquals(face, face = face());
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Turning the screen off cancels the poll.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		broadcast(new Intent(Intent.ACTION_TIME_TICK));
		// With the screen off, a tick leaves the clock as it was.
		assertEquals(face, face());

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Turning the screen on redraws every widget, so the clock face changes and the GPS widget
		// now draws its on layer.
		assertNotEquals(face, face = face());
		assertEquals("bg|gps at (12,4)|on at (6,58)", drawn(view(GPSWidget.class)));
		poll = alarms.getScheduledAlarms();
		// Turning the screen on also schedules the poll again.
		assertEquals(1, poll.size());

		// The poll refreshes everything once the home screen comes to the front.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "home.screen";
		// The home intent is made to resolve to "home.screen", and that package's task is made the
		// running one, so the poll sees the home screen in front.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(home, launcher);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numRunning = 1;
		task.baseActivity = new ComponentName("home.screen", "home.screen.Home");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
		alarms.fireAlarm(poll.get(0));
		ShadowLooper.idleMainLooper();
		// A poll that fires while the home screen is in front redraws the clock.
		assertNotEquals(face, face());
	}

	@Test
	public void timeServiceStopsItsPollWhenDestroyed() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Destroying the service cancels the poll that creating it scheduled.
		Robolectric.buildService(TimeService.class).create().destroy();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	private static void startPhotoService() {
		// The service is created and sent one start command with start id 1.
		Robolectric.buildService(PhotoService.class).create().startCommand(0, 1);
	}

	private static void assertSource(File file, int index) throws Exception {
		assertEquals(file, WidgetHost.get(PhotoWidget.class, "file"));
		assertEquals(index, WidgetHost.get(PhotoWidget.class, "index"));
	}

	private static File photo(File dir, String name, long time) throws Exception {
		File file = new File(dir, name);
		file.createNewFile();
		// The modification time is what the search compares to pick the newest file.
		file.setLastModified(time);
		return file;
	}

	@Test
	public void photoServicePicksTheNewestImageOrReportsNone() throws Exception {
		// The device's DCIM folder is there but holds no pictures yet.
		startPhotoService();
		// An empty DCIM folder leaves no file and status index 2.
		assertSource(null, 2);

		// DCIM holding only a camera folder: the search goes down into it.
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		camera.mkdirs();
		photo(camera, "old.jpg", 1000000);
		File newest = photo(camera, "new.PNG", 3000000);
		photo(camera, "notes.txt", 5000000);
		startPhotoService();
		// The search picks the newer of the two images, and the upper-case ".PNG" still counts as
		// an image. "notes.txt" is newer still but is skipped. The status index is 3.
		assertSource(newest, 3);

		app().getSharedPreferences("ThemePreferences", 0).edit().putString("photoDir", camera.getPath() + "/gone").commit();
		startPhotoService();
		// A photo folder preference pointing at a folder that does not exist leaves no file and
		// status index 1.
		assertSource(null, 1);
	}
}
