package se.lorrovio.android.launcher;

/**
 * Runtime state of one theme element. Its type code comes from the type name given to the
 * constructor.
 */
final class ElementSpec
{
	/**
	 * Codes for the various element types available in the MLG theme.
	 */
	public static final int SPR_PAINT = 0;
	/**
	 * Each code corresponds to one type name matched in the constructor. A new code needs a
	 * matching branch there, or its name falls through to -1.
	 */
	public static final int SPR_STATE = 1;
	public static final int SPR_END = 2;
	public static final int SPR_CLICK = 3;
	public static final int SPR_UNCLICK = 4;
	public static final int SPR_SECOND_HAND = 5;
	public static final int SPR_MINUTE_HAND = 6;
	public static final int SPR_HOUR_HAND = 7;
	public static final int SPR_KNOB = 8;
	public static final int SPR_DATE = 9;
	public static final int SPR_DAY_LIST = 10;
	public static final int SPR_WEATHERICON = 11;
	public static final int SPR_DEGREES = 12;
	public static final int SPR_DAYNAME = 13;
	public static final int SPR_WEATHERNAME = 14;
	public static final int SPR_DOWNLOADING_WEATHER = 15;
	public static final int SPR_STRING = 16;
	public static final int SPR_HOUR_SHAPE = 17;
	public static final int SPR_MINUTE_SHAPE = 18;
	public static final int SPR_LOCATION = 19;
	public static final int SPR_PHOTO = 20;
	
	/**
	 * Type code denoting the type of the element, -1 if unknown
	 */
	public int typeCode;
	
	/**
	 * Text color of the element (color)
	 */
	public long color;
	
	/**
	 * Color of today in a day list (active)
	 */
	public long activeColor;
	
	/**
	 * Background color of a pie chart (bgcolor), or of a temperature at or below zero (coldcolor)
	 */
	public long bgColor; 
		
	/**
	 * Foreground color of a pie chart (fgcolor), or of a temperature above zero (warmcolor)
	 */
	public long fgColor; 

	/**
	 * Drawing flags of the element (flags)
	 */
	public int flags; 

	/**
	 * 1 for a pie chart (type="piechart")
	 */
	public int chartType; 	
	
	/**
	 * The width of the element, or of a pie chart's ring (width)
	 */
	public int width; 
		
	/**
	 * The text size of the element (size)
	 */
	public int size; 

	/**
	 * The vertical position of the element (y)
	 */
	public int y; 
	
	/**
	 * The horizontal position of the element (x)
	 */
	public int x;
	/**
	 * The radius of a pie chart (radius)
	 */
	public int radius;
	
	/**
	 * The forecast of the element, in days ahead (index)
	 */
	public int index;

	/**
	 * The height of the element (height)
	 */
	public int height; 

	/**
	 * The bitmap or state id of the element (id), -1 if none
	 */
	public int id; 
	
	/**
	 * The date format of the element (format)
	 */
	public String format; 

	/**
	 * The fixed text of the element (string)
	 */
	public String label; 

	/**
	 * The layer which the element belongs to
	 */
	private ThemeLayer layer;
	
	/**
	 * Type names are matched exactly and case-sensitively. A null type throws
	 * NullPointerException. Position, size, width, height and index keep Java's default of 0, and
	 * format and label stay null.
	 */
	public ElementSpec( ThemeLayer layer, String type )
	{
		this.layer = layer;
		// -1 means that no id is given.
		id = -1;
		bgColor = 0;
		fgColor = 0;
		flags = 0;
		chartType = 0;
		if( type.equals( "paint" ) )
		{
			typeCode = SPR_PAINT;
		}
		else if( type.equals( "knob" ) )
		{
			typeCode = SPR_KNOB;
		}
		else if( type.equals( "secondhand" ) )
		{
			typeCode = SPR_SECOND_HAND;
		}
		else if( type.equals( "minutehand" ) )
		{
			typeCode = SPR_MINUTE_HAND;
		}
		else if( type.equals( "hourhand" ) )
		{
			typeCode = SPR_HOUR_HAND;
		}
		else if( type.equals( "minuteshape" ) )
		{
			typeCode = SPR_MINUTE_SHAPE;
		}
		else if( type.equals( "hourshape" ) )
		{
			typeCode = SPR_HOUR_SHAPE;
		}
		else if( type.equals( "date" ) )
		{
			typeCode = SPR_DATE;
		}
		else if( type.equals( "click" ) )
		{
			typeCode = SPR_CLICK;
		}
		else if( type.equals( "unclick" ) )
		{
			typeCode = SPR_UNCLICK;
		}
		else if( type.equals( "state" ) )
		{
			typeCode = SPR_STATE;
		}
		else if( type.equals( "end" ) )
		{
			typeCode = SPR_END;
		}
		else if( type.equals( "daylist" ) )
		{
			typeCode = SPR_DAY_LIST;
		}
		else if( type.equals("weathericon" ) )
		{
			typeCode = SPR_WEATHERICON;
		}
		else if( type.equals("degrees" ) )
		{
			typeCode = SPR_DEGREES;
		}
		else if( type.equals("dayname" ) )
		{
			typeCode = SPR_DAYNAME;
		}
		else if( type.equals("weathername" ) )
		{
			typeCode = SPR_WEATHERNAME;
		}
		else if( type.equals("downloadingweather" ) )
		{
			typeCode = SPR_DOWNLOADING_WEATHER;
		}
		else if( type.equals( "string" ) )
		{
			typeCode = SPR_STRING;
		}
		else if( type.equals( "location") )
		{
			typeCode = SPR_LOCATION;
		}
		else if( type.equals( "photo") )
		{
			typeCode = SPR_PHOTO;
		}
		else
		{
			// Unknown names are kept with code -1 rather than rejected, so callers have to check
			// typeCode.
			typeCode = -1;
		}
	}
}
