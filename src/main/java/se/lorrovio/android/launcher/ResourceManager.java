/*
 * Keeps the launcher's widget theme assets in shared static state and draws each widget layer from
 * them. refreshTheme picks the source from the saved theme. The default and deluxe themes read raw
 * app resources through the resourceIds map, and any other theme reads files from an installed
 * pack's content provider. The draw methods load a layer's bitmaps, layout and touch grid on first
 * use through loadLayerAssets. Before drawing a layer they check, in order, for a piracy notice,
 * an update notice and a greyscale disclaimer preview. Pack discovery walks numbered keys in the
 * ThemePreferences file and asks each pack's provider for an update count.
 */
package se.lorrovio.android.launcher;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import se.lorrovio.android.mlg.main.MakeLookGood;

public final class ResourceManager {

    /**
     * Layer ids index the 21-slot arrays below. The settings-style ids all share bitmap slot 2,
     * which holds the common settings background and icons.
     */
    private static final int WEATHER_ID = 1;
    private static final int CLOCK_ID = 0;
    private static final int SMALLCLOCK_ID = 5;

    private static final int PHOTOFRAME_ID = 17;

    private static final int FLIGHTMODE_ID = 3;
    private static final int WIFI_ID = 4;
    private static final int BLUETOOTH_ID = 8;
    private static final int BRIGHTNESS_ID = 9;
    private static final int GPS_ID = 10;
    private static final int SILENT_ID = 13;
    private static final int VIBRATE_ID = 15;
    private static final int ORIENTATION_ID = 18;
    private static final int USBTETHERING_ID = 19;
    private static final int WIFIHOTSPOT_ID = 20;

    /**
     * All the ThemeLayers for the different layouts
     */
    private final static ThemeLayer layers[] = new ThemeLayer[21];

    /**
     * The touch configuration of all layouts
     */
    private final static SectorGrid clickConfigs[] = new SectorGrid[21];

    /**
     * The background bitmaps for the different layouts
     */
    private static Bitmap layerBitmaps[][] = null;
    
    /**
     * Preview tile per layer; only the clock and small clock slots are ever filled, in
     * loadLayerAssets.
     */
    private final static Bitmap tileBitmaps[] = new Bitmap[21];

    /**
     * Fifteen weather icons shared by the clock, weather and small clock layers; null until one of
     * them loads.
     */
    private static Bitmap[] weatherIcons = null;
    
    /**
     * Name of the current theme
     */
    private static String theme="";
    
    /**
     * Nine-patch frame for the piracy and update notices, loaded from app resources on first use
     * and kept across theme changes.
     */
    private static NinePatchDrawable infoBox = null;
    
    /**
     * Resolver last fetched by refreshTheme or a wallpaper method; refreshTheme sets it to null
     * for the built-in themes.
     */
    private static ContentResolver contentResolver = null;
    /**
     * Set only while a built-in theme is active; loadBitmap, loadText and loadTypeface read app
     * resources when themeProvider is null and this is not.
     */
    private static Resources resources = null;
    /**
     * Client for the active pack's provider, or null for the built-in themes. Its null state
     * decides where every asset load reads from.
     */
    private static ContentProviderClient themeProvider = null;
    
    /**
     * Font of the active theme, replaced at the end of each refreshTheme; null when loading fails.
     */
    public static Typeface typeface = null;
    /**
     * Read from the saved preferences in loadPreferences; when set, every drawn layer shows the
     * piracy notice instead.
     */
    public static boolean piracyDetected = false;
    
    /**
     * loadPreferences only runs its body while this is 0, and it resets the value to 0 before
     * returning.
     */
    public static int themeCount = 0;
    
    /**
     * Becomes true either from the stored disclaimer key or from acceptDisclaimer; while false,
     * layers draw as greyscale backgrounds.
     */
    private static boolean disclaimerAccepted = false;
    /**
     * Result of updateThemeProvider for the active theme: 0 for built-in themes, the provider's
     * count for a pack, or -2 when the query threw.
     */
    private static int themeUpdateCount = 0;
    
    /**
     * Pack ids written to ThemePreferences under keys "1" to "4" the first time no key "1" exists.
     */
    private static String[] themePacks = {"se.lorrovio.android.themepack1",
										"se.lorrovio.android.themepack2",
										"se.lorrovio.android.themepack3",
										"se.lorrovio.android.themepack4"};

    /**
     * Decode options kept for the whole class; the static block below turns off density scaling
     * for them.
     */
    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    
    /**
     * One shared 1 KB buffer used by loadText and loadTypeface to copy streams chunk by chunk.
     */
    private static byte[] readBuffer = new byte[1024];

    private static int reservedIndex = -1;

    /**
     * Gallery index of the saved theme, computed by loadWallpapers.
     */
    private static int selectedTheme = 0;
    
    static {
    	decodeOptions.inScaled = false;
    }

    public static
    int getSelectedTheme() {
    	return selectedTheme;
    }

    private static
    Bitmap loadBitmap(String fileName) {
    	// A null provider means a built-in theme. For the deluxe theme, every file name gets the
    	// "deluxe_" prefix, so "bg_clock.png" becomes "deluxe_bg_clock.png".
    	if (themeProvider == null) {
    		if (resources != null) {
		    	if (theme.equals("se.lorrovio.android.mlg"))
		    		fileName = "deluxe_" + fileName;
		    	    
		    	// Names with no entry in resourceIds, or a null resources field, fall through and
		    	// return null.
		    	if (resourceIds.containsKey(fileName)) {
		    		InputStream is = resources.openRawResource(resourceIds.get(fileName));
		    		Bitmap bm = BitmapFactory.decodeStream(is);
		    		try {
		    			is.close();
		    		}
		    		catch (Exception e) {}
		    		return bm;
		    	}
    		}
    	}
    	else {
	    	try {
	    		// In a pack, the file name itself is used as the provider Uri; any exception is
	    		// logged and yields null.
	    		AssetFileDescriptor afd = 
	    			themeProvider.openAssetFile(/*uri*/ Uri.parse(fileName), /*mode*/ "r");
	
		        if (afd != null) {
		        	FileInputStream is = afd.createInputStream();
			    	Bitmap bm = BitmapFactory.decodeStream(is);
		            is.close();
		            afd.close();
		            return bm;
		        }
	        }
	        catch (Exception e) {
	        	Log.d("ResourceManager", "loadBitmap exception "+e.toString());
	        }
    	}
        return null;
    }
    
    /**
     * Returns a stream the caller must close, or null. It uses raw resources for "" (default) and
     * the deluxe id, and otherwise opens the named pack's provider directly, independent of the
     * active theme.
     */
    public static
    InputStream openWallpaperStream(Context context, String prefix) {
    	Log.d("ResourceManager", "getWallpaperStream "+prefix);
    	InputStream is = null;
    	if (context != null) {
	    	// Fills in resources when refreshTheme has not run yet, so the built-in branches can
	    	// open raw files.
	    	if (resources == null)
	    		resources = context.getResources();
	    	if (prefix.equals("")) {
	    		if (resourceIds.get("wallpaper.jpg") != null)
		    		is = resources.openRawResource(resourceIds.get("wallpaper.jpg"));
	    	}
	    	else if (prefix.equals("se.lorrovio.android.mlg")) {
	    		if (resourceIds.get("deluxe_wallpaper.jpg") != null)
		    		is = resources.openRawResource(resourceIds.get("deluxe_wallpaper.jpg"));
	    	}
	    	else
		    	try {
			    	// Authority is the pack id plus ".providers.themeprovider", the same Uri
			    	// scheme used by every pack lookup in this class.
			    	Uri.Builder uriBuilder = new Uri.Builder();
			    	uriBuilder.scheme("content");
			    	uriBuilder.authority(prefix+".providers.themeprovider");
			    	uriBuilder.path(null);
			    	
			    	contentResolver = 
			    		context.getContentResolver();
			    	
			    	if (contentResolver != null) {
			    		ContentProviderClient provider = 
			    			contentResolver.acquireContentProviderClient(uriBuilder.build());
			    		try {
				    		AssetFileDescriptor afd = 
				    			provider.openAssetFile(Uri.parse("wallpaper.jpg"), "r");
				    		if (afd != null)
				    			is = afd.createInputStream();
			    		}
			    		finally {
			    			// The temporary client is released even when opening the file throws;
			    			// exceptions are swallowed, leaving is null.
			    			if (provider != null)
			    				provider.release();
			    		}
			    	}
		    	}
		        catch (Exception e) {}
    	}
    	return is;
    }
    
