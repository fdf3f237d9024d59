/*
 * Reacts to system broadcasts on behalf of a TimeService, and reads and writes that service's
 * package-private fields directly. A repeating check action compares the current home-screen state
 * with the last one seen and refreshes all widgets when the home screen becomes visible. Screen
 * off cancels that check, and screen on refreshes everything and schedules it again. Time, tick
 * and time-zone events refresh widgets 1, 0 and 5, but only while the screen is on.
 */
package se.lorrovio.android.mlg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;

final class TimeReceiver extends BroadcastReceiver {
	private TimeService timeService;
	
	TimeReceiver(TimeService timeService) {
		this.timeService = timeService;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		//Now, we check for Homescreen Activity using Alarm Manager.
		if("se.lorrovio.android.mlg.service.TimeService.CheckHomescreen".equals(action)) {
			boolean homescreenShown = timeService.isHomescreenShown();
			
			// Refreshing only on the change from hidden to shown avoids a full redraw on every
			// poll while the home screen stays visible.
			if(!timeService.homescreenShown && homescreenShown) {
				WidgetRefresher.refreshAll(context);
			}
			
			// The stored value must be updated after the comparison above so that the next poll
			// compares against this one.
			timeService.homescreenShown = homescreenShown;
		}
		else if(Intent.ACTION_SCREEN_OFF.equals(action)) {
			timeService.screenOn = false;
			
			// Setting alarmManager to null marks that no poll is scheduled, so
			// TimeService.onDestroy will not cancel it again.
			if(	timeService.alarmManager != null) {
				timeService.alarmManager.cancel(timeService.alarmIntent);
				timeService.alarmManager = null;
			}
		}
		else if(Intent.ACTION_SCREEN_ON.equals(action)) {
			timeService.screenOn = true;
			
			WidgetRefresher.refreshAll(context);
			// startAlarm replaces alarmIntent and alarmManager, which undoes the cancellation done
			// on screen off.
			timeService.startAlarm();
		}
		else if(timeService.screenOn) {
			if(Intent.ACTION_TIMEZONE_CHANGED.equals(action)
			||	Intent.ACTION_TIME_TICK.equals(action)
			||	Intent.ACTION_TIME_CHANGED.equals(action)) {
				WidgetRefresher.refreshWidget(context, 1);
				WidgetRefresher.refreshWidget(context, 0);
				
				WidgetRefresher.refreshWidget(context, 5);
			}
		}
	}
}
