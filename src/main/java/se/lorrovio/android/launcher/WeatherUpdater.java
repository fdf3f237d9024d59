package se.lorrovio.android.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runnable class handling the gritty stuff of handling the weather fetching.
 */
final class WeatherUpdater implements Runnable
{
  /**
   * WeatherManager instance we are serving updating data for
   */
  private WeatherManager owner;
  
  /**
   * Creates a new weather updater instance served by the specified WeatherManager
   * @param owner WeatherManager instance which is served
   */
  WeatherUpdater( WeatherManager owner )
  {
    this.owner = owner;
  }
  
  /**
   * Runs the weather update. Presumes that this is done in a separate thread!
   */
  public final void run()
  {
    // Retries opening the feed, waiting 10 seconds between attempts.
    InputStream inputStream = null;
    int tries = 0;

    while ( inputStream == null )
    {
      // Attempt to open the input stream
      inputStream = WeatherManager.openFeedStream();

      // wait is used as a sleep. Nothing notifies this object, so each failed try waits the full
      // 10 seconds.
      if ( inputStream == null && tries < 10 )
      {
        // Pause for 10 seconds, then try again
        try
        {
          synchronized ( this )
          {
            this.wait( 10000 );
            tries++;
          }
        }
        catch ( Exception e )
        {
          Log.d( "WeatherParser", "updateWeather1 " + e.toString() );
        }
      }

      // Gives up after four waits, about 40 seconds. Existing forecasts keep status 4, so the
      // widget goes on showing them.
      if ( tries == 4 )
      {
        // The first several tries failed. Give up, and set status
        // according to whether existing forecasts are stored.
        if ( WeatherManager.forecasts != null )
          WeatherManager.status = 4;
        else
          WeatherManager.status = WeatherManager.WEATHER_NETWORK_ERROR;
        
        // Attempt again in five minutes
        Time retryTime = new Time( Time.TIMEZONE_UTC );
        retryTime.setToNow();
        // Retry five minutes from now. shouldUpdate refuses to update before this time.
        retryTime.set( retryTime.toMillis( false ) + 5 * 60 * 1000 );
        SharedPreferences.Editor editor =
          WeatherManager.appContext.getSharedPreferences( "ThemePreferences",
            Context.MODE_PRIVATE ).edit();
        editor.putString( "weather_retry", retryTime.format3339( false ) );
        editor.commit();

        owner.updating = false;
        // This return is outside the try below, so no WEATHER_UPDATED broadcast is sent. The
        // weather widget (code 1) is refreshed directly instead.
        WidgetRefresher.refreshWidget( WeatherManager.appContext, 1 );

        return;
      }
    }
    // On parse failure the finally block still clears updating and broadcasts. A missing location
    // name means the feed itself was not usable.
    try
    {
      // Call the parser
      if ( !owner.parseStream( inputStream ) )
      {
        // The parse failed
        if ( WeatherManager.locationName == null )
          WeatherManager.status = WeatherManager.WEATHER_FETCH_ERROR;
        else
        {
          // We had a valid location name, but couldn't parse the feed
          if ( WeatherManager.forecasts != null )
            WeatherManager.status = 4;
          else
            WeatherManager.status = WeatherManager.WEATHER_NETWORK_ERROR;
        }

        return;
      }

      // Retrieve previous forecasts
      Vector oldForecasts = WeatherManager.forecasts;

      // Store the new forecast data in a temporary vector
      Vector newForecasts = owner.parsedForecasts;

      // Merge existing forecasts (if they exist) with the new forecasts
      if ( oldForecasts == null )
        // The old forecast vector is null. Use all data.
        WeatherManager.forecasts = newForecasts;
      else if ( newForecasts != null )
      {
        // Forecasts that ended before this time yesterday are pruned from the merged list.
        Time yesterday = new Time( WeatherManager.timeZoneId );
        yesterday.setToNow();
        yesterday.monthDay--;
        yesterday.normalize( false );

        Vector mergedForecasts = new Vector();

        // Add the old forecasts preceding the new data to the list, and then
        // add all items in the new forecast vector.
        Forecast first = ( Forecast ) newForecasts.elementAt( 0 );

        // parseStream has returned at least 4 forecasts, so the new list has a first element. Old
        // entries that end by its start are kept as they are.
        for ( int i = 0; i < oldForecasts.size(); i++ )
        {
          Forecast forecast = ( Forecast ) oldForecasts.elementAt( i );

          if ( forecast.to.after( first.from ) )
          {
            // An old entry that straddles the start of the new data is cut to end where the new
            // data begins, e.g. old 06–12 with new data from 09 becomes 06–09.
            if ( forecast.from.before( first.from ) )
            {
              // Force a cut on the forecast that is partly overlapped
              forecast.to = first.from;
              mergedForecasts.add( forecast );
            }
            // From the first overlapping old entry onward, the new data replaces everything that
            // is left.
            mergedForecasts.addAll( newForecasts );

            // Ensure that outdated info is pruned from the cache if possible
            while ( ( ( Forecast ) mergedForecasts.elementAt( 0 ) ).to.before( yesterday ) )
            {
              Log.d( "WeatherParser", "Removing element" );
              mergedForecasts.remove( 0 );
            }

            WeatherManager.forecasts = mergedForecasts;
            break;
          }
          else
            mergedForecasts.add( forecast );
        }
        // No old entry reaches the new data (e.g. all have ended): the new data follows them.
        if ( WeatherManager.forecasts != mergedForecasts )
          mergedForecasts.addAll( newForecasts );

        // Ensure that outdated info is pruned from the cache if possible
        while ( ( ( Forecast ) mergedForecasts.elementAt( 0 ) ).to.before( yesterday ) )
        {
          Log.d( "WeatherParser", "Removing element" );
          mergedForecasts.remove( 0 );
        }

        WeatherManager.forecasts = mergedForecasts;
      }

      // Always update the cache file
      try
      {
        // Overwrites the cache in the same shape parseStream reads back, with temperatures always
        // in Celsius. Names are escaped to stay XML.
        FileOutputStream fileOutputStream =
          WeatherManager.appContext.openFileOutput( "forecast.xml", Context.MODE_PRIVATE );

        BufferedOutputStream bufferedOutputStream =
          new BufferedOutputStream( fileOutputStream );
        bufferedOutputStream.write( "<weatherdata>".getBytes() );
        bufferedOutputStream.write( ( "<timezone id=\"" + WeatherManager.timeZoneId + "\" />" ).getBytes() );
        bufferedOutputStream.write( ( "<name>" + TextUtils.htmlEncode( String.valueOf( WeatherManager.locationName ) ) + "</name>" ).getBytes() );
        bufferedOutputStream.write( "<tabular>".getBytes() );

        for ( int i = 0; i < WeatherManager.forecasts.size(); i++ )
        {
          Forecast forecast = ( Forecast ) WeatherManager.forecasts.elementAt( i );
          try
          {
            // Times are written without an offset and are read back in the zone from the
            // <timezone> element above.
            bufferedOutputStream.write( ( "\t<time from=\"" +
                       forecast.from.format( "%Y-%m-%dT%H:%M:%S" ) +
                       "\" to=\"" +
                       forecast.to.format( "%Y-%m-%dT%H:%M:%S" ) + "\">\n" ).getBytes() );
            bufferedOutputStream.write( ( "\t\t<symbol number=\"" +
                       forecast.symbolNumber + "\" name=\"" + TextUtils.htmlEncode( String.valueOf( forecast.symbolName ) )
                       + "\"/>\n" ).getBytes() );
            bufferedOutputStream.write( ( "\t\t<temperature unit=\"celsius\" value=\"" +
                       forecast.temperature + "\" />\n" ).getBytes() );
            bufferedOutputStream.write( "\t</time>\n".getBytes() );
          }
          catch ( Exception ex )
          {
            Log.d( "WeatherParser", "save " + ex.toString() );
          }
        }
        bufferedOutputStream.write( "</tabular>".getBytes() );
        bufferedOutputStream.write( "</weatherdata>".getBytes() );
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
      }
      catch ( IOException ex )
      {
        Log.d( "WeatherParser", "save " + ex.toString() );
      }

      // Store information about successful update in preferences
      Time machineTime = new Time( Time.TIMEZONE_UTC );
      machineTime.setToNow();

      SharedPreferences.Editor editor =
        WeatherManager.appContext.getSharedPreferences( "ThemePreferences",
          Context.MODE_PRIVATE ).edit();
      // shouldUpdate compares this UTC timestamp against the update period.
      editor.putString( "weather_update", machineTime.format3339( false ) );
      editor.putString( "weather_location", WeatherManager.locationName );
      editor.commit();

      WeatherManager.status = 4;
    }
    catch ( Exception e )
    {
      Log.d( "WeatherParser", "Parse input exception " + e.toString() );

      if ( WeatherManager.forecasts != null )
        WeatherManager.status = 4;
      else
        WeatherManager.status = WeatherManager.WEATHER_NETWORK_ERROR;
    }
    finally
    {
      // Reset updating flag
      owner.updating = false;

      // Send "weather updated" broadcast
      Intent intent = new Intent();
      // Sent after every parse attempt, successful or not, so receivers can re-read status.
      intent.setAction( "se.lorrovio.andriod.mlg.action.WEATHER_UPDATED" );
      WeatherManager.appContext.sendBroadcast( intent );
    }
  }
}
