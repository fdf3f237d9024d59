package se.lorrovio.android.launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class ThemeLayer extends DefaultHandler {
    private String imageUri;
    private static String[] weekdayNames = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
    private boolean fullSize;
    private static boolean useAmPm = true;
    private static boolean useFahrenheit = true;
    private Vector elements;

    /**
     * Parse errors are only logged. The layer keeps whatever elements were added before the
     * failure.
     */
    public ThemeLayer(String xmlContent) {
        fullSize = false;

        try {
            elements = new Vector();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlContent.getBytes());
            org.xml.sax.InputSource source = new org.xml.sax.InputSource();
            source.setByteStream(inputStream);
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            javax.xml.parsers.SAXParser parser = factory.newSAXParser();
            org.xml.sax.XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(this);
            // External entities resolve to empty input instead of being loaded
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            reader.parse(source);
        } catch(Exception ex) {
            Log.d("PaintSequence", ex.toString());
        }
    }

    private static int getIntAttribute(Attributes atts, String name) {
        // A missing attribute gives 0. A non-numeric value throws, which ends the parse and is
        // caught in the constructor.
        return atts.getValue(name) != null ? Integer.parseInt(atts.getValue(name)) : 0;
    }

    // Flag bits: 2 shadow, 4 align left, 8 align right, 0x10 system font (0x40 bold),
    // 1 upper case, 0x20 lower case
    private static void drawText(String text, Paint paint, ElementSpec e, int color, Canvas canvas) {
        if ((e.frame & 2) != 0) {
            paint.setShadowLayer(2, 2, 1, 0xFF000000);
        } else {
            paint.setShadowLayer(0, 0, 0, 0);
        }
        paint.setTextSize((float) e.left);
        paint.setAntiAlias(true);
        // Text is always opaque, and any alpha byte in the color is discarded.
        paint.setColor(0xFF000000 | color);
        if ((e.frame & 4) != 0) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else if ((e.frame & 8) != 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
        }

        if ((e.frame & 0x10) != 0) {
            // Bold is honored only together with the system-font flag 0x10.
            if ((e.frame & 0x40) != 0) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
        } else {
            paint.setTypeface(ResourceManager.typeface);
        }

        // Upper case takes precedence when both case flags are set.
        if ((e.frame & 1) != 0) {
            canvas.drawText(text.toUpperCase(), (float) e.top, (float) e.right, paint);
        } else if ((e.frame & 0x20) != 0) {
            canvas.drawText(text.toLowerCase(), (float) e.top, (float) e.right, paint);
        } else {
            canvas.drawText(text, (float) e.top, (float) e.right, paint);
        }
    }

    private static String getStringAttribute(Attributes atts, String name) {
        return atts.getValue(name) != null ? atts.getValue(name) : "";
    }

    private static long getLongAttribute(Attributes atts, String name) {
        // Long.decode accepts "0x" or "#" for hex and a leading 0 for octal, so "0xFF8800" becomes
        // 16746496. Parsing as long lets values with the top bit set, such as 0xFF000000, fit
        // before they are cast to int.
        return atts.getValue(name) != null ? java.lang.Long.decode(atts.getValue(name)).longValue() : 0;
    }

    /**
     * This is the first element's width attribute. It requires at least one parsed element.
     */
    public final int getWidth() {
        return ((ElementSpec) elements.elementAt(0)).angle;
    }

    public final void draw(Context context, Canvas canvas, Bitmap[] bitmaps, long state, boolean active) {
        PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored preference is negated. With no stored value, useAmPm is true exactly when the
        // system is not in 24-hour format. These flags are static, so they are shared by every
        // layer and refreshed on each draw.
        useAmPm = !prefs.getBoolean("AMPM_FORMAT", DateFormat.is24HourFormat(context));
        useFahrenheit = !prefs.getBoolean("FAHRENHEIT", DateFormat.is24HourFormat(context));

        Calendar calendar = Calendar.getInstance();
        Matrix matrix = new Matrix();
        Rect r = new Rect();

        for (int i = 0; i < elements.size(); ++i) {
            ElementSpec e = (ElementSpec) elements.elementAt(i);
            // A fresh Paint per element keeps shadow, typeface and alignment from leaking into the
            // next element.
            Paint paint = new Paint();
            switch(e.typeCode) {
            case 0: // bitmap, limited by the 0x80 / 0x100 flags
                if (bitmaps[e.slot] != null) {
                    // Flag 0x80 limits the bitmap to 12-hour mode and 0x100 limits it to 24-hour
                    // mode. With neither flag set it is always drawn.
                    if (((e.frame & 0x80)==0 || useAmPm) && ((e.frame & 0x100)==0 || !useAmPm)) {
                        canvas.drawBitmap(bitmaps[e.slot],(float)e.top,(float)e.right, paint);
                    }
                }
                break;
            case 1: // start of a block drawn only for the matching state
                // A type-1 element opens a block that is drawn only when its id equals state.
                // Otherwise the loop below skips to the next type-2 element, and the for loop's
                // ++i then moves past it. A type-1 element must be followed somewhere by a type-2
                // element, or elementAt runs off the end and throws.
                if (e.slot == state) {
                    // Items up to the closing element are drawn normally
                }
                else {
                    // Skip ahead to the closing element (type 2)
                    while (((ElementSpec) elements.elementAt(++i)).typeCode != 2);
                }
                break;

            case 2:
                break;
            case 3:
                if (active) {
                    canvas.drawBitmap(bitmaps[e.slot],(float)e.top,(float)e.right, paint);
                }
                break;
            case 4:
                if (!active) {
                    canvas.drawBitmap(bitmaps[e.slot],(float)e.top,(float)e.right, paint);
                }
                break;
            case 6: // bitmap rotated by the current minute
                long m = calendar.get(Calendar.MINUTE);
                canvas.save();
                canvas.setDrawFilter(filter);
                matrix.reset();
                // Each minute is 6 degrees, so :15 points at 90 degrees.
                matrix.postRotate(m * 6L);
                Bitmap rotBitmap = Bitmap.createBitmap(bitmaps[e.slot], 0, 0, bitmaps[e.slot].getWidth(),
                        bitmaps[e.slot].getHeight(), matrix, true);
                // Rotating enlarges the bitmap's bounds, so the copy is offset by half its own
                // size. This keeps (x, y) as the center of the hand whatever the angle.
                canvas.drawBitmap(rotBitmap, (float) e.top - (rotBitmap.getWidth() >> 1),
                        (float) e.right - (rotBitmap.getHeight() >> 1), paint);
                canvas.restore();
                break;
            case 7: // bitmap rotated by the current hour
                long h = calendar.get(Calendar.HOUR_OF_DAY) % 12;
                canvas.save();
                canvas.setDrawFilter(filter);
                matrix.reset();
                // Each hour is 30 degrees, plus half a degree per minute. At 3:40 the rotation is
                // 90 + 20 = 110 degrees.
                matrix.postRotate(h * 30L + (calendar.get(Calendar.MINUTE) >> 1));
                Bitmap hourBitmap = Bitmap.createBitmap(bitmaps[e.slot], 0, 0, bitmaps[e.slot].getWidth(),
                        bitmaps[e.slot].getHeight(), matrix, true);
                canvas.drawBitmap(hourBitmap, (float) e.top - (hourBitmap.getWidth() >> 1),
                        (float) e.right - (hourBitmap.getHeight() >> 1), paint);
                canvas.restore();
                break;
            case 8: // centered bitmap
                if (bitmaps[e.slot] != null) {
                        canvas.save();
                        canvas.drawBitmap(bitmaps[e.slot], (float) e.top - (bitmaps[e.slot].getWidth() >> 1),
                                (float) e.right - (bitmaps[e.slot].getHeight() >> 1), paint);
                        canvas.restore();
                }
                break;
            case 9: // formatted current time
                    canvas.save();
                    // format is a SimpleDateFormat pattern. The English locale keeps month and day
                    // names in English whatever the device language.
                    SimpleDateFormat formatter = new SimpleDateFormat(e.text, Locale.ENGLISH);
                    String formatString = formatter.format(calendar.getTime());
                    // Flag 0x100 shows the text only in 24-hour mode, and 0x80 only in 12-hour
                    // mode. If both are set, 0x100 wins.
                    if ((e.frame & 0x100) != 0) {
                        if (!useAmPm) {
                            drawText(formatString, paint, e, (int)e.startTime, canvas);
                        }
                    } else if ((e.frame & 0x80) == 0 || useAmPm) {
                        drawText(formatString, paint, e, (int)e.startTime, canvas);

                    }
                    canvas.restore();
                break;
            case 10: // list of weekdays, today in the active color
                canvas.save();
                for (int d = 0; d < 7; ++d) {
                    // Calendar numbers days Sunday=1 through Saturday=7, but weekdayNames starts
                    // at Monday. Adding 5 modulo 7 converts between them: Monday (2) gives 7 % 7 =
                    // 0, and Sunday (1) gives 6. Today's row uses the "active" color, and every
                    // other row uses "color".
                    int color = (d == (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) ? (int)e.endTime : (int)e.startTime;
                    if ((e.frame & 2) != 0) {
                        paint.setShadowLayer(2, 2, 1, 0xFF000000);
                    } else {
                        paint.setShadowLayer(0, 0, 0, 0);
                    }
                    paint.setTypeface(ResourceManager.typeface);
                    paint.setTextSize((float) e.left);
                    paint.setAntiAlias(true);
                    paint.setColor(0xFF000000 | color);
                    paint.setTextAlign(Paint.Align.CENTER);
                    if ((e.frame & 1) != 0) {
                        // Rows stack downward, each size + 3 pixels below the last. With size 20,
                        // Sunday lands at y + 138.
                        canvas.drawText(weekdayNames[d].toUpperCase(), (float) e.top, (float) e.right + (e.left + 3) * d,
                                paint);
                    } else {
                        canvas.drawText(weekdayNames[d], (float) e.top, (float) e.right + (e.left + 3) * d, paint);
                    }
                }
                canvas.restore();

                break;
            case 11: // weather symbol bitmap
                    // An id of 0 means the current forecast, and any other id counts days ahead.
                    // Symbol numbers are 1-based, so the bitmap index is one lower.
                    Forecast forecast = e.slot == 0 ? WeatherManager.getCurrentForecast() : WeatherManager.getForecastAfterDays(e.slot);
                    if (forecast != null) {
                        canvas.save();
                        canvas.setDrawFilter(filter);
                        // The width by height box is centered on (x, y). Width 64 at x 100 spans
                        // 68 to 132.
                        r.left = e.top - (e.angle / 2);
                        r.top = e.right - (e.alpha / 2);
                        r.right = r.left + e.angle;
                        r.bottom = r.top + e.alpha;
                        canvas.drawBitmap(ResourceManager.getWallpaperBitmap(forecast.symbolNumber - 1), null, r, paint);
                        canvas.restore();
                    }
                break;
            case 12: // temperature
                canvas.save();
                forecast = e.zIndex == 0 ? WeatherManager.getCurrentForecast() : WeatherManager
                        .getForecastAfterDays(e.zIndex);
                if (forecast != null) {
                    int temperature = forecast.temperature;
                    if (useFahrenheit) {
                        // Integer math truncates toward zero. 21 gives 189/5 = 37, plus 32 = 69.
                        // -5 gives -9 + 32 = 23.
                        temperature = temperature*9/5 + 32;
                    }
                    String formatedString = temperature + "°";
                    if (e.nextUpdate != e.lastUpdate) {
                        // When warm and cold colors differ, a temperature above zero uses
                        // warmcolor and zero or below uses coldcolor. The test uses the Celsius
                        // value, even when Fahrenheit is shown.
                        drawText(formatedString, paint, e, forecast.temperature > 0 ? (int)e.nextUpdate : (int)e.lastUpdate, canvas);
                    } else {
                        drawText(formatedString, paint, e, (int)e.startTime, canvas);
                    }
                }
                canvas.restore();
                break;
            case 13: // forecast day name
                canvas.save();
                forecast = e.zIndex == 0 ? WeatherManager.getCurrentForecast() : WeatherManager
                        .getForecastAfterDays(e.zIndex);
                if (forecast != null) {
                    // The pattern "EEE" selects the short weekday. Anything else, including a
                    // missing format, gives the full name. Index 0 always shows "Today".
                    String formatedString = e.zIndex == 0 ? "Today" : (e.text != null && e.text.equals("EEE") ? forecast.weekday : forecast.weekdayName);
                    drawText(formatedString, paint, e, (int) e.startTime, canvas);
                }
                canvas.restore();
                break;
            case 14: // weather symbol name
                forecast = e.zIndex == 0 ? WeatherManager.getCurrentForecast() : WeatherManager.getForecastAfterDays(e.zIndex);
                if (forecast != null) {
                    canvas.save();
                    drawText(forecast.symbolName, paint, e, (int)e.startTime, canvas);
                    canvas.restore();
                }
                break;
            case 15: // shown while no forecast is available
                canvas.save();
                if (WeatherManager.getCurrentForecast() == null) {
                    // This text is drawn only until a current forecast exists.
                    drawText("Downloading weather...", paint, e, (int)e.startTime, canvas);
                }
                canvas.restore();
                break;

            case 16: // fixed text
                canvas.save();
                drawText(e.label, paint, e, (int)e.startTime, canvas);
                canvas.restore();
                break;
            case 17: // hour pie chart
                canvas.save();
                long hour = calendar.get(Calendar.HOUR_OF_DAY) % 12;
                Path path = new Path();
                paint.setAntiAlias(true);
                // A nonzero width turns the pie into a ring of that thickness. The outer circle is
                // added clockwise and the inner one counterclockwise, so the inner area is cut out
                // of the clip. For example, radius 50 and width 10 leave a ring between radii 40
                // and 50.
                if (e.angle != 0) {
                    int iRadius = e.bottom - e.angle;
                    path.reset();
                    path.addCircle((float) e.top, (float) e.right, (float) e.bottom, Path.Direction.CW);
                    path.addCircle((float) e.top, (float) e.right, (float) iRadius, Path.Direction.CCW);
                    canvas.clipPath(path);
                }
                // Arc angles start at 3 o'clock and run clockwise, so this reduces to hourAngle -
                // 90, with 12 o'clock at -90. At 3:00 start is 0. The first arc (bgcolor) sweeps
                // 270 degrees from the hand back to 12. The second arc (fgcolor) sweeps the
                // elapsed 90 degrees from 12 to the hand.
                float start = 90 + (hour * 30 + (calendar.get(Calendar.MINUTE) >> 1)) - 180;
                ArcShape arcShape = new ArcShape(start, 270 - start);

                ShapeDrawable drawArc = new ShapeDrawable(arcShape);
                drawArc.setBounds(e.top - e.bottom, e.right - e.bottom, e.top + e.bottom, e.right + e.bottom);
                drawArc.getPaint().setAntiAlias(true);
                drawArc.getPaint().setColor(0xFF000000 | (int)e.lastUpdate);
                // The paint color is forced opaque, and the color's top byte is applied separately
                // as the alpha. A color written without an alpha byte, such as 0xFF0000, is
                // therefore drawn fully transparent.
                drawArc.setAlpha((int)((e.lastUpdate >> 24) & 0xFF));
                drawArc.draw(canvas);

                ArcShape arcShape2 = new ArcShape(-90, start + 90);

                ShapeDrawable drawArc2 = new ShapeDrawable(arcShape2);
                drawArc2.setBounds(e.top - e.bottom, e.right - e.bottom, e.top + e.bottom, e.right + e.bottom);
                drawArc2.getPaint().setColor(0xFF000000 | (int)e.nextUpdate);
                drawArc2.getPaint().setAntiAlias(true);
                drawArc2.setAlpha((int)((e.nextUpdate >> 24) & 0xFF));
                drawArc2.draw(canvas);

                canvas.restore();
                break;
            case 18: // minute pie chart
                canvas.save();
                path = new Path();
                paint.setAntiAlias(true);
                if (e.angle != 0) {
                    int iRadius = e.bottom - e.angle;
                    path.reset();
                    path.addCircle((float) e.top, (float) e.right, (float) e.bottom, Path.Direction.CW);
                    path.addCircle((float) e.top, (float) e.right, (float) iRadius, Path.Direction.CCW);
                    canvas.clipPath(path);
                }
                // Each minute is 6 degrees, offset so that :00 sits at 12 o'clock. At :15
                // startAngle is 0, the fgcolor arc covers the first quarter, and the bgcolor arc
                // covers the rest.
                float startAngle = calendar.get(Calendar.MINUTE) * 6 - 90;
                ArcShape arcShape3 = new ArcShape(startAngle, 270 - startAngle);
                ShapeDrawable drawArc3 = new ShapeDrawable(arcShape3);
                drawArc3.setBounds(e.top - e.bottom, e.right - e.bottom, e.top + e.bottom, e.right + e.bottom);
                drawArc3.getPaint().setAntiAlias(true);
                drawArc3.getPaint().setColor(0xFF000000 | (int)e.lastUpdate);
                drawArc3.setAlpha((int)((e.lastUpdate >> 24) & 0xFF));
                drawArc3.draw(canvas);
                ArcShape arcShape4 = new ArcShape(-90, startAngle + 90);
                ShapeDrawable drawArc4 = new ShapeDrawable(arcShape4);
                drawArc4.setBounds(e.top - e.bottom, e.right - e.bottom, e.top + e.bottom, e.right + e.bottom);
                drawArc4.getPaint().setColor(0xFF000000 | (int)e.nextUpdate);
                drawArc4.getPaint().setAntiAlias(true);
                drawArc4.setAlpha((int)((e.nextUpdate >> 24) & 0xFF));
                drawArc4.draw(canvas);
                canvas.restore();
                break;
            case 19: // location name
                if (WeatherManager.locationName != null && WeatherManager.locationName.length() > 0) {
                    drawText(WeatherManager.locationName, paint, e, (int) e.startTime, canvas);
                }
                break;
            case 20: // scaled and tilted photo from the image uri
                // setImageUri must have been called before a type-20 element is drawn.
                Uri imageFileUri = Uri.parse(imageUri); 
                ContentResolver resolver = context.getContentResolver();
                InputStream fileInputStream = null;
                try {
                    fileInputStream = resolver.openInputStream(imageFileUri);
                } catch (FileNotFoundException e3) {
                    e3.printStackTrace();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding at 1/8 size in each dimension loads 1/64 of the pixels.
                options.inSampleSize = 8;
                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    matrix = new Matrix();
                    // The image is stretched to 310 by 210 whatever its aspect ratio, then turned
                    // 15 degrees counterclockwise.
                    float scaleWidth = ((float) 310) / width;
                    float scaleHeight = ((float) 210) / height;

                    // resize the bit map
                    matrix.postScale(scaleWidth, scaleHeight);
                    // rotate the Bitmap
                    matrix.postRotate(-15);

                    // recreate the new Bitmap
                    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    canvas.drawBitmap(resizedBitmap, (float) e.top, (float) e.right, paint);
                }
                break;
            default:
                // Unknown types are logged and skipped, and drawing continues with the next
                // element.
                Log.d("PaintSequence","Unknown tag " + e.typeCode);
                break;
            }
        }
    }

    public final void setImageUri(String uri) {
        imageUri = uri;
    }

    /**
     * This is the first element's height attribute. It requires at least one parsed element.
     */
    public final int getHeight() {
        return ((ElementSpec) elements.elementAt(0)).alpha;
    }

    public final boolean isFullSize() {
        return fullSize;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
    }

    @Override
    public final void endDocument() {
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        // Every closing tag appends an end entry, including the closing tags of draw and fullsize.
        // The list therefore interleaves start and end entries.
        elements.add(new ElementSpec(this, "end"));
    }

    @Override
    public final void startDocument() {
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        // The draw element adds no start entry. A fullsize element must carry a value attribute,
        // which turns full size on only when it is "yes" in any case.
        if (!localName.equals("draw")) {
            if (localName.equals("fullsize")) {
                if (atts.getValue("value").equalsIgnoreCase("yes")) {
                    fullSize = true;
                }
            } else {
                ElementSpec e = new ElementSpec(this, localName);
                int attsCount = atts.getLength();

                // Attributes are packed into fields with different names. x goes to top, y to
                // right, size to left, color to startTime, active to endTime, width to angle,
                // height to alpha, flags to frame and radius to bottom. warmcolor and fgcolor
                // share nextUpdate, and coldcolor and bgcolor share lastUpdate. If both of a pair
                // are present, whichever comes later wins. Unknown attributes are ignored.
                for (int attrIndex = 0; attrIndex < attsCount; attrIndex++) {
                    String attName = atts.getLocalName(attrIndex);
                    if (attName.equals("id")) {
                        e.slot = getIntAttribute(atts, attName);
                    } else if (attName.equals("x")) {
                        e.top = getIntAttribute(atts, attName);
                    } else if (attName.equals("y")) {
                        e.right = getIntAttribute(atts, attName);
                    } else if (attName.equals("format")) {
                        e.text = getStringAttribute(atts, attName);
                    } else if (attName.equals("color")) {
                        e.startTime = getLongAttribute(atts, attName);
                    } else if (attName.equals("warmcolor")) {
                        e.nextUpdate = getLongAttribute(atts, attName);
                    } else if (attName.equals("coldcolor")) {
                        e.lastUpdate = getLongAttribute(atts, attName);
                    } else if (attName.equals("size")) {
                        e.left = getIntAttribute(atts, attName);
                    } else if (attName.equals("flags")) {
                        e.frame = (int)getLongAttribute(atts, attName);        
                    } else if (attName.equals("active")) {
                        e.endTime = getLongAttribute(atts, attName);
                    } else if (attName.equals("width")) {
                        e.angle = getIntAttribute(atts, attName);
                    } else if (attName.equals("height")) {
                        e.alpha = getIntAttribute(atts, attName);
                    } else if (attName.equals("index")) {
                        e.zIndex = getIntAttribute(atts, attName);
                    } else if (attName.equals("string")) {
                        e.label = getStringAttribute(atts, attName);
                    } else if (attName.equals("radius")) {
                        e.bottom = getIntAttribute(atts, attName);
                    } else if (attName.equals("bgcolor")) {
                        e.lastUpdate = getLongAttribute(atts, attName);
                    } else if (attName.equals("fgcolor")) {
                        e.nextUpdate = getLongAttribute(atts, attName);
                    } else if (attName.equals("type")) {
                        if (getStringAttribute(atts, attName).equals("piechart")) {
                            e.frameIndex = 1;
                        }
                    }
                }
                elements.add(e);
            }
        }
    }
}
