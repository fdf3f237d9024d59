/*
 * Checks that the main activity's menu has Help and About, that each opens its own dialog loading
 * a page from the app's assets, and that the dialog's OK closes it.
 */
package se.lorrovio.android.mlg.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import se.lorrovio.android.launcher.R;

/** The menu's Help and About open their pages; OK dismisses them. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {

	@Test
	public void helpAndAboutOpenTheirPagesAndOkDismisses() {
		MakeLookGood activity = Robolectric.buildActivity(MakeLookGood.class).setup().get();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		String[][] items = { { "Help", "help.html" }, { "About", "about.html" } };
		// The menu item id doubles as the dialog id: item 0 opens dialog 0 with help.html, item 1
		// opens dialog 1 with about.html.
		for (int id = 0; id < items.length; id++) {
			assertEquals(items[id][0], menu.findItem(id).getTitle().toString());
			activity.onOptionsItemSelected(menu.findItem(id));
			Dialog dialog = shadowOf(activity).getDialogById(id);
			assertTrue(dialog.isShowing());
			assertEquals("file:///android_asset/" + items[id][1],
					shadowOf((WebView) dialog.findViewById(R.id.DialogText)).getLastLoadedUrl());
			// The same loop then checks that OK dismisses each dialog before the next one is
			// opened.
			dialog.findViewById(R.id.DialogOk).performClick();
			assertFalse(dialog.isShowing());
		}
	}
}
