package se.lorrovio.android.mlg.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WeatherManager;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.config.WeatherConfig;

/**
 * This class listens to actions broadcasted once
 * the weatherservice has got new data or whenever
 * a new update is requested.
 *
 */
public class WeatherReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /*
         * A WEATHER_UPDATE request clears the cache and starts
         * a new update. A WEATHER_UPDATED notification refreshes
         * the weather widgets and the weather configuration summaries.
         */
        if(intent != null){
            // Actions are matched exactly and case-sensitively, so senders must use these strings
            // character for character.
            if(intent.getAction().equals("se.lorrovio.andriod.mlg.action.WEATHER_UPDATE")){
                WeatherManager wm = WeatherManager.getInstance();
                // The cache is cleared before startUpdate, so a requested update begins from an
                // empty cache.
                WeatherManager.clearCache(context);
                wm.startUpdate(context);
            }else if(intent.getAction().equals("se.lorrovio.andriod.mlg.action.WEATHER_UPDATED")){
                WidgetRefresher.refreshWidget(context, 1);
                WidgetRefresher.refreshWidget(context, 5);
                WidgetRefresher.refreshWidget(context, 0);
	            
            	// WeatherConfig may have no instance when the broadcast arrives, hence the null
            	// check.
            	if(WeatherConfig.getInstance() != null){
	            	WeatherConfig.getInstance().updateSummaries();
	            }
            }
        }
    }
}
