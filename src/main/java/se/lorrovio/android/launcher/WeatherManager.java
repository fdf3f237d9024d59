package se.lorrovio.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class that handles weather updates by maintaining a weather cache,
 * providing forecasts for requested dates and starting updates.
 */
public final class WeatherManager
  extends
    DefaultHandler
{
  /**
   * WeatherManager instance
   */
  private static WeatherManager instance;

  /**
   * Forecast data for the coming days, weeks etc after the most recent
   * download, in the order that they occur
   */
  static Vector forecasts;

  /**
   * String representation of the time zone id
   */
  static String timeZoneId;

  /**
   * Name of the location for which weather data is fetched
   */
  public static String locationName;

  /**
   * Tag value for reading location name
   */
  private static boolean readingName = false;

  /**
   * Period in minutes between two updates of the weather cache
   */
  private static int updatePeriod = 239;

  /**
   * Array with abbreviations for the names of the days
   */
  private static String[] dayNames = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

  /**
   * Weather data status; 4 means that forecasts are available
   **/
  public static int status = 0;
  /**
   * Status values. The "forecasts available" value 4 has no constant and is written as a literal
   * here and in WeatherUpdater.
   */
  public static final int WEATHER_UNKNOWN = 0;
  public static final int WEATHER_INITIALIZING = 1;
  public static final int WEATHER_NETWORK_ERROR = 2;
  public static final int WEATHER_FETCH_ERROR = 3;

  /**
   * URL for weather info feed
   */
  private static String feedUrl = "";

  /**
   * Context used by receiver
   */
  static Context appContext;

  /**
   * Vector with forecast data, in the order it is received from the parser
   */
  Vector parsedForecasts;

  /**
   * Reference to forecast being parsed
   */
  private Forecast current = null;

  /**
   * Boolean indicating whether we are currently performing an update
   */
  boolean updating = false;

  /**
   * Whether we have reached the tabular section of the forecast.
   * Used for filtering out statistical data
   */
  private boolean inTabular = false;

  /**
   * Creates the single WeatherManager instance
   */
  private WeatherManager()
  {
  }

  /**
   * Gets the weather manager instance
   * @return the weather manager instance
   */
  public static WeatherManager getInstance()
  {
    // Created on first use. WeatherUpdater threads share this one instance, and most of the state
    // it parses into is static.
    if ( instance == null )
      instance = new WeatherManager();
    return instance;
  }

  /**
   * Gets the weather manager instance, loading the forecast cache
   * @param context Context by which instance is accessed
   * @return the weather manager instance
   */
  public static WeatherManager getInstance( Context context )
  {
    // Reloads the cache file on every call. A file that parses to fewer than 4 forecasts sets
    // forecasts to null, and a missing file leaves them unchanged.
    WeatherManager.getInstance().loadCache( context );
    return instance;
  }

  /**
   * Gets the forecast for a given number of days after the current date.
   * @param days Number of days after current date
   * @return Forecast, or null if the time range couldn't be covered by
   *          the Forecast
   */
  public static Forecast getForecastAfterDays( int days )
  {
    // The time zone is only known once a feed or the cache has been parsed.
    if ( timeZoneId == null )
      return null;
    Time time = new Time( timeZoneId );
    time.setToNow();
    time.monthDay += days;
    // Asks for 13:00 local time on the target day, so the forecast covering midday is chosen.
    // normalize rolls overflow forward, e.g. day 31 + 1 becomes the 1st of the next month.
    time.hour = 13;
    time.minute = 0;
    time.second = 0;
    time.normalize( true );

    return getForecastAt( time );
  }

  /**
   * Gets the forecast at a given time
   * @param time Time for which forecast is desired
   * @return Forecast for the specified time, or null if it doesn't exist
   */
  private static Forecast getForecastAt( Time time )
  {
    if ( forecasts == null )
      return null;

    for ( int i = 0; i < forecasts.size(); i++ )
    {
      Forecast forecast = ( Forecast ) forecasts.get( i );

      // Returns the first forecast that ends or starts after the time. This relies on forecasts
      // being in chronological order. A time before every entry yields the first one.
      if ( forecast.from.after( time ) || forecast.to.after( time ) )
        return forecast;
    }
    return null;
  }

  /**
   * Parses an input stream, storing detected forecasts in this.parsedForecasts.
   * parsedForecasts is set to null if the parse fails.
   * @param inputStream Input stream to read from.
   * @return true if the parse was successful, otherwise false.
   */
  boolean parseStream( InputStream inputStream )
  {
    boolean success = false;
    // A fresh vector and a cleared name flag, so nothing from an earlier parse carries over.
    parsedForecasts = new Vector();
    readingName = false;

    SAXParserFactory spf = SAXParserFactory.newInstance();
    spf.setNamespaceAware(true);
    try
    {
      SAXParser sp = spf.newSAXParser();

      // Parses the input stream, for each event thrown
      // call the appropriate method in this class
      sp.parse( inputStream, this );
      // Fewer than 4 forecasts counts as failure. shouldUpdate uses the same threshold to spot a
      // bad cache.
      if ( parsedForecasts.size() >= 4 )
        // Most likely, the parse was successful
        success = true;
      else
      {
        // Too few forecasts in the vector - fail
        Log.d( "WeatherParser", "Size is to small" );
        parsedForecasts = null;
      }
    }
    catch ( Exception e )
    {
      Log.d( "WeatherParser", "parseInputStream " + e.toString() );
      parsedForecasts = null;
    }

    return success;
  }

  /**
   * Gets the forecast data valid at this exact moment. If no such
   * forecast is found, null is returned.
   * @return Forecast data for current system time
   */
  public static Forecast getCurrentForecast()
  {
    // Uses the device's default time zone, not timeZoneId.
    Time time = new Time();
    time.setToNow();
    time.normalize( true );

    return getForecastAt( time );
  }

  /**
   * Removes the forecast cache. Next time the forecasts are updated,
   * no previously fetched forecasts will be included.
   * 
   * @param context context by which the cache is referenced
   */
  public static void clearCache( Context context )
  {
    forecasts = null;
    // With the file gone, the next loadCache keeps forecasts as they are, and shouldUpdate then
    // sees null and fetches everything.
    context.deleteFile( "forecast.xml" );
  }

  /**
   * Opens an InputStream for the feed URL
   * @return InputStream connected to the feed; or null if we fail
   *  for some reason
   */
  public static InputStream openFeedStream()
  {    
    // Every failure returns null, including an empty feedUrl before startUpdate has run.
    // WeatherUpdater retries on null.
    InputStream inputStream = null;

    try
    {
      URL url = new URL( feedUrl );
      URLConnection conn = url.openConnection();
      inputStream = conn.getInputStream();
    }
    catch ( Exception e )
    {
    }
    return inputStream;
  }

  /**
   * Loads previous forecasts from the cache.
   * @param context context by which the cache file is opened
   * @return whether the parse was successful
   */
  private boolean loadCache( Context context )
  {
    boolean success = false;

    InputStream fileInputStream = null;
    // With a null context nothing is loaded, false is returned and appContext keeps its old value.
    if ( context != null )
    {
      appContext = context;
      try
      {
        // Open the file input stream
        fileInputStream = appContext.openFileInput( "forecast.xml" );
        
        // Parse the stream, storing forecasts in this.parsedForecasts
        parseStream( fileInputStream );
        fileInputStream.close();
        // Assigned even when the parse failed, so a short or corrupt cache clears the in-memory
        // forecasts.
        forecasts = this.parsedForecasts;
        if ( forecasts != null )
          success = true;
      }
      catch ( Exception e )
      {
        if ( fileInputStream != null )
          try
          {
            fileInputStream.close();
          }
          catch ( Exception ex )
          {
          }
      }
    }

    return success;
  }

  /**
   * Returns whether an update should be performed for the weather data.
   * @param context Context by which the weather update interval is obtained.
   */
  public final boolean shouldUpdate( Context context )
  {    
    boolean update = false;

    if ( !updating )
    {
      // Reloads from the cache only when memory holds no usable forecasts. A successful reload is
      // announced right away.
      if ( ( forecasts == null || forecasts.size() < 4 ) && loadCache( context ) )
      {
        status = 4;

        // Send "weather updated" broadcast, since there now is one!
        Intent intent = new Intent();
        intent.setAction( "se.lorrovio.andriod.mlg.action.WEATHER_UPDATED" );
        // appContext was set inside loadCache, so it cannot be null here.
        appContext.sendBroadcast( intent );
      }

      if ( context != null )
      {
        appContext = context;

        Time now = new Time( Time.TIMEZONE_UTC );
        now.setToNow();

        // weather_retry is written by WeatherUpdater after repeated connection failures. No update
        // is requested before that time.
        String nextRetry = context.getSharedPreferences( "ThemePreferences", Context.MODE_PRIVATE ).getString( "weather_retry", null );

        if ( nextRetry != null )
        {
          Time nextRetryTime = new Time( Time.TIMEZONE_UTC );
          nextRetryTime.parse3339( nextRetry );
          nextRetryTime.normalize( false );

          if ( now.before( nextRetryTime ) )
            return false;
        }

        // Stored as a string of minutes, default "59". A value that is not a number makes parseInt
        // throw.
        updatePeriod =
          Integer.parseInt( PreferenceManager.getDefaultSharedPreferences( context ).getString( "WEATHER_UPDATE_PERIOD",
            "59" ) );
        if ( updatePeriod >= 0 ) // A negative update period disables
                                 // periodic updates
        {
          // Without a configured feed URL there is nothing to fetch.
          if ( context.getSharedPreferences( "ThemePreferences", Context.MODE_PRIVATE ).getString( "weather_url", null ) == null )
            status = WEATHER_UNKNOWN;
          else
          {
            // Fewer than 4 cached forecasts is treated as a broken cache.
            if ( forecasts != null && forecasts.size() < 4 )
              // Something is wrong with the cache. Clear it!
              clearCache( context );

            if ( forecasts == null )
            {
              // We don't have any weather info!
              Log.d( "WeatherParser", "Data is null" );
              status = WEATHER_INITIALIZING;
              update = true;
            }
            else
            {
              try
              {
                // Check if too long a time has passed since the last update
                String lastUpdate = context.getSharedPreferences( "ThemePreferences", Context.MODE_PRIVATE ).getString( "weather_update", null );
                if ( lastUpdate != null )
                {
                  Time lastUpdateTime = new Time( Time.TIMEZONE_UTC );
                  lastUpdateTime.parse3339( lastUpdate );
                  lastUpdateTime.normalize( false );

                  Time thresholdTime = new Time( Time.TIMEZONE_UTC );
                  // E.g. a last update at 10:00 with a period of 59 gives a threshold of 10:59,
                  // and any check after that requests an update.
                  thresholdTime.set( lastUpdateTime.toMillis( false ) + updatePeriod * 60 * 1000 );
                  thresholdTime.normalize( false );

                  if ( now.after( thresholdTime ) )
                    update = true;
                }
                else 
                  // There is no last update specified in the preferences. Update immediately.
                  update = true;
              }
              catch ( Exception e )
              {
                // An unparsable timestamp forces an update.
                update = true;
              }
            }
          }
        }
      }
    }
    return update;
  }

  /**
   * Handles characters encountered. This is used to get the location name.
   */
  public final void characters( char[] c, int from, int len )
  {
    // The parser may hand the text of <name> over in pieces (an escape such as &amp; is one), so
    // they are joined until the end tag clears the flag.
    if ( readingName )
      locationName += new String( c, from, len );
  }

  /**
   * Tells the weather manager to start downloading weather data.
   * @param context Context by which preferences are accessed
   */
  public final void startUpdate( Context context )
  {
    // Get the weather feed URL
    String url = context.getSharedPreferences( "ThemePreferences", Context.MODE_PRIVATE ).getString( "weather_url", "" );
    // At most one update runs at a time. WeatherUpdater clears updating when it finishes.
    if ( !updating && !url.equals( "" ) && context != null )
    {
      feedUrl = url;
      updating = true;
      inTabular = false;
      appContext = context;
      Thread thread = new Thread( new WeatherUpdater( this ) );
      thread.start();
    }
  }

  /**
   * Handles the end of each tag encountered
   */
  public final void endElement( String uri, String localName, String qName )
  {
    // Cleared at the end tag so that text outside <name> is never taken as the location.
    if ( localName.equals( "name" ) )
      readingName = false;
    if ( current != null )
    {
      if ( localName.equals( "time" ) )
      {
        // A forecast is stored only at its closing time tag, so an entry cut off mid-feed is
        // dropped.
        parsedForecasts.add( current );
        current = null;
      }
    }
  }

  /**
   * Handles the start of each tag encountered, and stores the encountered
   * forecasts in the Vector this.parsedForecasts
   */
  public final void startElement( String uri, String localName, String qName, Attributes attributes )
  {
    // Times are parsed in timeZoneId, so <timezone> has to come before the tabular section. Other
    // elements outside <tabular> are ignored.
    if ( localName.equals( "timezone" ) )
      timeZoneId = attributes.getValue( "id" );
    else if ( localName.equals( "tabular" ) )
      inTabular = true;
    else if ( localName.equals( "name" ) )
    {
      readingName = true;
      locationName = "";
    }
    else if ( inTabular )
    {
      if ( localName.equals( "time" ) )
      {
        current = new Forecast( this );
        current.from = new Time( timeZoneId );
        current.to = new Time( timeZoneId );
        current.from.parse3339( attributes.getValue( "from" ) );
        current.from.normalize( true );
        current.to.parse3339( attributes.getValue( "to" ) );
        current.to.normalize( true );
        // Time.weekDay is 0 for Sunday, which matches the order of dayNames.
        current.weekday = dayNames[ current.from.weekDay ];
        current.weekdayName =
          current.weekday.equals( "Mon" ) ? "Monday" : current.weekday.equals( "Tue" ) ? "Tuesday" : current.weekday.equals( "Wed" ) ? "Wednesday" : current.weekday.equals( "Thu" ) ? "Thursday" : current.weekday.equals( "Fri" ) ? "Friday" : current.weekday.equals( "Sat" ) ? "Saturday" : current.weekday.equals( "Sun" ) ? "Sunday" : "n/a";
      }
      else if ( current != null )
      {
        if ( localName.equals( "symbol" ) )
        {
          current.symbolNumber = Integer.parseInt( attributes.getValue( "number" ) );
          current.symbolName = attributes.getValue( "name" );
        }
        else if ( localName.equals( "temperature" ) )
        {
          current.temperature = Integer.parseInt( attributes.getValue( "value" ) );
          // Any unit not starting with "c" is treated as Fahrenheit. Integer math truncates toward
          // zero, e.g. 50 gives 10 and 33 gives 0.
          if ( !attributes.getValue( "unit" ).toLowerCase().startsWith( "c" ) )
            current.temperature = 5 * ( current.temperature - 32 ) / 9; 
        }
      }
    }
  }
}
