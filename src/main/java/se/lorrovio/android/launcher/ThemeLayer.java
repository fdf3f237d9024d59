/*
 * Parses an XML theme description into an ordered list of ElementSpec entries and paints them onto
 * a Canvas as bitmaps, clock hands, pie charts, dates, weekday lists, weather data and a photo.
 * The constructor runs a SAX parse with the object itself as content handler. startElement turns
 * each tag's attributes into an entry, endElement appends a closing entry for every end tag, and a
 * fullsize tag only sets a flag. draw then walks that list in order on each call, reading the
 * current time once, the AM/PM and Fahrenheit preferences, and forecasts from WeatherManager.
 * getWidth and getHeight read the first entry, so the parse must have produced at least one.
 */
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

/**
 * Extends DefaultHandler so the same object both fills elements during parsing and later paints
 * from it.
 */
public final class ThemeLayer extends DefaultHandler {
    private String imageUri;
    /**
     * Monday-first order is required by the DAY_LIST index mapping in draw, which converts
     * Calendar's Sunday-first numbering to this order.
     */
    private static String[] weekdayNames = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
    private boolean fullSize;
    /**
     * Static, so the value is shared by every instance and overwritten at the start of each draw
     * call.
     */
    private static boolean useAmPm = true;
    private static boolean useFahrenheit = true;
    /**
     * Holds ElementSpec entries in document order; draw depends on that order to find the closing
     * entry of a state block.
     */
    private Vector elements;

    public ThemeLayer(String xmlContent) {
        fullSize = false;

        try {
            elements = new Vector();
            // getBytes uses the platform default charset, so non-ASCII text in the theme is
            // decoded under that charset.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlContent.getBytes());
            org.xml.sax.InputSource source = new org.xml.sax.InputSource();
            source.setByteStream(inputStream);
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which startElement and its
            // attribute loop match on.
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
            // Any parse or attribute error ends parsing here; elements keeps only the entries
            // appended before the failure, and may be empty if the failure came first.
            Log.d("PaintSequence", ex.toString());
        }
    }

    private static int getIntAttribute(Attributes atts, String name) {
        // A missing attribute yields 0. Values must be plain decimal; anything else throws
        // NumberFormatException, which ends the whole parse through the constructor's catch.
        return atts.getValue(name) != null ? Integer.parseInt(atts.getValue(name)) : 0;
    }

    // Flag bits: 2 shadow, 4 align left, 8 align right, 0x10 system font (0x40 bold),
    // 1 upper case, 0x20 lower case
    private static void drawText(String text, Paint paint, ElementSpec e, int color, Canvas canvas) {
        // Checks run in a fixed order: 4 is tested before 8, so setting both gives left alignment;
        // 1 is tested before 0x20, so setting both gives upper case. Example: flags 0x16 =
        // 2|4|0x10 draws shadowed, left-aligned text in Typeface.DEFAULT.
        if ((e.flags & 2) != 0) {
            paint.setShadowLayer(2, 2, 1, 0xFF000000);
        } else {
            paint.setShadowLayer(0, 0, 0, 0);
        }
        paint.setTextSize(e.size);
        paint.setAntiAlias(true);
        // The top byte of color is always forced to 0xFF, so text is drawn fully opaque whatever
        // alpha the theme gives.
        paint.setColor(0xFF000000 | color);
        if ((e.flags & 4) != 0) {
            paint.setTextAlign(Paint.Align.LEFT);
        } else if ((e.flags & 8) != 0) {
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
        }

        if ((e.flags & 0x10) != 0) {
            if ((e.flags & 0x40) != 0) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                paint.setTypeface(Typeface.DEFAULT);
            }
        } else {
            paint.setTypeface(ResourceManager.typeface);
        }

