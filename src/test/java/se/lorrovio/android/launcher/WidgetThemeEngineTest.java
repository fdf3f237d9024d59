/*
 * Renders small ThemeLayer XML snippets onto Robolectric bitmaps and reads back what was drawn.
 * The target bitmap's shadow description lists the bitmap draws, and an overridden canvas records
 * each text with its paint colour. Test bitmaps are named through their shadow descriptions, so
 * draws show up as names with coordinates. It also checks SectorGrid lookups, the clock's click
 * file, a truncated wifi layer, and that a photo element closes its stream.
 */
package se.lorrovio.android.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrovio.android.mlg.widget.WidgetHost.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.lorrovio.android.mlg.widget.WidgetHost;
import se.lorrovio.android.mlg.widget.WifiWidget;

/**
 * The theme engine under the widgets: what ThemeLayer draws for each element type the theme
 * files use, SectorGrid's cells, and a layer file that fails to parse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.HostAppWidgetManager.class)
public class WidgetThemeEngineTest {
	/**
	 * Indexed by the elements' id attribute: 0 is bg, 1 is hand, 2 is knob and 3 is a.
	 */
	private final Bitmap[] bitmaps = { named("bg", 72, 72), named("hand", 8, 120), named("knob", 16, 16), named("a", 10, 10) };
	/** The texts drawn, each with its colour. */
	private final List<String> texts = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		WidgetHost.reset(true);
	}

	private static Bitmap named(String name, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		shadowOf(bitmap).setDescription(name);
		return bitmap;
	}

	/** Draws a layer with the given elements; returns the drawings, one a line. */
	private String draw(String elements, long state, boolean clicked) {
		Bitmap target = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		texts.clear();
		Canvas canvas = new Canvas(target) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text + " " + Integer.toHexString(paint.getColor()));
				super.drawText(text, x, y, paint);
			}
		};
		// The state value chooses which state block draws, and clicked chooses between the click
		// and unclick marks.
		new ThemeLayer("<draw>" + elements + "</draw>").draw(app(), canvas, bitmaps, state, clicked);
		String drawn = shadowOf(target).getDescription();
		// The description's first line names the target bitmap itself; the rest hold one draw per
		// line, joined here with |, and no newline means nothing was drawn.
		return drawn.contains("\n") ? drawn.substring(drawn.indexOf('\n') + 1).replace('\n', '|') : "";
	}

	private static void use24Hours(boolean on) {
		// true makes elements with flags 0x100 draw and those with 0x80 skip, and false does the
		// reverse, as the tests below show.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("AMPM_FORMAT", on).commit();
	}

	@Test
	public void bitmapsStateBlocksAndClickMarks() {
		String layer = "<paint id='0' x='0' y='0'/><click id='3' x='1' y='2'/><unclick id='3' x='1' y='4'/>"
			+ "<state id='0'><paint id='1' x='5' y='6'/></state><state id='1'><paint id='2' x='7' y='8'/></state>"
			+ "<paint id='3' x='9' y='9' flags='0x80'/><paint id='3' x='8' y='8' flags='0x100'/>";
		use24Hours(true);
		// State 0, clicked, 24-hour: bg, the click mark at (1,2), the hand from the state 0 block,
		// and the 0x100 element at (8,8).
		assertEquals("bg|a at (1,2)|hand at (5,6)|a at (8,8)", draw(layer, 0, true));
		use24Hours(false);
		// State 1, not clicked, 12-hour: the unclick mark at (1,4), the knob from the state 1
		// block, and the 0x80 element at (9,9).
		assertEquals("bg|a at (1,4)|knob at (7,8)|a at (9,9)", draw(layer, 1, false));
		// State 2 matches no state block, so neither the hand nor the knob is drawn.
		assertEquals("bg|a at (1,4)|a at (9,9)", draw(layer, 2, false));
	}

	@Test
	public void handsAndTextsFollowTheClock() {
		String layer = "<hourhand id='1' x='36' y='36'/><minutehand id='1' x='36' y='36'/><knob id='2' x='36' y='36'/>"
			+ "<date x='1' y='2' size='12' color='0xFF0000' format=\"'24h'\" flags='0x100'/>"
			+ "<date x='1' y='2' size='12' color='0xFF0000' format=\"'12h'\" flags='0x80'/>"
			+ "<date x='1' y='2' size='12' color='0xFF0000' format='EEEE'/>"
			+ "<daylist x='1' y='2' size='10' color='0x111111' active='0x222222' flags='1'/>"
			+ "<string x='1' y='2' size='12' string='Hello' flags='1'/>";
		use24Hours(true);
		// Taking the time both before and after the draw lets the check pass if the minute changes
		// while drawing.
		Calendar before = Calendar.getInstance();
		String drawn = draw(layer, 0, false);
		Calendar after = Calendar.getInstance();
		assertTrue(drawn, drawn.matches(hands(before)) || drawn.matches(hands(after)));
		String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(after.getTime());
		// Full alpha is added to 0xFF0000, so the red texts are recorded as ffff0000.
		List<String> expected = new ArrayList<String>(List.of("24h ffff0000", today + " ffff0000"));
		for (String day : List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"))
			expected.add(day.toUpperCase() + (day.equals(today) ? " ff222222" : " ff111111"));
		// The string element has no colour attribute, so it draws in black, ff000000.
		expected.add("HELLO ff000000");
		assertEquals(expected, texts);
		use24Hours(false);
		draw(layer, 0, false);
		// In 12-hour mode the 24h date is skipped, so the 12h one comes first.
		assertEquals("12h ffff0000", texts.get(0));
	}

	/** The hour hand, the minute hand and the knob as drawn at a time; a hand at 0 degrees is not turned. */
	private static String hands(Calendar time) {
		// Hour hand: 30 degrees per hour plus half a degree per minute, with minute >> 1
		// truncating, so 10:25 gives 300 + 12 = 312; minute hand: 6 degrees per minute, so 25
		// gives 150; the 16-pixel knob centred on (36,36) lands at 28,28.
		return hand(time.get(Calendar.HOUR_OF_DAY) % 12 * 30 + (time.get(Calendar.MINUTE) >> 1)) + "\\|"
			+ hand(time.get(Calendar.MINUTE) * 6) + "\\|knob at \\(28,28\\)";
	}

	private static String hand(int angle) {
		// An unturned hand records plain coordinates, while a turned one records a rotate with the
		// float angle, for example rotate 312.0.
		return angle == 0 ? "hand at \\(-?\\d+,-?\\d+\\)" : "hand .*rotate " + (float) angle + ".*";
	}

	@Test
	public void sectorsAreZeroBasedAndMinusOneOutOfRange() {
		SectorGrid grid = new SectorGrid("<sectorgrid rows=\"2\" columns=\"3\"><sector>4</sector><sector>1</sector>"
			+ "<sector>2</sector><sector>3</sector><sector>5</sector><sector>6</sector></sectorgrid>");
		assertEquals(2, grid.getRows());
		assertEquals(3, grid.getColumns());
		// getSector returns the stored value minus one: index 0 holds 4 and gives 3, and index 5
		// holds 6 and gives 5.
		assertEquals(3, grid.getSector(0));
		assertEquals(5, grid.getSector(5));
		// Indexes outside 0 to 5 give -1.
		assertEquals(-1, grid.getSector(6));
		assertEquals(-1, grid.getSector(-1));

		// The clock's own click file, as the clock widget reads it.
		ResourceManager.isFullSizeLayer(app(), 0);
		// Index 11 holds 11 and index 12 is past the end, so it gives -1; an unknown layer such as
		// 21 also gives -1.
		assertEquals(11, ResourceManager.getClickValueAt(0, 11));
		assertEquals(-1, ResourceManager.getClickValueAt(0, 12));
		assertEquals(-1, ResourceManager.getClickValueAt(21, 0));
	}

	@Test
	public void aLayerFileThatFailsToParseLeavesTheWidgetOnItsPlainLayout() throws Exception {
		InputStream in = app().getResources().openRawResource(R.raw.wifi);
		String wifi = new Scanner(in).useDelimiter("\\A").next();
		// Keeps the text up to and including <state from the second state block's tag, so the XML
		// ends in the middle of a tag and cannot be parsed.
		String cut = wifi.substring(0, wifi.indexOf("<state id=\"1\">") + 6);
		((ThemeLayer[]) WidgetHost.get(ResourceManager.class, "layers"))[4] = new ThemeLayer(cut);

		View view = WidgetHost.place(WifiWidget.class);
		assertEquals("Wi-Fi", ((TextView) view.findViewById(R.id.label)).getText().toString());
		// With the broken layer in slot 4, the widget still shows its label and these draws.
		assertEquals("bg|wifi at (12,4)|on at (6,58)", WidgetHost.drawn(view));
	}

	@Test
	public void aPhotoElementClosesThePictureItReads() {
		final boolean[] closed = { false };
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real PNG, so the photo element has an image it can decode.
		named("photo", 32, 24).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// close is overridden only to record that it was called.
		shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		ThemeLayer layer = new ThemeLayer("<draw><photo x='23' y='21'/></draw>");
		// The picture comes from the URI set on the layer, not from the XML.
		layer.setImageUri(uri.toString());
		layer.draw(app(), new Canvas(named("frame", 72, 72)), bitmaps, 0, false);
		// Fails if drawing leaves the registered stream unclosed.
		assertTrue(closed[0]);
	}
}
