/*
 * Provides a weather settings screen built from R.xml.preferences. onCreate seeds the time-format
 * preferences once, attaches the preference listeners and fills in the summaries. updateSummaries
 * reads the default preferences and the ThemePreferences file to show the last and next update
 * times and the chosen place. A city pick goes through YrnoActivity, and onActivityResult stores
 * the returned address as weather_url and broadcasts an update request.
 */
package se.lorrovio.android.mlg.config;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class WeatherConfig extends PreferenceActivity
{
    /**
     * Set in onCreate on each create, and read through getInstance() and by
     * UpdatePeriodChangeListener.
     */
    static WeatherConfig instance = null;
    
    public static WeatherConfig getInstance()
    {
    	return instance;
    }

    public final void updateSummaries()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
        Preference updateWeather = findPreference("updateWeather");

        SharedPreferences themePrefs = getSharedPreferences("ThemePreferences", MODE_PRIVATE);
        // The refresh button is enabled only once onActivityResult has stored a forecast address.
        updateWeather.setEnabled(themePrefs.contains("weather_url"));

        ListPreference updatePeriod = (ListPreference)findPreference("WEATHER_UPDATE_PERIOD");
        updatePeriod.setSummary(updatePeriod.getEntry());
        
        if (themePrefs.contains("weather_update"))
        {
        	// The stored time is parsed as UTC. t2 is copied before t moves to the local zone, so
        	// the minute arithmetic runs on the UTC value.
        	Time t = new Time(Time.TIMEZONE_UTC);
        	t.parse3339(themePrefs.getString("weather_update", "n/a"));
        	
        	Time t2 = new Time(t);
        	t.switchTimezone(Time.getCurrentTimezone());
        	
        	// The minutes added are one more than the stored period. The default "239" gives 240,
        	// so a last update at 10:00 UTC gives a next update of 14:00 UTC before local
        	// conversion. A stored "-1" gives 0, and the next time shows n/a.
        	int update_period = 1+Integer.parseInt(prefs.getString("WEATHER_UPDATE_PERIOD", "239"));
        	if (update_period > 0) {
                t2.set(t2.second, t2.minute + update_period, t2.hour, t2.monthDay, t2.month, t2.year);
                // normalize carries the overflowing minute field into hours and days, so minute
                // 240 becomes 4 hours.
                t2.normalize(false);
                
            	t2.switchTimezone(Time.getCurrentTimezone());        	
                
            	updateWeather.setSummary(getResources().getText(R.string.lastUpdate) + " " + t.format("%x %X") + "\n" +
            			getResources().getText(R.string.nextUpdate) + " " + t2.format("%x %X"));
        	} else {
            	updateWeather.setSummary(getResources().getText(R.string.lastUpdate) + " " + t.format("%x %X") + "\n" +
            			getResources().getText(R.string.nextUpdate) + " n/a");        		
        	}
        }
    	else
        	updateWeather.setSummary(getResources().getText(R.string.lastUpdate) + " n/a\n" +
        			getResources().getText(R.string.nextUpdate) + " n/a");
        
        // The city summary is replaced only when a location is stored; otherwise the summary from
        // the XML stays.
        if (themePrefs.contains("weather_location"))
        {
            Preference selectCity = findPreference("selectCity");
            selectCity.setSummary(getResources().getText(R.string.location) + " " + themePrefs.getString("weather_location", "n/a"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Any result other than cancel counts here. YrnoWebViewClient returns RESULT_FIRST_USER
        // with the address in the "url" extra.
        if (resultCode != RESULT_CANCELED)
        {
        	MakeLookGood.finishOnPause = true;

        	SharedPreferences themePrefs = getSharedPreferences("ThemePreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = themePrefs.edit();
            editor.putString("weather_url", data.getStringExtra("url"));
            editor.commit();
            
            setResult(RESULT_OK, new Intent());
            
    		Intent intent = new Intent();
    		intent.setAction("se.lorrovio.andriod.mlg.action.WEATHER_UPDATE");
    		// The update request goes out as a broadcast through a PendingIntent, and a failed
    		// send is only logged.
    		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		
    		try {
				pi.send();
			} catch (Exception e) {
				Log.d("WeatherConfig","Exception " + e.toString());
			}
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        instance = this;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Both booleans are seeded once, while AMPM_FORMAT is absent, from the system's 24-hour
        // clock setting.
        if (!prefs.contains("AMPM_FORMAT"))
        {
        	SharedPreferences.Editor edit = prefs.edit();
        	edit.putBoolean("FAHRENHEIT", DateFormat.is24HourFormat(this));
        	edit.putBoolean("AMPM_FORMAT", DateFormat.is24HourFormat(this));
            edit.commit();
        }
        
        addPreferencesFromResource(R.xml.preferences);

        Preference updateWeather = findPreference("updateWeather"); 
        updateWeather.setOnPreferenceClickListener(new UpdateWeatherClickListener(this));        
        
        Preference selectCity = findPreference("selectCity");
        selectCity.setOnPreferenceClickListener(new CityPreferenceClickListener(this, this));

        ListPreference updatePeriod = (ListPreference)findPreference("WEATHER_UPDATE_PERIOD");
        
        if (updatePeriod != null)
        	updatePeriod.setOnPreferenceChangeListener(new UpdatePeriodChangeListener(this));
        
        // Runs after the XML is inflated, because it looks up the inflated preferences by key.
        updateSummaries();
        
    	MakeLookGood.getInfoBox().setVisibility(View.GONE);
    }
    
    protected void onResume()
    {
    	super.onResume();
    	// Clearing this flag keeps ConfigHandler's message 4 from changing the info box while this
    	// screen is in front.
    	ThemeConfig.resumed = false;
    	MakeLookGood.getInfoBox().setVisibility(View.GONE);
    }
}
