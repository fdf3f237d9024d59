package se.lorrovio.android.launcher;

import android.text.format.Time;

/**
 * Stores information about the weather for a given time period.
 */
public final class Forecast
{
  private WeatherManager owner;

  /**
   * Temperature in degrees Celsius
   */
  int temperature;

  /**
   * Weather symbol number
   */
  int symbolNumber;

  /**
   * Abbreviation for the day of the week (Mon, Tue, Wed...)
   */
  String weekday;

  /**
   * Full name of the day of the week (Monday, Tuesday, Wednesday...)
   */
  String weekdayName;

  /**
   * Textual description of the weather
   */
  String symbolName;

  /**
   * Start time of validity of the forecast
   */
  Time from;

  /**
   * End time of validity of the forecast
   */
  Time to;

  /**
   * Creates a new Forecast instance with default values
   * @param owner Weather Manager to which the Forecast belongs
   */
  public Forecast( WeatherManager owner )
  {
    this.owner = owner;
    temperature = 0;
    symbolNumber = 0;
    // weekday stays null until the parser sets it, and toString then prints "null". from must be
    // set before toString is called, or it throws.
    weekdayName = "";
    symbolName = "";
  }

  @Override
  public final String toString()
  {
    return temperature + " " + symbolNumber + " " + weekday + " " + symbolName + " " + from.format3339( true );
  }
}
