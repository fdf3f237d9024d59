/*
 * Starts the MakeLookGood activity with Robolectric and checks the tabs it builds, the info box it
 * exposes through static getters and the TimeService it starts. It also checks that the weather
 * widget's click intent selects the Settings tab, both when it starts the activity and when it
 * reaches an activity already running.
 */
package se.lorrovio.android.mlg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.lorrovio.android.mlg.service.TimeService;

@RunWith(RobolectricTestRunner.class)
public class MakeLookGoodTest {

	@Test
	public void startShowsBothTabsAndStartsTimeService() {
		MakeLookGood activity = Robolectric.buildActivity(MakeLookGood.class).setup().get();

		// The Themes tab is added first and shown; the Settings tab second.
		assertNotNull(shadowOf(activity.getTabHost()).getSpecByTag("MLG3"));
		assertNotNull(shadowOf(activity.getTabHost()).getSpecByTag("MLG1"));
		// MLG3 is the Themes tab and MLG1 the Settings tab; Themes is current after start.
		assertEquals("MLG3", activity.getTabHost().getCurrentTabTag());
		assertNotNull(MakeLookGood.getInfoBox());
		assertNotNull(MakeLookGood.getInfoBoxText());
		// The first service the activity starts is TimeService.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(TimeService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void weatherClickOpensTheSettingsTab() {
		Intent clicked = new Intent("se.lorrovio.android.mlg.WeatherWidget.WEATHER_CLICKED");
		// The click intent given at start selects the Settings tab.
		ActivityController<MakeLookGood> controller = Robolectric.buildActivity(MakeLookGood.class, clicked).setup();
		assertEquals("MLG1", controller.get().getTabHost().getCurrentTabTag());

		controller = Robolectric.buildActivity(MakeLookGood.class).setup();
		// The same intent delivered to a running activity through newIntent also selects the
		// Settings tab, so both paths are handled.
		controller.newIntent(clicked);
		assertEquals("MLG1", controller.get().getTabHost().getCurrentTabTag());
	}
}
