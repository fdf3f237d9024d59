/*
 * Starts YrnoActivity for a result when the city preference is clicked, and
 * WeatherConfig.onActivityResult receives that result. The flag MakeLookGood.finishOnPause is
 * cleared first, and onActivityResult sets it back to true only when the pick is not cancelled.
 */
package se.lorrovio.android.mlg.config;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import se.lorrovio.android.mlg.main.MakeLookGood;

final class CityPreferenceClickListener implements Preference.OnPreferenceClickListener
{
	private Activity activity;
	private WeatherConfig weatherConfig;
	
	CityPreferenceClickListener(WeatherConfig weatherConfig, Activity activity)
	{
		this.weatherConfig = weatherConfig;
		this.activity = activity;
	}
	
	public final boolean onPreferenceClick(Preference preference) 
	{
		MakeLookGood.finishOnPause = false;
		
		Intent intent = new Intent(activity, YrnoActivity.class);
		activity.startActivityForResult(intent, 0);
		
		return true;
	}
}