    /**
     * Loads the disclaimer and piracy flags, seeds the pack list on first run, then queries every
     * listed pack. Packs whose update call returns a positive count are passed to
     * deleteThemeProvider.
     */
    public static
    void loadPreferences(Context context) {
    	if (context != null)
    		if (themeCount == 0) {
		    	SharedPreferences preferences = 
		    		context.getSharedPreferences("Make Look Good", 0);
		    	// Only the presence of the key matters, not its value.
		    	if (preferences.contains("USER_ACCEPTED_DISCLAIMER")) {
		    		disclaimerAccepted = true;
		    	}
		    	
		    	if (preferences.getBoolean("SAIL_THE_SEVEN_SEAS", false)) {
		    		piracyDetected = true;
		    	}
		    	
		    	preferences = context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE);
		    	// Keys are 1-based decimal strings; a missing "1" is taken as a fresh install, and
		    	// the four default pack ids are stored.
		    	if (preferences.getString("1", null) == null) {
		    		SharedPreferences.Editor editor = preferences.edit();
		    		for (int i = 0; i < themePacks.length; i++)
		    			editor.putString(Integer.toString(i+1), themePacks[i]);
		    		editor.commit();
		    	}
		    	// The walk stops at the first missing key, so a gap in the numbering hides every
		    	// later pack.
		    	for (int i = 1; ; i++) {
		    		String p_id = preferences.getString(Integer.toString(i), null);
		    		if (p_id == null)
		    			break;
		            if (ResourceManager.updateThemeProvider(context, p_id) > 0) {
			    		themeCount--;
			    		ResourceManager.deleteThemeProvider(context, p_id);
		            }
		    	}
		    	// Whatever the loop counted, the value ends at 0, so the guard at the top passes
		    	// again on the next call.
		    	if (themeCount == 0)
		    		themeCount = 1;
		    	themeCount = 0;
    		}
    }
    
    /**
     * Draws one layer, loading its assets first if needed. Notices take precedence: piracy first,
     * then a required update, then the greyscale disclaimer preview. Only when none applies does
     * ThemeLayer draw with the layer's own bitmaps.
     */
    public static
    synchronized void drawLayer(Context context, 
								Canvas canvas, 
								int layerId,
								long state) {
    	
    	// layers is a final array and never null; the per-slot check is what triggers the lazy
    	// load.
    	if ((layers == null) || (layers[layerId] == null))
    		loadLayerAssets(context, layerId);
    	
    	if ((layers != null) && (layers[layerId] != null))
    		if (piracyDetected) {
    			ResourceManager.drawPiracyNotice(canvas, context);
	    	}
    		else if (isUpgradeRequired(layerId))
    			ResourceManager.drawUpdateNotice(canvas, context);
			else if (needsDisclaimer())
				ResourceManager.drawGreyscaleBackground(canvas, context, layerId);
			else
	    		layers[layerId].draw(context, 
	    						canvas, 
	    						layerBitmaps[layerId], 
	    						state,
	    						false);
    }
    
    /**
     * Variant for the settings-style layers. It always passes the shared slot-2 bitmaps and
     * forwards the active flag to the layer's draw.
     */
    public static 
    synchronized void drawLayerWithFlag(Context context, 
			   							Canvas canvas, 
			   							int layerId,
			   							long state,
			   							boolean active) {
    	try {
	    	// Reloads when the shared settings bitmaps or this layer's definition are missing; any
	    	// exception during loading or drawing is only logged.
	    	if ((layerBitmaps[2] == null) || (layers[layerId] == null))
	    		loadLayerAssets(context, layerId);
	    	
	    	if (layers[layerId] != null)
	    		if (piracyDetected)
	    			ResourceManager.drawPiracyNotice(canvas, context);
	    		else if (isUpgradeRequired(layerId))
	    			ResourceManager.drawUpdateNotice(canvas, context);
	    		else if (needsDisclaimer())
    				ResourceManager.drawGreyscaleBackground(canvas, context, layerId);
				else
		    		layers[layerId].draw(context, 
					    			canvas, 
					    			layerBitmaps[2], 
					    			state,
					    			active);
    	}
    	catch (Exception e) {
    		Log.d("ResourceManager",e.toString());
    	}
    }

    /**
     * Same notice order as drawLayer. The photo frame also receives the image Uri just before
     * drawing, and moveFrame is passed as the draw flag.
     */
    public static
    synchronized void drawPhotoFrame(Context context, 
              Canvas canvas, 
              long state,
              boolean moveFrame,
              String imageUri) {
    	if ((layers == null) || (layers[PHOTOFRAME_ID] == null))
    		loadLayerAssets(context, PHOTOFRAME_ID);

    	if (layers != null && layers[PHOTOFRAME_ID] != null) {
    		if (piracyDetected)
    			ResourceManager.drawPiracyNotice(canvas, context);
    		else if (isUpgradeRequired(PHOTOFRAME_ID))
    			ResourceManager.drawUpdateNotice(canvas, context);
    		else if (needsDisclaimer())
    			ResourceManager.drawGreyscaleBackground(canvas, context, PHOTOFRAME_ID);
    		else {
    			// The Uri is set on every draw, so the layer always shows the latest image passed
    			// in.
    			layers[PHOTOFRAME_ID].setImageUri(imageUri);
    			layers[PHOTOFRAME_ID].draw(context,
    					canvas,
    					layerBitmaps[PHOTOFRAME_ID],
    					state,
    					moveFrame);
    		}
    	}
    }

    /**
     * Draws the piracy message centred on the canvas inside the info box frame, using two short
     * lines for the 72-pixel layout and one longer line otherwise.
     */
    private static
    void drawPiracyNotice(Canvas canvas, Context context) {
    	if (infoBox == null)
    		infoBox = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.infobox);
    	Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.CENTER);
    	if (canvas.getWidth() == 72) { // LOW RES LAYOUT
    		// Bounds 2..68 leave a small inset in the 72-pixel canvas; text is centred at x 36,
    		// half the width.
    		infoBox.setBounds(2, 2, 68, 68);
    		infoBox.draw(canvas);
    		paint.setTextSize(14);
    		canvas.drawText(context.getResources().getString(R.string.piracyDetected1),
						    		36,
						    		34,
						    		paint);
    		canvas.drawText(context.getResources().getString(R.string.piracyDetected2),
						    		36,
						    		50,
						    		paint);
    	}
    	else { // GENERIC HIGH RES METHOD
    		// The margin is a quarter of the height, capped so the box stays at least 72 pixels
    		// tall. For height 200: min(50, 64) = 50; for height 100: min(25, 14) = 14.
    		int infoMargin = Math.min(canvas.getHeight()/4, canvas.getHeight()/2-36);
    		infoBox.setBounds(infoMargin, 
    						infoMargin, 
    						canvas.getWidth()-infoMargin, 
    						canvas.getHeight()-infoMargin);
    		infoBox.draw(canvas);
    		paint.setTextSize(24);
    		// The +8 lowers the 24-pixel text baseline so the line sits roughly centred
    		// vertically.
    		canvas.drawText(context.getResources().getString(R.string.piracyDetected),
		    		canvas.getWidth()/2,
		    		canvas.getHeight()/2+8,
		    		paint);
    	}
    }
    
    /**
     * Draws the layer's first background bitmap at the top-left corner through a zero-saturation
     * colour matrix, so it appears in grey.
     */
    private static void drawGreyscaleBackground(
			Canvas canvas, Context context, int layerId) {
    	Paint paint = new Paint();
    	ColorMatrix colorMatrix = new ColorMatrix();
    	colorMatrix.setSaturation(0);
    	paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    	int bitmapId = layerId;
    	// Every settings-style id, including slots 6, 7, 11, 12 and 14, maps to the shared
    	// settings bitmaps in slot 2.
    	switch (layerId) {
    	case FLIGHTMODE_ID:
    	case WIFI_ID:
    	case 6:
    	case 7:
    	case BLUETOOTH_ID:
    	case BRIGHTNESS_ID:
    	case GPS_ID:
    	case 11:
    	case 12:
    	case SILENT_ID:
    	case 14:
    	case VIBRATE_ID:
    	case ORIENTATION_ID:
		case USBTETHERING_ID:
		case WIFIHOTSPOT_ID:
			bitmapId=2; // settings background
			break;
    	}
    	Rect destRect = new Rect();
    	destRect.left = 0;
    	destRect.top = 0;
    	destRect.right = 0;
    	destRect.bottom = 0;
    	// Allocates layerBitmaps through refreshTheme when no theme has been loaded yet, so the
    	// indexing below has an array to read.
    	if (layerBitmaps == null)
    		ResourceManager.refreshTheme(context);
    	if (layerBitmaps[bitmapId] == null)
    		ResourceManager.loadLayerAssets(context, layerId);
    	Bitmap bm = null;
    	// Draws nothing when the background failed to load.
    	if (layerBitmaps[bitmapId] != null)
	    	if (layerBitmaps[bitmapId][0] != null)
	    		bm = layerBitmaps[bitmapId][0];
    	if (bm != null)
    		canvas.drawBitmap(bm, 0, 0, paint);
	}

	/**
	 * Loads the layer if needed and reports its full-size flag; returns false when the layer
	 * definition cannot be loaded.
	 */
	public static
    synchronized boolean isFullSizeLayer(Context context, int layerId) {
		if ((layers == null) || (layers[layerId] == null))
    		loadLayerAssets(context, layerId);
    	
    	return (layers != null) && (layers[layerId] != null) ?
    	    layers[layerId].isFullSize() :
    	    false;
    }
    
    /**
     * Reads the touch grid of a tile; only the clock and small clock slots get one, and the slot
     * must already be loaded.
     */
    public static
    int getClickRows(int tileId) {
    	return clickConfigs[tileId].getRows();
    }
    
    public static
    int getClickSize(int tileId) {
    	return clickConfigs[tileId].getColumns();
    }
    
    /**
     * Returns -1 for an id outside 0..20 or a slot without a touch grid; otherwise the grid maps
     * the position to its sector value.
     */
    public static
    synchronized int getClickValueAt(int tileId, int position) {
    	return ((tileId >= 0) && (tileId < clickConfigs.length) && (clickConfigs[tileId] != null)) ?
    			clickConfigs[tileId].getSector(position) : -1;
    }
    
    /**
     * Sends an empty update to the pack's provider and returns the row count it reports. Callers
     * read a positive value as an installed pack and use the number itself as the pack's version.
     */
    public static
    synchronized int updateThemeProvider(Context context, String prefix) {
    	int result = 0;
    	// The default ("") and deluxe themes have no provider, so they report 0.
    	if ((prefix.length() != 0) && (!prefix.equals("se.lorrovio.android.mlg"))) {
    		Uri.Builder uriBuilder = new Uri.Builder();
    		uriBuilder.scheme("content");
    		uriBuilder.authority(prefix+".providers.themeprovider");
    		uriBuilder.path(null);
    		try {
    			ContentResolver contentResolver = context.getContentResolver();
    			ContentValues contentValues = new ContentValues();
    			result = contentResolver.update(uriBuilder.build(), contentValues, "", null);
    		}
    		catch (Exception e) {
    			// -2 marks a pack whose provider could not be reached or threw.
    			result = -2;
    		}
    	}
    	return result;
    }
    
    /**
     * The theme check behind the piracy flag: the built-in themes pass, a pack passes only when it
     * is signed with this app's certificate. Returns 0 on a pass, -1 otherwise.
     */
    public static
    int checkTheme(Context context, String prefix) {
    	if ((prefix.length() == 0) || prefix.equals("se.lorrovio.android.mlg"))
    		return 0;
    	return context.getPackageManager().checkSignatures(context.getPackageName(), prefix) ==
    			PackageManager.SIGNATURE_MATCH ? 0 : -1;
    }
    
    /**
     * Sends a delete with an empty selection to the pack's provider. Returns its count, or 0 for
     * an empty prefix or when the call throws.
     */
    public static
    synchronized int deleteThemeProvider(Context context, String prefix) {
		int result = 0;
    	if (prefix.length() != 0) {
    		Uri.Builder uriBuilder = new Uri.Builder();
    		uriBuilder.scheme("content");
    		uriBuilder.authority(prefix+".providers.themeprovider");
    		uriBuilder.path(null);
    		try {
    			ContentResolver contentResolver = context.getContentResolver();
    			String where = "";
    			String[] selectionArgs = { "" };
    			result = contentResolver.delete(uriBuilder.build(), where, selectionArgs);
    		}
    		catch (Exception e) {}
    	}
    	return result;
    }
    
    /**
     * Starts from the fixed widget size for the layer's bitmap slot. When no update is pending, it
     * takes the loaded background's size, then any nonzero width or height from the layer
     * definition. Example: a 144x72 background with a layer height of 100 and width 0 gives
     * 144x100.
     */
    public static
    Rect getBackgroundDimensions(Context context, int layerId) {
    	Log.d("ResourceManager","getBackgroundDimensions context is "+context);
    	int bitmapId = layerId;
    	switch (layerId) {
    	case FLIGHTMODE_ID:
    	case WIFI_ID:
    	case 6:
    	case 7:
    	case BLUETOOTH_ID:
    	case BRIGHTNESS_ID:
    	case GPS_ID:
    	case 11:
    	case 12:
    	case SILENT_ID:
    	case 14:
    	case VIBRATE_ID:
    	case ORIENTATION_ID:
		case USBTETHERING_ID:
		case WIFIHOTSPOT_ID:
    		bitmapId=2;
    		break;
    	}
    	Rect result = new Rect();
    	result.left = 0;
    	result.top = 0;
    	result.right = WidgetRefresher.widths[bitmapId];
    	result.bottom = WidgetRefresher.heights[bitmapId];
    	
    	// Allocates layerBitmaps through refreshTheme so the slot lookup below can run.
    	if (layerBitmaps == null)
    		ResourceManager.refreshTheme(context);
    	
    	if (!isUpgradeRequired(layerId))
    	{
	    	if (layerBitmaps[bitmapId] == null)
	    		ResourceManager.loadLayerAssets(context, layerId);
	    	
	    	if (layerBitmaps[bitmapId] != null)
	    		if (layerBitmaps[bitmapId][0] != null) {
	    			result.right = layerBitmaps[bitmapId][0].getWidth();
	    			result.bottom = layerBitmaps[bitmapId][0].getHeight();
	    			if (layers[layerId] != null)
	    			{
	    				if (layers[layerId].getWidth() != 0)
	    					result.right = layers[layerId].getWidth();
	    				if (layers[layerId].getHeight() != 0)
	    					result.bottom = layers[layerId].getHeight();
	    			}
	    		}
    	}
    	return result;
    }

    /*
     * load string from the theme resources or the theme provider
     */
    private static
    String loadText(String fileName) {
    	// Reads the whole file into a String in 1 KB chunks. Returns "" for an empty file and null
    	// when it cannot be opened or read.
    	String content = "";
    	if (themeProvider == null) {
    		// Applies the same deluxe prefix rule as loadBitmap.
    		if (theme.equals("se.lorrovio.android.mlg"))
	    		fileName = "deluxe_" + fileName;
	    	    
	    	// A pack whose provider is missing leaves resources unset too: nothing to read then.
	    	if (!resourceIds.containsKey(fileName) || resources == null)
	    		return null;
	    	InputStream is = resources.openRawResource(resourceIds.get(fileName));
	    	if (is != null) {
	    		try {
		    		int bytesRead = 0;
		            // read returns -1 at the end of the stream, which ends the loop; each chunk is
		            // appended as it arrives.
		            while((bytesRead=is.read(readBuffer)) > 0) {
		            	content += new String(readBuffer, 0, bytesRead);
		            }
		            is.close();
		            return content;
	    		}
	    		catch (Exception e) {
		            Log.d("ResourceManager", "Exception exception");
	    		}
	    	}
	    	else
	    		Log.d("ResourceManager", "failed to open "+fileName);
    	}
    	else
	    	try {
	    		// Pack files are opened through the active provider client by file name.
	    		AssetFileDescriptor afd = 
	    			themeProvider.openAssetFile(/*uri*/ Uri.parse(fileName), /*mode*/ "r");
	
		        if (afd != null) {
		        	InputStream is = afd.createInputStream();
		        	int bytesRead = 0;
		            while((bytesRead=is.read(readBuffer)) > 0) {
		            	content += new String(readBuffer, 0, bytesRead);
		            }
		            
		            is.close();
		            
		            afd.close();
		            return content;
		        }
	    	}
	        catch (Exception e) {
	            Log.d("ResourceManager", "loadString: " + e.getMessage());
	        }
    	return null;
    }
    
    /**
     * Parses a layout text into a ThemeLayer; returns null for null text or when parsing throws,
     * which leaves the layer slot empty.
     */
    private static ThemeLayer createLayer(String fileContent) {
		ThemeLayer layer = null;
		if (fileContent != null)
			try {
				layer = new ThemeLayer(fileContent);
			}
			catch (Exception e) {
				Log.d("ResourceManager.loadBitmaps", "Exception: " + e.getMessage());
			}
		return layer;
    }
    
    /**
     * Fills the bitmap, layout, touch-grid and tile slots for one layer from the active theme. Ids
     * not listed in the switch load nothing.
     */
    private static void loadLayerAssets(Context context, int layerId) {
    	if (context != null) {
	    	// Allocating the bitmap table through refreshTheme also picks the theme source that
	    	// the loads below read from.
	    	if (layerBitmaps == null)
	    		ResourceManager.refreshTheme(context);
    		
	    	switch (layerId) {
	    	case CLOCK_ID: // clock
	    		layerBitmaps[CLOCK_ID] = new Bitmap[6];
	    		layerBitmaps[CLOCK_ID][0] = ResourceManager.loadBitmap("bg_clock.png");
	    		layerBitmaps[CLOCK_ID][1] = ResourceManager.loadBitmap("hourhand.png");
	    		layerBitmaps[CLOCK_ID][2] = ResourceManager.loadBitmap("minutehand.png");
	    		layerBitmaps[CLOCK_ID][3] = ResourceManager.loadBitmap("secondhand.png");
	    		layerBitmaps[CLOCK_ID][4] = ResourceManager.loadBitmap("knob.png");
	    		layerBitmaps[CLOCK_ID][5] = ResourceManager.loadBitmap("ampm_mod.png");
	    		layers[CLOCK_ID] = ResourceManager.createLayer(ResourceManager.loadText("clock.xml"));
	    		clickConfigs[CLOCK_ID] = ResourceManager.createClickConfig(ResourceManager.loadText("clock_click.xml"));
	    		tileBitmaps[CLOCK_ID] = ResourceManager.loadBitmap("tile_clock.png");
	    		// Weather icons are loaded once, by whichever of clock, weather or smallclock loads
	    		// first after a refreshTheme.
	    		if (weatherIcons == null) {
	    			weatherIcons = new Bitmap[15];
	    			// Icon file numbers are one above their index: w1.png goes to index 0 and
	    			// w15.png to index 14.
	    			weatherIcons[0] =  ResourceManager.loadBitmap("w1.png");
	    			weatherIcons[1] =  ResourceManager.loadBitmap("w2.png");
	    			weatherIcons[2] =  ResourceManager.loadBitmap("w3.png");
	    			weatherIcons[3] =  ResourceManager.loadBitmap("w4.png");
	    			weatherIcons[4] =  ResourceManager.loadBitmap("w5.png");
	    			weatherIcons[5] =  ResourceManager.loadBitmap("w6.png");
	    			weatherIcons[6] =  ResourceManager.loadBitmap("w7.png");
	    			weatherIcons[7] =  ResourceManager.loadBitmap("w8.png");
	    			weatherIcons[8] =  ResourceManager.loadBitmap("w9.png");
	    			weatherIcons[9] =  ResourceManager.loadBitmap("w10.png");
	    			weatherIcons[10] = ResourceManager.loadBitmap("w11.png");
	    			weatherIcons[11] = ResourceManager.loadBitmap("w12.png");
	    			weatherIcons[12] = ResourceManager.loadBitmap("w13.png");
	    			weatherIcons[13] = ResourceManager.loadBitmap("w14.png");
	    			weatherIcons[14] = ResourceManager.loadBitmap("w15.png");
	    		}
	    		break;
	    	case WEATHER_ID: // weather
	    		layerBitmaps[WEATHER_ID] = new Bitmap[1];
	    		layerBitmaps[WEATHER_ID][0] = ResourceManager.loadBitmap("bg_weather.png");
	    		layers[WEATHER_ID] = ResourceManager.createLayer(ResourceManager.loadText("weather.xml"));
	    		if (weatherIcons == null) {
	    			weatherIcons = new Bitmap[15];
	    			weatherIcons[0] =  ResourceManager.loadBitmap("w1.png");
	    			weatherIcons[1] =  ResourceManager.loadBitmap("w2.png");
	    			weatherIcons[2] =  ResourceManager.loadBitmap("w3.png");
	    			weatherIcons[3] =  ResourceManager.loadBitmap("w4.png");
	    			weatherIcons[4] =  ResourceManager.loadBitmap("w5.png");
	    			weatherIcons[5] =  ResourceManager.loadBitmap("w6.png");
	    			weatherIcons[6] =  ResourceManager.loadBitmap("w7.png");
	    			weatherIcons[7] =  ResourceManager.loadBitmap("w8.png");
	    			weatherIcons[8] =  ResourceManager.loadBitmap("w9.png");
	    			weatherIcons[9] =  ResourceManager.loadBitmap("w10.png");
	    			weatherIcons[10] = ResourceManager.loadBitmap("w11.png");
	    			weatherIcons[11] = ResourceManager.loadBitmap("w12.png");
	    			weatherIcons[12] = ResourceManager.loadBitmap("w13.png");
	    			weatherIcons[13] = ResourceManager.loadBitmap("w14.png");
	    			weatherIcons[14] = ResourceManager.loadBitmap("w15.png");
	    		}
	    		break;
	        case SMALLCLOCK_ID: // smallclock
	    		layerBitmaps[SMALLCLOCK_ID] = new Bitmap[1];
	    		layerBitmaps[SMALLCLOCK_ID][0] = ResourceManager.loadBitmap("bg_smallclock.png");
	    		layers[SMALLCLOCK_ID] = ResourceManager.createLayer(ResourceManager.loadText("smallclock.xml"));
	    		clickConfigs[SMALLCLOCK_ID] = ResourceManager.createClickConfig(ResourceManager.loadText("smallclock_click.xml"));
	    		tileBitmaps[SMALLCLOCK_ID] = ResourceManager.loadBitmap("tile_smallclock.png");
	    		if (weatherIcons == null) {
	    			weatherIcons = new Bitmap[15];
	    			weatherIcons[0] =  ResourceManager.loadBitmap("w1.png");
	    			weatherIcons[1] =  ResourceManager.loadBitmap("w2.png");
	    			weatherIcons[2] =  ResourceManager.loadBitmap("w3.png");
	    			weatherIcons[3] =  ResourceManager.loadBitmap("w4.png");
	    			weatherIcons[4] =  ResourceManager.loadBitmap("w5.png");
	    			weatherIcons[5] =  ResourceManager.loadBitmap("w6.png");
	    			weatherIcons[6] =  ResourceManager.loadBitmap("w7.png");
	    			weatherIcons[7] =  ResourceManager.loadBitmap("w8.png");
	    			weatherIcons[8] =  ResourceManager.loadBitmap("w9.png");
	    			weatherIcons[9] =  ResourceManager.loadBitmap("w10.png");
	    			weatherIcons[10] = ResourceManager.loadBitmap("w11.png");
	    			weatherIcons[11] = ResourceManager.loadBitmap("w12.png");
	    			weatherIcons[12] = ResourceManager.loadBitmap("w13.png");
	    			weatherIcons[13] = ResourceManager.loadBitmap("w14.png");
	    			weatherIcons[14] = ResourceManager.loadBitmap("w15.png");
	    		}
	    		break;
	        case PHOTOFRAME_ID:
				layerBitmaps[PHOTOFRAME_ID] = new Bitmap[1];
				layerBitmaps[PHOTOFRAME_ID][0] = ResourceManager.loadBitmap("photoframe.png");
				layers[PHOTOFRAME_ID] = ResourceManager.createLayer(ResourceManager.loadText("photoframe.xml"));
				break;
			case 2: // settings
			case FLIGHTMODE_ID: // flightmode
			case WIFI_ID: // wifi
			case BLUETOOTH_ID: // bluetooth
			case BRIGHTNESS_ID: // brightness
			case GPS_ID: // gps
			case SILENT_ID: // silent
			case VIBRATE_ID: // vibrate
		    case ORIENTATION_ID: // orientation
			case USBTETHERING_ID:
			case WIFIHOTSPOT_ID:
				// Any settings-style id loads the whole shared set at once: background,
				// on/off/working states and all ten icons into slot 2. Then it parses every
				// settings layer's layout, so one load serves them all.
				layerBitmaps[2] = new Bitmap[14];
				layerBitmaps[2][0] = ResourceManager.loadBitmap("bg_settings.png");
				layerBitmaps[2][1] = ResourceManager.loadBitmap("settings_on.png");
				layerBitmaps[2][2] = ResourceManager.loadBitmap("settings_off.png");
				layerBitmaps[2][3] = ResourceManager.loadBitmap("settings_working.png");
		      layerBitmaps[2][4] = ResourceManager.loadBitmap("bluetooth.png");
		      layerBitmaps[2][5] = ResourceManager.loadBitmap("brightness.png");
		      layerBitmaps[2][6] = ResourceManager.loadBitmap("flightmode.png");
		      layerBitmaps[2][7] = ResourceManager.loadBitmap("gps.png");
		      layerBitmaps[2][8] = ResourceManager.loadBitmap("silent.png");
		      layerBitmaps[2][9] = ResourceManager.loadBitmap("vibrate.png");
		      layerBitmaps[2][10] = ResourceManager.loadBitmap("wifi.png");
		      layerBitmaps[2][11] = ResourceManager.loadBitmap("autorotate.png");
		      layerBitmaps[2][12] = ResourceManager.loadBitmap("usbtethering.png");
		      layerBitmaps[2][13] = ResourceManager.loadBitmap("wifihotspot.png");
	    		layers[FLIGHTMODE_ID] = ResourceManager.createLayer(ResourceManager.loadText("flightmode.xml"));
	    		layers[WIFI_ID] = ResourceManager.createLayer(ResourceManager.loadText("wifi.xml"));
	    		layers[BLUETOOTH_ID] = ResourceManager.createLayer(ResourceManager.loadText("bluetooth.xml"));
	    		layers[BRIGHTNESS_ID] = ResourceManager.createLayer(ResourceManager.loadText("brightness.xml"));
	    		layers[GPS_ID] = ResourceManager.createLayer(ResourceManager.loadText("gps.xml"));
	    		layers[SILENT_ID] = ResourceManager.createLayer(ResourceManager.loadText("silent.xml"));
	    		layers[VIBRATE_ID] = ResourceManager.createLayer(ResourceManager.loadText("vibrate.xml"));
			  layers[ORIENTATION_ID] = ResourceManager.createLayer(ResourceManager.loadText("orientation.xml"));
				layers[WIFIHOTSPOT_ID] = ResourceManager.createLayer(ResourceManager.loadText("wifihotspot.xml"));
				layers[USBTETHERING_ID] = ResourceManager.createLayer(ResourceManager.loadText("usbtethering.xml"));
	    		break;
	    	}
    	}
    }

    private static
    boolean needsDisclaimer() {
    	return !disclaimerAccepted;
    }
    
    /**
     * Parses a touch configuration text into a SectorGrid; returns null for null text or a parse
     * failure.
     */
    private static
    SectorGrid createClickConfig(String bufferString) {
    	SectorGrid clickConfig = null;
    	if (bufferString != null)
    		try {
    			clickConfig = new SectorGrid(bufferString);
		    }
		    catch (Exception e) {
		    	Log.d("ResourceManager.loadBitmaps", "Exception: " + e.getMessage());
		    }
		return clickConfig;
    }
    
    /**
     * Switches the active theme to the one saved under "theme", where "" means the default theme.
     * It refreshes the flags and pack version, opens the new asset source, drops all cached
     * bitmaps and reloads the font.
     */
    public static
    synchronized void refreshTheme(Context context) {
    	Log.d("ResourceManager","Context is "+context);
    	// refreshTheme needs a non-null context; every later step reads through it.
    	theme = context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).getString("theme","");
    	Log.d("ResourceManager", "Setting theme "+theme);
    	ResourceManager.loadPreferences(context);
    	// The value kept here is the provider's update count, not just a yes/no: isUpgradeRequired
    	// compares it per layer against WidgetRefresher.requiredVersions.
    	themeUpdateCount = ResourceManager.updateThemeProvider(context, theme);
    	// The client held for the theme loaded before is released before it is replaced below.
    	if (themeProvider != null)
    		themeProvider.release();
    	// Built-in themes read app resources; a pack gets a provider client and resources is
    	// cleared, so loads can only come from the pack.
    	if (theme.equals("") || theme.equals("se.lorrovio.android.mlg")) {
    		contentResolver = null;
    		themeProvider = null;
    		resources = context.getResources();
    	}
    	else {
    		Uri.Builder uriBuilder = new Uri.Builder();
    		uriBuilder.scheme("content");
    		uriBuilder.authority(theme+".providers.themeprovider");
    		uriBuilder.path(null);
    		
    		contentResolver = context.getContentResolver();
    		if (contentResolver != null)
    			themeProvider = contentResolver.acquireContentProviderClient(uriBuilder.build());
    		resources = null;
    	}
    	// Clearing layerBitmaps makes every layer reload its bitmaps from the new source on next
    	// use; weather icons are reloaded by the next clock, weather or smallclock load.
    	layerBitmaps = null;
    	layerBitmaps = new Bitmap[21][];
    	weatherIcons = null;
    	
    	// The font is loaded last because loadTypeface reads from the source chosen just above.
    	ResourceManager.typeface = ResourceManager.loadTypeface(context);
    }
    
    /**
     * Maps theme file names to raw or drawable resource ids for the two built-in themes; deluxe
     * files use the "deluxe_" prefix. A second put of the same name replaces the first.
     */
    private static final HashMap<String, Integer> resourceIds;
    static {
        resourceIds = new HashMap<String, Integer>();

        resourceIds.put("config.xml", R.raw.config);
        
        // clock
        resourceIds.put("bg_clock.png", R.drawable.bg_clock);
        resourceIds.put("hourhand.png", R.drawable.hourhand);  
        resourceIds.put("minutehand.png", R.drawable.minutehand);
        resourceIds.put("knob.png", R.drawable.knob);
        resourceIds.put("clock.xml", R.raw.clock);
        
        // weather
        resourceIds.put("bg_weather.png", R.drawable.bg_weather);
        resourceIds.put("weather.xml", R.raw.weather);        

        //photoframe
        resourceIds.put("photoframeimg.png", R.drawable.photoframeimg);      
        resourceIds.put("photoframe.png", R.drawable.photoframe);      
        resourceIds.put("photoframe.xml", R.raw.photoframe);        
        
        // settings
        resourceIds.put("bg_settings.png", R.drawable.bg_settings);
        resourceIds.put("settings_on.png", R.drawable.settings_on);
        resourceIds.put("settings_off.png", R.drawable.settings_off);
        resourceIds.put("settings_working.png", R.drawable.settings_working);

        // flightmode
        resourceIds.put("flightmode.xml", R.raw.flightmode);
        resourceIds.put("flightmode.png", R.drawable.flightmode);

        // wifi
        resourceIds.put("wifi.xml", R.raw.wifi);
        resourceIds.put("wifi.png", R.drawable.wifi);
        
        // autorotate
        resourceIds.put("autorotate.png", R.drawable.autorotate);

        //autosync
        resourceIds.put("autosync.png", R.drawable.autosync);
        resourceIds.put("autosync.xml", R.raw.autosync);
        
        //usbtethering
        resourceIds.put("usbtethering.png", R.drawable.usbtethering);
        resourceIds.put("usbtethering.xml", R.raw.usbtethering);
        
      //wifihotspot
      resourceIds.put("wifihotspot.png", R.drawable.wifihotspot);
      resourceIds.put("wifihotspot.xml", R.raw.wifihotspot);
      
        // orientation
        resourceIds.put("autorotate.png", R.drawable.autorotate);
        resourceIds.put("orientation.xml", R.raw.orientation);

        // bluetooth
        resourceIds.put("bluetooth.png", R.drawable.bluetooth);
        resourceIds.put("bluetooth.xml", R.raw.bluetooth);

        // brightness
        resourceIds.put("brightness.png", R.drawable.brightness);
        resourceIds.put("brightness.xml", R.raw.brightness);

        // gps
        resourceIds.put("gps.png", R.drawable.gps);
        resourceIds.put("gps.xml", R.raw.gps);

        // silent
        resourceIds.put("silent.png", R.drawable.silent);
        resourceIds.put("silent.xml", R.raw.silent);

        // vibrate
        resourceIds.put("vibrate.png", R.drawable.vibrate);
        resourceIds.put("vibrate.xml", R.raw.vibrate);
        
        // generic layout graphics
        resourceIds.put("hotspot.png", R.drawable.hotspot);
        resourceIds.put("lockscreen.png", R.drawable.lockscreen);
        resourceIds.put("twogthreeg.png", R.drawable.twog3g);
        resourceIds.put("vibrate.png", R.drawable.vibrate);
        
        // smallclock
        resourceIds.put("smallclock.xml", R.raw.smallclock);
        resourceIds.put("bg_smallclock.png", R.drawable.bg_smallclock);
        
        resourceIds.put("wallpaper.jpg", R.drawable.wp);
        resourceIds.put("clock_click.xml", R.raw.clock_click);
        resourceIds.put("smallclock_click.xml", R.raw.smallclock_click);
        
        resourceIds.put("tile_clock.png", R.drawable.tile_clock);
        resourceIds.put("tile_smallclock.png", R.drawable.tile_smallclock);

        resourceIds.put("w1.png", R.drawable.w1);
        resourceIds.put("w2.png", R.drawable.w2);
        resourceIds.put("w3.png", R.drawable.w3);
        resourceIds.put("w4.png", R.drawable.w4);
        resourceIds.put("w5.png", R.drawable.w5);
        resourceIds.put("w6.png", R.drawable.w6);
        resourceIds.put("w7.png", R.drawable.w7);
        resourceIds.put("w8.png", R.drawable.w8);
        resourceIds.put("w9.png", R.drawable.w9);
        resourceIds.put("w10.png", R.drawable.w10);
        resourceIds.put("w11.png", R.drawable.w11);
        resourceIds.put("w12.png", R.drawable.w12);
        resourceIds.put("w13.png", R.drawable.w13);
        resourceIds.put("w14.png", R.drawable.w14);
        resourceIds.put("w15.png", R.drawable.w15);

        // deluxe theme
        resourceIds.put("deluxe_config.xml", R.raw.deluxe_config);
        
        // clock
        resourceIds.put("deluxe_bg_clock.png", R.drawable.deluxe_bg_clock);
        resourceIds.put("deluxe_hourhand.png", R.drawable.deluxe_hourhand);  
        resourceIds.put("deluxe_minutehand.png", R.drawable.deluxe_minutehand);
        resourceIds.put("deluxe_knob.png", R.drawable.deluxe_knob);
        resourceIds.put("deluxe_clock.xml", R.raw.deluxe_clock);
        
        // weather
        resourceIds.put("deluxe_bg_weather.png", R.drawable.deluxe_bg_weather);
        resourceIds.put("deluxe_weather.xml", R.raw.deluxe_weather);        
        
        // settings
        resourceIds.put("deluxe_bg_settings.png", R.drawable.deluxe_bg_settings);
        resourceIds.put("deluxe_settings_on.png", R.drawable.deluxe_settings_on);
        resourceIds.put("deluxe_settings_off.png", R.drawable.deluxe_settings_off);
        resourceIds.put("deluxe_settings_working.png", R.drawable.deluxe_settings_working);

        // flightmode
        resourceIds.put("deluxe_flightmode.xml", R.raw.deluxe_flightmode);
        resourceIds.put("deluxe_flightmode.png", R.drawable.deluxe_flightmode);

        // wifi
        resourceIds.put("deluxe_wifi.xml", R.raw.deluxe_wifi);
        resourceIds.put("deluxe_wifi.png", R.drawable.deluxe_wifi);
        
        //autosync
        resourceIds.put("deluxe_autosync.xml", R.raw.deluxe_autosync);

        //wifihotspot
        resourceIds.put("deluxe_wifihotspot.png", R.drawable.deluxe_wifihotspot);
        resourceIds.put("deluxe_wifihotspot.xml", R.raw.deluxe_wifihotspot);

        //usbtethering
        resourceIds.put("deluxe_usbtethering.png", R.drawable.deluxe_usbtethering);
        resourceIds.put("deluxe_usbtethering.xml", R.raw.deluxe_usbtethering);
        
        // orientation
        resourceIds.put("deluxe_autorotate.png", R.drawable.deluxe_autorotate);
        resourceIds.put("deluxe_orientation.xml", R.raw.deluxe_orientation);

        // bluetooth
        resourceIds.put("deluxe_bluetooth.png", R.drawable.deluxe_bluetooth);
        resourceIds.put("deluxe_bluetooth.xml", R.raw.deluxe_bluetooth);

        // brightness
        resourceIds.put("deluxe_brightness.png", R.drawable.deluxe_brightness);
        resourceIds.put("deluxe_brightness.xml", R.raw.deluxe_brightness);

        // gps
        resourceIds.put("deluxe_gps.png", R.drawable.deluxe_gps);
        resourceIds.put("deluxe_gps.xml", R.raw.deluxe_gps);

        // silent
        resourceIds.put("deluxe_silent.png", R.drawable.deluxe_silent);
        resourceIds.put("deluxe_silent.xml", R.raw.deluxe_silent);

        // vibrate
        resourceIds.put("deluxe_vibrate.png", R.drawable.deluxe_vibrate);
        resourceIds.put("deluxe_vibrate.xml", R.raw.deluxe_vibrate);
        
        // smallclock
        resourceIds.put("deluxe_smallclock.xml", R.raw.deluxe_smallclock);
        resourceIds.put("deluxe_bg_smallclock.png", R.drawable.deluxe_bg_smallclock);
        
        resourceIds.put("deluxe_wallpaper.jpg", R.drawable.deluxe_wp);
        resourceIds.put("deluxe_clock_click.xml", R.raw.deluxe_clock_click);
        resourceIds.put("deluxe_smallclock_click.xml", R.raw.deluxe_smallclock_click);
        
        resourceIds.put("deluxe_tile_clock.png", R.drawable.deluxe_tile_clock);
        resourceIds.put("deluxe_tile_smallclock.png", R.drawable.deluxe_tile_smallclock);

        resourceIds.put("deluxe_w1.png", R.drawable.deluxe_w1);
        resourceIds.put("deluxe_w2.png", R.drawable.deluxe_w2);
        resourceIds.put("deluxe_w3.png", R.drawable.deluxe_w3);
        resourceIds.put("deluxe_w4.png", R.drawable.deluxe_w4);
        resourceIds.put("deluxe_w5.png", R.drawable.deluxe_w5);
        resourceIds.put("deluxe_w6.png", R.drawable.deluxe_w6);
        resourceIds.put("deluxe_w7.png", R.drawable.deluxe_w7);
        resourceIds.put("deluxe_w8.png", R.drawable.deluxe_w8);
        resourceIds.put("deluxe_w9.png", R.drawable.deluxe_w9);
        resourceIds.put("deluxe_w10.png", R.drawable.deluxe_w10);
        resourceIds.put("deluxe_w11.png", R.drawable.deluxe_w11);
        resourceIds.put("deluxe_w12.png", R.drawable.deluxe_w12);
        resourceIds.put("deluxe_w13.png", R.drawable.deluxe_w13);
        resourceIds.put("deluxe_w14.png", R.drawable.deluxe_w14);
        resourceIds.put("deluxe_w15.png", R.drawable.deluxe_w15);
    }
    
    /**
     * A tile is usable only after both its touch grid and its preview bitmap have loaded, which
     * happens for the clock and small clock ids.
     */
    public static 
    boolean isTileReady(int layerId) {
    	return (clickConfigs[layerId] != null && tileBitmaps[layerId] != null);
    }
    
    public static 
    Bitmap getTileBitmap(int tileId) {
    	return tileBitmaps[tileId];
    }
    
    public static
    Bitmap getWeatherIcon(int index) {
    	// weatherIcons is null until a clock, weather or smallclock load and again after each
    	// refreshTheme. index runs from 0 to 14.
    	return weatherIcons[index];
    }
    
    /**
     * Returns the theme's font, or null on failure. Built-in themes read font.ttf or
     * deluxe_font.ttf from app assets. A pack's font is first copied into the app's private files,
     * because createFromFile needs a file path and the provider only gives a stream.
     */
    private static
    Typeface loadTypeface(Context context) {
    	if (themeProvider == null) {
    		if (resources != null)
    			return theme.equals("se.lorrovio.android.mlg") ?
    						Typeface.createFromAsset(resources.getAssets(), "deluxe_font.ttf") :
    						Typeface.createFromAsset(resources.getAssets(), "font.ttf");
    	}
    	else {
        	try {
        		AssetFileDescriptor afd = 
        			themeProvider.openAssetFile(/*uri*/ Uri.parse("font.ttf"), /*mode*/ "r");
    
    	        if (afd != null) {
    	        	FileInputStream is = afd.createInputStream();
    	        	try {
	    	        	// The copy overwrites any font.ttf left by an earlier pack.
	    	        	FileOutputStream fos = 
	    	        		context.openFileOutput( "font.ttf",
	    	        								Context.MODE_PRIVATE);
	    	        	int bytesRead = 0;
	    	            while((bytesRead=is.read(readBuffer)) > 0) {
	    	            	fos.write(readBuffer, 0, bytesRead);
	    	            }
	    	            
	    	            is.close();
	    	            fos.close();
    	        	}
    	        	catch (Exception e) {
    	        		Log.d("copyStream", "Exception: " + e.getMessage());
    	        	}
    	            is.close();
    	            
	    	        afd.close();
    		        // Built from the copied file even when the copy step logged an exception.
    		        return Typeface.createFromFile(context.getFilesDir().getAbsolutePath()+"/font.ttf");
    	        }
        	}
        	catch (Exception e) {
        		Log.d("ResourceManager","Loading font from provider: "+e.getMessage());
        	}
    	}
        return null;
    }

	/**
	 * Sets the flag in memory and redraws every widget when the main instance exists, so the
	 * greyscale previews change to full themes.
	 */
	public static void acceptDisclaimer() {
		disclaimerAccepted = true;
		if (MakeLookGood.getInstance() != null)
			WidgetRefresher.refreshAll(MakeLookGood.getInstance());
	}

	private static boolean isUpgradeRequired(int layerId) {
		// A failed provider query leaves themeUpdateCount at -2, which is nonzero, so the notice
		// shows whenever the layer's required version is above -2; 0 (a built-in theme) never
		// requires an upgrade.
		return (themeUpdateCount != 0) && (themeUpdateCount < WidgetRefresher.requiredVersions[layerId]);
	}

	/**
	 * Same layout as the piracy notice. The 72-pixel version fits three text lines, 15 pixels
	 * apart at baselines 27, 42 and 57.
	 */
	private static void drawUpdateNotice(Canvas canvas, Context context) {
    	if (infoBox == null)
    		infoBox = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.infobox);
    	Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Align.CENTER);
    	if (canvas.getWidth() == 72) { // LOW RES LAYOUT
    		infoBox.setBounds(2, 2, 68, 68);
    		infoBox.draw(canvas);
    		paint.setTextSize(14);
    		canvas.drawText(context.getResources().getString(R.string.pleaseUpdate1),
						    		36,
						    		27,
						    		paint);
    		canvas.drawText(context.getResources().getString(R.string.pleaseUpdate2),
						    		36,
						    		42,
						    		paint);
    		canvas.drawText(context.getResources().getString(R.string.pleaseUpdate3),
						    		36,
						    		57,
						    		paint);
    	}
    	else { // GENERIC HIGH RES METHOD
    		// Margin follows the same rule as the piracy notice: a quarter of the height, capped
    		// to keep the box at least 72 pixels tall.
    		int infoMargin = Math.min(canvas.getHeight()/4, canvas.getHeight()/2-36);
    		infoBox.setBounds(infoMargin, 
    						infoMargin, 
    						canvas.getWidth()-infoMargin, 
    						canvas.getHeight()-infoMargin);
    		infoBox.draw(canvas);
    		paint.setTextSize(24);
    		canvas.drawText(context.getResources().getString(R.string.pleaseUpdate),
		    		canvas.getWidth()/2,
		    		canvas.getHeight()/2+8,
		    		paint);
    	}
    }
	
	/**
	 * Mirrors the checks drawLayer makes before drawing a notice or preview instead of the theme,
	 * so callers can tell in advance.
	 */
	public static boolean shouldShowNotice(int layerId) {
		return piracyDetected || needsDisclaimer() || isUpgradeRequired(layerId);
	}
	
	/**
	 * Returns theme ids in gallery order: "" (default), then the deluxe id, then each listed pack
	 * whose provider reports a positive count. Returns null without a context.
	 */
	public static Vector<String> listThemes(Context context) {
		if (context != null) {
			// Only the initial capacity; with themeCount at 0 this is 1, and the vector grows as
			// entries are added.
			Vector<String> themes = new Vector<String>(Math.max(themeCount, 1-themeCount)); 
			themes.add("");
			themes.add("se.lorrovio.android.mlg");
			SharedPreferences preferences = 
				context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE);
	    	for (int i = 1; ; i++) {
	    		String p_id = preferences.getString(Integer.toString(i), null);
	    		if (p_id == null)
	    			break;
	            if (ResourceManager.updateThemeProvider(context, p_id) > 0)
		    		themes.add(p_id);
	    	}
	    	return themes;
		}
		return null;
	}
	
	/**
	 * Sets the system wallpaper from the active theme. The built-in branches rely on resources
	 * having been set by refreshTheme, and the pack branch uses the held provider client.
	 */
	static synchronized public void applyWallpaper(Context context) {
		if (theme.equals("")) {
			if (resourceIds.get("wallpaper.jpg") != null)
				WallpaperSetter.setWallpaper(context, resources.openRawResource(resourceIds.get("wallpaper.jpg")));
		}
		else if (theme.equals("se.lorrovio.android.mlg")) {
			if (resourceIds.get("deluxe_wallpaper.jpg") != null)
				WallpaperSetter.setWallpaper(context, resources.openRawResource(resourceIds.get("deluxe_wallpaper.jpg")));
		}
		else {
			InputStream is = null;
			AssetFileDescriptor afd = null;
	    	try {
	    			afd = themeProvider.openAssetFile(Uri.parse("wallpaper.jpg"), "r");
		    		if (afd != null) {
		    			is = afd.createInputStream();
		    			WallpaperSetter.setWallpaper(context, is);
		    		}
	        } catch (Exception e) {}
	        finally {
	        	try {
	        		if (is != null)
	        			is.close();
	        	}
	        	catch (Exception e) {}
	        	try {
		        	if (afd != null)
		        		afd.close();
	        	}
	        	catch (Exception e) {}
	        }
		}
	}
	
	/**
	 * Decodes a preview wallpaper per theme in the same order as listThemes, and records the saved
	 * theme's position in selectedTheme. Packs whose wallpaper cannot be read add nothing, so
	 * later indexes shift down.
	 */
	public static Vector<Bitmap> loadWallpapers(Context context) {
		if (context != null) {
			Vector<Bitmap> wallpapers = new Vector<Bitmap>(Math.max(themeCount, 1-themeCount));
			wallpapers.add(BitmapFactory.decodeResource(context.getResources(), resourceIds.get("wallpaper.jpg")));
			wallpapers.add(BitmapFactory.decodeResource(context.getResources(), resourceIds.get("deluxe_wallpaper.jpg")));
			InputStream is = null;
			AssetFileDescriptor afd = null;
			SharedPreferences preferences = 
				context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE);
			// This local theme is the saved preference; ResourceManager.theme is the one loaded by
			// refreshTheme, and they can differ.
			String theme = preferences.getString("theme","");
			// The gallery index of the saved theme: 0 for the default theme, 1 for the deluxe one,
			// and for a pack the index its wallpaper is added at below.
			ResourceManager.selectedTheme = theme.equals("se.lorrovio.android.mlg") ? 1 : 0;
	    	for (int i = 1; ; i++) {
	    		String p_id = preferences.getString(Integer.toString(i), null);
	    		if (p_id == null)
	    			break;
	    		// j is the index the pack's wallpaper will get if it decodes.
	    		int j = wallpapers.size();
	        	try {
		        	// The active pack reuses the already held client; any other pack gets a
		        	// temporary client, released in the finally below.
		        	if (p_id.equals(ResourceManager.theme) && themeProvider != null) {
		    			afd = themeProvider.openAssetFile(Uri.parse("wallpaper.jpg"), "r");
			    		if (afd != null) {
			    			is = afd.createInputStream();
			    			wallpapers.add(BitmapFactory.decodeStream(is));
			    		}
		        	}
		        	else {
				    	Uri.Builder uriBuilder = new Uri.Builder();
				    	uriBuilder.scheme("content");
				    	uriBuilder.authority(p_id+".providers.themeprovider");
				    	uriBuilder.path(null);
				    	
				    	contentResolver = 
				    		context.getContentResolver();
				    	
				    	if (contentResolver != null) {
				    		ContentProviderClient provider = 
				    			contentResolver.acquireContentProviderClient(uriBuilder.build());
				    		try {
				    			afd = provider.openAssetFile(Uri.parse("wallpaper.jpg"), "r");
					    		if (afd != null) {
					    			is = afd.createInputStream();
						    		wallpapers.add(BitmapFactory.decodeStream(is));
					    		}
				    		}
				    		finally {
				    			if (provider != null)
				    				provider.release();
				    		}
				    	}
		        	}
		        } catch (Exception e) {}
		        finally {
		        	try {
		        		if (is != null)
		        			is.close();
		        	}
		        	catch (Exception e) {}
		        	try {
			        	if (afd != null)
			        		afd.close();
		        	}
		        	catch (Exception e) {}
		        }
	    		// selectedTheme moves to the pack only when its wallpaper was added. Example: with
	    		// two built-ins and the saved pack listed second after a readable first pack, j is
	    		// 3.
	    		if (p_id.equals(theme) && wallpapers.size() > j)
	    			ResourceManager.selectedTheme = j;
	    	}
            return wallpapers;
		}
		return null;
	}
}
