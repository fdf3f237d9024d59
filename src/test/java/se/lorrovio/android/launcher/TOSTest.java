/*
 * Runs the TOS activity through the widget configure flow in Robolectric. Quitting cancels,
 * accepting stores the disclaimer flag and returns OK, and a later configure returns OK with no
 * click at all.
 */
package se.lorrovio.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The disclaimer as the widgets' configure activity. */
@RunWith(RobolectricTestRunner.class)
public class TOSTest {

	private static TOS configure() {
		// Widget id 7 must come back unchanged in the result intent, which assertResult checks.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		return Robolectric.buildActivity(TOS.class, intent).setup().get();
	}

	private static void assertResult(TOS tos, int code) {
		// The activity has to finish itself, so the widget host gets its result without any
		// further step.
		assertTrue(tos.isFinishing());
		assertEquals(code, shadowOf(tos).getResultCode());
		assertEquals(7, shadowOf(tos).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void quitCancelsAcceptPlacesAndLaterPlacementsNeedNoDisclaimer() {
		TOS tos = configure();
		assertEquals("file:///android_asset/eula.html",
				shadowOf((WebView) tos.findViewById(R.id.DisclaimerText)).getLastLoadedUrl());
		tos.findViewById(R.id.DisclaimerQuit).performClick();
		assertResult(tos, Activity.RESULT_CANCELED);

		tos = configure();
		tos.findViewById(R.id.DisclaimerOk).performClick();
		assertResult(tos, Activity.RESULT_OK);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Make Look Good", 0)
				.getBoolean("USER_ACCEPTED_DISCLAIMER", false));

		// The flag stored by the accept above persists, so this third configure ends with
		// RESULT_OK during setup, with no button pressed.
		assertResult(configure(), Activity.RESULT_OK);
	}
}
