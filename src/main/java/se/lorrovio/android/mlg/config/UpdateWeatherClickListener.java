/*
 * When the update preference is clicked, asks the MakeLookGood instance to refresh the weather and
 * reports the click as handled.
 */
package se.lorrovio.android.mlg.config;

import android.preference.Preference;

import se.lorrovio.android.mlg.main.MakeLookGood;

final class UpdateWeatherClickListener implements Preference.OnPreferenceClickListener
{
	private WeatherConfig config;
	
	UpdateWeatherClickListener(WeatherConfig config)
	{
		this.config = config;
	}
	
	public final boolean onPreferenceClick(Preference preference) 
	{
		MakeLookGood.getInstance().refreshWeather();
	
		return true;
	}
}
