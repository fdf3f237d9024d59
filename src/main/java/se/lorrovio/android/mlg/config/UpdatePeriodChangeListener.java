/*
 * Stores a new weather update period and then refreshes the weather screen's summaries.
 */
package se.lorrovio.android.mlg.config;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

final class UpdatePeriodChangeListener implements Preference.OnPreferenceChangeListener
{
	private WeatherConfig config;
	
	UpdatePeriodChangeListener(WeatherConfig config)
	{
		this.config = config;
	}
	
	public final boolean onPreferenceChange(Preference preference, Object newValue) 
	{
        // The value is saved before updateSummaries runs, since that method reads it back from
        // these default preferences. For example, "59" shows a next update 60 minutes after the
        // last one.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(WeatherConfig.instance).edit();
        edit.putString("WEATHER_UPDATE_PERIOD", newValue.toString());
        edit.commit();

        ((ListPreference)preference).setValue(newValue.toString());

        config.updateSummaries();

        // Returning true also lets the ListPreference keep the new value.
        return true;
	}
}