        if ((e.flags & 1) != 0) {
            canvas.drawText(text.toUpperCase(), e.x, e.y, paint);
        } else if ((e.flags & 0x20) != 0) {
            canvas.drawText(text.toLowerCase(), e.x, e.y, paint);
        } else {
            canvas.drawText(text, e.x, e.y, paint);
        }
    }

    private static String getStringAttribute(Attributes atts, String name) {
        return atts.getValue(name) != null ? atts.getValue(name) : "";
    }

    private static long getLongAttribute(Attributes atts, String name) {
        // Long.decode accepts "0x", "#" and leading-zero octal forms. A long is used because
        // colors with an alpha byte, such as 0x80FFFFFF (2164260863), do not fit a positive int;
        // pie charts later read that top byte as alpha.
        return atts.getValue(name) != null ? java.lang.Long.decode(atts.getValue(name)).longValue() : 0;
    }

    public final int getWidth() {
        // Entry 0 is whichever entry was appended first, normally the first tag other than draw or
        // fullsize. An empty list makes elementAt throw.
        return ((ElementSpec) elements.elementAt(0)).width;
    }

    public final void draw(Context context, Canvas canvas, Bitmap[] bitmaps, long state, boolean active) {
        // Turns on bitmap filtering on canvases where it is set, so rotated and scaled bitmaps are
        // smoothed.
        PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // useAmPm is true only when the AMPM_FORMAT preference is false. When the preference is
        // unset, the default is the system 24-hour setting, so a 24-hour device with no preference
        // gets useAmPm false.
        useAmPm = !prefs.getBoolean("AMPM_FORMAT", DateFormat.is24HourFormat(context));
        useFahrenheit = !prefs.getBoolean("FAHRENHEIT", DateFormat.is24HourFormat(context));

        // One Calendar snapshot per draw, so every time-based element shows the same instant.
        Calendar calendar = Calendar.getInstance();
        Matrix matrix = new Matrix();
        Rect r = new Rect();

        for (int i = 0; i < elements.size(); ++i) {
            ElementSpec e = (ElementSpec) elements.elementAt(i);
            // A fresh Paint for each entry keeps shadow, typeface and alignment from carrying over
            // from one entry to the next.
            Paint paint = new Paint();
            switch(e.typeCode) {
            case ElementSpec.SPR_PAINT: // bitmap, limited by the 0x80 / 0x100 flags
                if (bitmaps[e.id] != null) {
                    // An entry with 0x80 is drawn only when useAmPm is true, and one with 0x100
                    // only when it is false. An entry with both flags is never drawn; one with
                    // neither is always drawn.
                    if (((e.flags & 0x80)==0 || useAmPm) && ((e.flags & 0x100)==0 || !useAmPm)) {
                        canvas.drawBitmap(bitmaps[e.id],e.x,e.y, paint);
                    }
                }
                break;
            case ElementSpec.SPR_STATE: // start of a block drawn only for the matching state
                // A type-1 element opens a block that is drawn only when its id equals state.
                // Otherwise the loop below skips to the next type-2 element, and the for loop's
                // ++i then moves past it. A type-1 element must be followed somewhere by a type-2
                // element, or elementAt runs off the end and throws.
                if (e.id == state) {
                    // Items up to the closing element are drawn normally
                }
                else {
                    // Skip ahead to the closing element (type 2)
                    while (((ElementSpec) elements.elementAt(++i)).typeCode != ElementSpec.SPR_END);
                }
                break;

            case ElementSpec.SPR_END:
                break;
            // SPR_CLICK draws only when active and SPR_UNCLICK only when not, so a pair placed at
            // the same point swaps images with the active argument.
            case ElementSpec.SPR_CLICK:
                if (active) {
                    canvas.drawBitmap(bitmaps[e.id],e.x,e.y, paint);
                }
                break;
            case ElementSpec.SPR_UNCLICK:
                if (!active) {
                    canvas.drawBitmap(bitmaps[e.id],e.x,e.y, paint);
                }
                break;
            case ElementSpec.SPR_MINUTE_HAND: // bitmap rotated by the current minute
                long m = calendar.get(Calendar.MINUTE);
                canvas.save();
                canvas.setDrawFilter(filter);
                matrix.reset();
                // Six degrees per minute, clockwise: minute 15 gives 90°, a quarter turn.
                matrix.postRotate(m * 6L);
                Bitmap rotBitmap = Bitmap.createBitmap(bitmaps[e.id], 0, 0, bitmaps[e.id].getWidth(),
                        bitmaps[e.id].getHeight(), matrix, true);
                // A rotated createBitmap grows its bounds to fit the rotated image, so half the
                // result's size is subtracted to keep its center on (e.x, e.y) at any angle.
                canvas.drawBitmap(rotBitmap, e.x - (rotBitmap.getWidth() >> 1),
                        e.y - (rotBitmap.getHeight() >> 1), paint);
                canvas.restore();
                break;
            case ElementSpec.SPR_HOUR_HAND: // bitmap rotated by the current hour
                // Hours fold to 0–11 so that one turn covers twelve hours.
                long h = calendar.get(Calendar.HOUR_OF_DAY) % 12;
                canvas.save();
                canvas.setDrawFilter(filter);
                matrix.reset();
                // 30° per hour plus half a degree per minute, with the halving done by integer
                // shift. Example: 14:41 gives h = 2 and 41 >> 1 = 20, so 60 + 20 = 80°.
                matrix.postRotate(h * 30L + (calendar.get(Calendar.MINUTE) >> 1));
                Bitmap hourBitmap = Bitmap.createBitmap(bitmaps[e.id], 0, 0, bitmaps[e.id].getWidth(),
                        bitmaps[e.id].getHeight(), matrix, true);
                canvas.drawBitmap(hourBitmap, e.x - (hourBitmap.getWidth() >> 1),
                        e.y - (hourBitmap.getHeight() >> 1), paint);
                canvas.restore();
                break;
            case ElementSpec.SPR_KNOB: // centered bitmap
                if (bitmaps[e.id] != null) {
                        canvas.save();
                        // Centered on (e.x, e.y) by subtracting half the bitmap's size; entries
                        // whose bitmap is null are skipped.
                        canvas.drawBitmap(bitmaps[e.id], e.x - (bitmaps[e.id].getWidth() >> 1),
                                e.y - (bitmaps[e.id].getHeight() >> 1), paint);
                        canvas.restore();
                }
                break;
            case ElementSpec.SPR_DATE: // formatted current time
                    canvas.save();
                    // e.format is used as a SimpleDateFormat pattern. Locale.ENGLISH keeps month
                    // and day names in English on any device locale.
                    SimpleDateFormat formatter = new SimpleDateFormat(e.format, Locale.ENGLISH);
                    String formatString = formatter.format(calendar.getTime());
                    // 0x100 is tested first, so an entry with both flags behaves as 0x100-only and
                    // is drawn only when useAmPm is false.
                    if ((e.flags & 0x100) != 0) {
                        if (!useAmPm) {
                            drawText(formatString, paint, e, (int)e.color, canvas);
                        }
                    } else if ((e.flags & 0x80) == 0 || useAmPm) {
                        drawText(formatString, paint, e, (int)e.color, canvas);

                    }
                    canvas.restore();
                break;
            case ElementSpec.SPR_DAY_LIST: // list of weekdays, today in the active color
                canvas.save();
                for (int d = 0; d < 7; ++d) {
                    // Calendar.DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, and (dow + 5) % 7 maps
                    // it to weekdayNames. Monday 2 gives 0, Saturday 7 gives 5, Sunday 1 gives 6.
                    int color = (d == (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) ? (int)e.activeColor : (int)e.color;
                    if ((e.flags & 2) != 0) {
                        paint.setShadowLayer(2, 2, 1, 0xFF000000);
                    } else {
                        paint.setShadowLayer(0, 0, 0, 0);
                    }
                    paint.setTypeface(ResourceManager.typeface);
                    paint.setTextSize(e.size);
                    paint.setAntiAlias(true);
                    paint.setColor(0xFF000000 | color);
                    paint.setTextAlign(Paint.Align.CENTER);
                    if ((e.flags & 1) != 0) {
                        // Rows step down by size + 3 pixels. With size 20, rows sit at y, y + 23,
                        // and so on up to y + 138.
                        canvas.drawText(weekdayNames[d].toUpperCase(), e.x, e.y + (e.size + 3) * d,
                                paint);
                    } else {
                        canvas.drawText(weekdayNames[d], e.x, e.y + (e.size + 3) * d, paint);
                    }
                }
                canvas.restore();

                break;
            case ElementSpec.SPR_WEATHERICON: // weather symbol bitmap
                    // This case picks the forecast day by e.id, while the other weather cases use
                    // e.index. Day 0 means the current forecast.
                    Forecast forecast = e.id == 0 ? WeatherManager.getCurrentForecast() : WeatherManager.getForecastAfterDays(e.id);
                    if (forecast != null) {
                        canvas.save();
                        canvas.setDrawFilter(filter);
                        // The destination rectangle is centered on (e.x, e.y) and the icon is
                        // scaled to fill it. Example: width 64 at x = 100 spans 68 to 132.
                        r.left = e.x - (e.width / 2);
                        r.top = e.y - (e.height / 2);
                        r.right = r.left + e.width;
                        r.bottom = r.top + e.height;
                        // symbolNumber counts from 1 and the icon index from 0, hence the
                        // subtraction.
                        canvas.drawBitmap(ResourceManager.getWeatherIcon(forecast.symbolNumber - 1), null, r, paint);
                        canvas.restore();
                    }
                break;
            case ElementSpec.SPR_DEGREES: // temperature
                canvas.save();
                forecast = e.index == 0 ? WeatherManager.getCurrentForecast() : WeatherManager
                        .getForecastAfterDays(e.index);
                if (forecast != null) {
                    int temperature = forecast.temperature;
                    if (useFahrenheit) {
                        // Integer arithmetic truncates toward zero. 21 gives 189 / 5 = 37, plus 32
                        // = 69. -3 gives -27 / 5 = -5, plus 32 = 27.
                        temperature = temperature*9/5 + 32;
                    }
                    String formatedString = temperature + "°";
                    // When the two colors differ, the sign of the Celsius value chooses between
                    // them: above 0 uses fgColor (warmcolor), and 0 or below uses bgColor
                    // (coldcolor). Equal colors fall back to color.
                    if (e.fgColor != e.bgColor) {
                        drawText(formatedString, paint, e, forecast.temperature > 0 ? (int)e.fgColor : (int)e.bgColor, canvas);
                    } else {
                        drawText(formatedString, paint, e, (int)e.color, canvas);
                    }
                }
                canvas.restore();
                break;
            case ElementSpec.SPR_DAYNAME: // forecast day name
                canvas.save();
                forecast = e.index == 0 ? WeatherManager.getCurrentForecast() : WeatherManager
                        .getForecastAfterDays(e.index);
                if (forecast != null) {
                    // Index 0 always shows "Today". Otherwise a format of exactly "EEE" selects
                    // forecast.weekday, and any other or null format selects forecast.weekdayName.
                    String formatedString = e.index == 0 ? "Today" : (e.format != null && e.format.equals("EEE") ? forecast.weekday : forecast.weekdayName);
                    drawText(formatedString, paint, e, (int) e.color, canvas);
                }
                canvas.restore();
                break;
            case ElementSpec.SPR_WEATHERNAME: // weather symbol name
                forecast = e.index == 0 ? WeatherManager.getCurrentForecast() : WeatherManager.getForecastAfterDays(e.index);
                if (forecast != null) {
                    canvas.save();
                    drawText(forecast.symbolName, paint, e, (int)e.color, canvas);
                    canvas.restore();
                }
                break;
            case ElementSpec.SPR_DOWNLOADING_WEATHER: // shown while no forecast is available
                canvas.save();
                if (WeatherManager.getCurrentForecast() == null) {
                    drawText("Downloading weather...", paint, e, (int)e.color, canvas);
                }
                canvas.restore();
                break;

            case ElementSpec.SPR_STRING: // fixed text
                canvas.save();
                drawText(e.label, paint, e, (int)e.color, canvas);
                canvas.restore();
                break;
            case ElementSpec.SPR_HOUR_SHAPE: // hour pie chart
                canvas.save();
                long hour = calendar.get(Calendar.HOUR_OF_DAY) % 12;
                Path path = new Path();
                paint.setAntiAlias(true);
                // With a nonzero width the arcs are clipped to a ring. The outer circle is
                // clockwise and the inner counter-clockwise, so under the default winding fill the
                // inner disc cancels out. Width 0 leaves the full disc.
                if (e.width != 0) {
                    int iRadius = e.radius - e.width;
                    path.reset();
                    path.addCircle(e.x, e.y, e.radius, Path.Direction.CW);
                    path.addCircle(e.x, e.y, iRadius, Path.Direction.CCW);
                    canvas.clipPath(path);
                }
                // This simplifies to hour * 30 + minute / 2 - 90. ArcShape measures 0° at three
                // o'clock, increasing clockwise, so -90 is twelve o'clock. At 3:00 start is 0.
                float start = 90 + (hour * 30 + (calendar.get(Calendar.MINUTE) >> 1)) - 180;
                // The remaining arc runs from the hand position to 270°, which is back at twelve
                // o'clock. At 3:00 it starts at 0 and sweeps 270.
                ArcShape arcShape = new ArcShape(start, 270 - start);

                ShapeDrawable drawArc = new ShapeDrawable(arcShape);
                drawArc.setBounds(e.x - e.radius, e.y - e.radius, e.x + e.radius, e.y + e.radius);
                drawArc.getPaint().setAntiAlias(true);
                drawArc.getPaint().setColor(0xFF000000 | (int)e.bgColor);
                // Alpha comes from the top byte of the long color, while the paint's RGB is made
                // opaque. 0x80FFFFFF gives alpha 128, and a color written without an alpha byte,
                // such as 0xFF0000, gives alpha 0 and is invisible.
                drawArc.setAlpha((int)((e.bgColor >> 24) & 0xFF));
                drawArc.draw(canvas);

                // The elapsed arc starts at twelve o'clock and sweeps start + 90, which equals the
                // hour angle. At 3:00 it sweeps 90°, covering twelve to three.
                ArcShape arcShape2 = new ArcShape(-90, start + 90);

                ShapeDrawable drawArc2 = new ShapeDrawable(arcShape2);
                drawArc2.setBounds(e.x - e.radius, e.y - e.radius, e.x + e.radius, e.y + e.radius);
                drawArc2.getPaint().setColor(0xFF000000 | (int)e.fgColor);
                drawArc2.getPaint().setAntiAlias(true);
                drawArc2.setAlpha((int)((e.fgColor >> 24) & 0xFF));
                drawArc2.draw(canvas);

                canvas.restore();
                break;
            case ElementSpec.SPR_MINUTE_SHAPE: // minute pie chart
                canvas.save();
                path = new Path();
                paint.setAntiAlias(true);
                if (e.width != 0) {
                    int iRadius = e.radius - e.width;
                    path.reset();
                    path.addCircle(e.x, e.y, e.radius, Path.Direction.CW);
                    path.addCircle(e.x, e.y, iRadius, Path.Direction.CCW);
                    canvas.clipPath(path);
                }
                // Six degrees per minute from twelve o'clock. Minute 20 gives 30, so the elapsed
                // arc sweeps 120° and the remainder 240°.
                float startAngle = calendar.get(Calendar.MINUTE) * 6 - 90;
                ArcShape arcShape3 = new ArcShape(startAngle, 270 - startAngle);
                ShapeDrawable drawArc3 = new ShapeDrawable(arcShape3);
                drawArc3.setBounds(e.x - e.radius, e.y - e.radius, e.x + e.radius, e.y + e.radius);
                drawArc3.getPaint().setAntiAlias(true);
                drawArc3.getPaint().setColor(0xFF000000 | (int)e.bgColor);
                drawArc3.setAlpha((int)((e.bgColor >> 24) & 0xFF));
                drawArc3.draw(canvas);
                ArcShape arcShape4 = new ArcShape(-90, startAngle + 90);
                ShapeDrawable drawArc4 = new ShapeDrawable(arcShape4);
                drawArc4.setBounds(e.x - e.radius, e.y - e.radius, e.x + e.radius, e.y + e.radius);
                drawArc4.getPaint().setColor(0xFF000000 | (int)e.fgColor);
                drawArc4.getPaint().setAntiAlias(true);
                drawArc4.setAlpha((int)((e.fgColor >> 24) & 0xFF));
                drawArc4.draw(canvas);
                canvas.restore();
                break;
            case ElementSpec.SPR_LOCATION: // location name
                // The location is drawn only when WeatherManager has a non-empty name.
                if (WeatherManager.locationName != null && WeatherManager.locationName.length() > 0) {
                    drawText(WeatherManager.locationName, paint, e, (int) e.color, canvas);
                }
                break;
            case ElementSpec.SPR_PHOTO: // scaled and tilted photo from the image uri
                // imageUri must have been set through setImageUri before a photo entry is drawn.
                // The image is reopened and decoded on every draw.
                Uri imageFileUri = Uri.parse(imageUri); 
                ContentResolver resolver = context.getContentResolver();
                InputStream fileInputStream = null;
                try {
                    fileInputStream = resolver.openInputStream(imageFileUri);
                } catch (FileNotFoundException e3) {
                    e3.printStackTrace();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 8 decodes at one eighth of each dimension, one sixty-fourth of
                // the pixels.
                options.inSampleSize = 8;
                // If opening failed, the stream is null, decodeStream returns null, and the bitmap
                // check below skips drawing.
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
                    // This replaces the shared matrix for the rest of the loop; the hand cases
                    // call reset before using it.
                    matrix = new Matrix();
                    // Both axes are scaled independently to 310 by 210 pixels, ignoring aspect
                    // ratio. A decoded 400×300 image gives scales of 0.775 and 0.7.
                    float scaleWidth = ((float) 310) / width;
                    float scaleHeight = ((float) 210) / height;

                    // resize the bit map
                    matrix.postScale(scaleWidth, scaleHeight);
                    // rotate the Bitmap
                    matrix.postRotate(-15);

                    // recreate the new Bitmap
                    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    // After the -15° (counter-clockwise) tilt, the photo is placed by its top-left
                    // corner at (e.x, e.y), not centered like the hands and knob.
                    canvas.drawBitmap(resizedBitmap, e.x, e.y, paint);
                }
                break;
            default:
                // Unrecognized type codes are logged and skipped, so the remaining entries still
                // draw.
                Log.d("PaintSequence","Unknown tag " + e.typeCode);
                break;
            }
        }
    }

    /**
     * Must be called before drawing a theme that contains a photo entry.
     */
    public final void setImageUri(String uri) {
        imageUri = uri;
    }

    public final int getHeight() {
        return ((ElementSpec) elements.elementAt(0)).height;
    }

    public final boolean isFullSize() {
        // True only after a fullsize tag whose value attribute reads "yes" in any letter case.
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
        // Every end tag, including those of draw and fullsize tags, appends an entry built from
        // the name "end". Each opened entry is therefore followed later by a closing entry, and
        // nested tags give nested closing entries.
        elements.add(new ElementSpec(this, "end"));
    }

    @Override
    public final void startDocument() {
    }

    @Override
    public final void startElement(String uri, String localName, String name, Attributes atts) {
        // A draw tag adds nothing at its start, and a fullsize tag only sets the flag. Any other
        // tag becomes a new entry built from its local name.
        if (!localName.equals("draw")) {
            if (localName.equals("fullsize")) {
                // Any other value leaves fullSize unchanged.
                if (atts.getValue("value").equalsIgnoreCase("yes")) {
                    fullSize = true;
                }
            } else {
                ElementSpec e = new ElementSpec(this, localName);
                int attsCount = atts.getLength();

                // Each attribute goes to the field of its name, except: active to activeColor,
                // string to label, type piechart to chartType. warmcolor and fgcolor share
                // fgColor, and coldcolor and bgcolor share bgColor. If both of a pair are
                // present, whichever comes later wins. Unknown attributes are ignored.
                for (int attrIndex = 0; attrIndex < attsCount; attrIndex++) {
                    // Attributes are matched by local name, so a namespace prefix does not change
                    // which field is set.
                    String attName = atts.getLocalName(attrIndex);
                    if (attName.equals("id")) {
                        e.id = getIntAttribute(atts, attName);
                    } else if (attName.equals("x")) {
                        e.x = getIntAttribute(atts, attName);
                    } else if (attName.equals("y")) {
                        e.y = getIntAttribute(atts, attName);
                    } else if (attName.equals("format")) {
                        e.format = getStringAttribute(atts, attName);
                    } else if (attName.equals("color")) {
                        e.color = getLongAttribute(atts, attName);
                    } else if (attName.equals("warmcolor")) {
                        e.fgColor = getLongAttribute(atts, attName);
                    } else if (attName.equals("coldcolor")) {
                        e.bgColor = getLongAttribute(atts, attName);
                    } else if (attName.equals("size")) {
                        e.size = getIntAttribute(atts, attName);
                    } else if (attName.equals("flags")) {
                        e.flags = (int)getLongAttribute(atts, attName);        
                    } else if (attName.equals("active")) {
                        e.activeColor = getLongAttribute(atts, attName);
                    } else if (attName.equals("width")) {
                        e.width = getIntAttribute(atts, attName);
                    } else if (attName.equals("height")) {
                        e.height = getIntAttribute(atts, attName);
                    } else if (attName.equals("index")) {
                        e.index = getIntAttribute(atts, attName);
                    } else if (attName.equals("string")) {
                        e.label = getStringAttribute(atts, attName);
                    } else if (attName.equals("radius")) {
                        e.radius = getIntAttribute(atts, attName);
                    } else if (attName.equals("bgcolor")) {
                        e.bgColor = getLongAttribute(atts, attName);
                    } else if (attName.equals("fgcolor")) {
                        e.fgColor = getLongAttribute(atts, attName);
                    } else if (attName.equals("type")) {
                        // Only the value "piechart" sets chartType; any other value leaves the
                        // default unchanged.
                        if (getStringAttribute(atts, attName).equals("piechart")) {
                            e.chartType = 1;
                        }
                    }
                }
                // The entry is appended only after all of its attributes are read, so list order
                // follows the order of start tags.
                elements.add(e);
            }
        }
    }
}
