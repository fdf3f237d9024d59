/*
 * Runs the background side of the clock widgets. It registers a TimeReceiver for time, screen and
 * home-screen-check broadcasts, and keeps the screen and home-screen flags that the receiver reads
 * and updates. Both onCreate and onStart call setup. setup redraws widgets 0 and 5, rebuilds the
 * objects that isHomescreenShown needs, registers the receiver once, and starts the repeating
 * home-screen poll when the screen is on. onDestroy unregisters the receiver and cancels the poll.
 */
package se.lorrovio.android.mlg.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Calendar;

import se.lorrovio.android.launcher.WidgetRefresher;

public class TimeService extends Service {
	/**
	 * A null filter means the receiver is not registered yet, so repeated calls to setup register
	 * it only once.
	 */
	private IntentFilter eventFilter = null;
	private final BroadcastReceiver timeReceiver = new TimeReceiver(this);
	
	private PackageManager packageManager;
	private Intent homeIntent;
	private ActivityManager activityManager;
	
	/**
	 * These two flags are package-private because TimeReceiver reads and writes them.
	 */
	boolean screenOn = false;
	boolean homescreenShown = false;
	
	/**
	 * A non-null alarmManager means a poll is scheduled with alarmIntent; code that cancels the
	 * poll sets it back to null.
	 */
	AlarmManager alarmManager;
	PendingIntent alarmIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		setup();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Resetting the filter keeps its state consistent with the receiver being unregistered on
		// the next line.
		eventFilter = null;
		unregisterReceiver(timeReceiver);
		
		// The home-screen poll stops with the service; a new start schedules it again.
		if(alarmManager != null) {
			alarmManager.cancel(alarmIntent);
			alarmManager = null;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		setup();
	}
	
	/**
	 * setup runs on create and again on each start, so every step here except receiver
	 * registration repeats each time.
	 */
	private void setup() {
		WidgetRefresher.refreshWidget(this, 0);
		WidgetRefresher.refreshWidget(this, 5);
		
		packageManager = getPackageManager();
		
		homeIntent = new Intent();
		homeIntent.setAction(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		
		activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		
		if(eventFilter == null) {
			eventFilter = new IntentFilter();
			eventFilter.addAction(Intent.ACTION_TIME_TICK);
			eventFilter.addAction(Intent.ACTION_TIME_CHANGED);
			eventFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			eventFilter.addAction(Intent.ACTION_DATE_CHANGED);
			eventFilter.addAction(Intent.ACTION_SCREEN_OFF);
			eventFilter.addAction(Intent.ACTION_SCREEN_ON);
			eventFilter.addAction(Intent.ACTION_DOCK_EVENT);
			eventFilter.addAction("se.lorrovio.andriod.mlg.action.WEATHER_UPDATED");
			
			eventFilter.addAction(CHECK_HOMESCREEN);
			
			registerReceiver(timeReceiver, eventFilter);
		}
		
		// The flags are seeded from the current device state so that the receiver's first
		// comparison has a correct starting point.
		screenOn = ((PowerManager)getSystemService(POWER_SERVICE)).isScreenOn();
		homescreenShown = isHomescreenShown();

		if(screenOn) startAlarm();
	}
	
	
	/**
	 * Schedules a repeating broadcast that checks whether the home screen is shown.
	 */
	final void startAlarm() {
		// Request code 0 with the same action gives back the same PendingIntent on each call, so a
		// later setRepeating replaces the earlier schedule instead of adding a second one.
		alarmIntent = PendingIntent.getBroadcast(
				this,
				0,
				new Intent(CHECK_HOMESCREEN),
				0);
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The first check fires 10 seconds after now and then repeats every 1000 ms. RTC_WAKEUP
		// can wake the device, but the receiver cancels the poll on screen off.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// スタートを遅らせる
		cal.add(Calendar.SECOND, 10);
		alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP,
				cal.getTimeInMillis(),
				1000,
				alarmIntent);
	}
	
	/**
	 * Returns true when the base activity of the most recent running task belongs to the same
	 * package as the default home activity. It needs packageManager, homeIntent and
	 * activityManager, so setup must run before it.
	 */
	final boolean isHomescreenShown() {
		ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent, 0);
		
		// getRunningTasks(1) returns at most one task, so this loop checks only the foreground
		// task.
		for(ActivityManager.RunningTaskInfo runningTaskInfo: activityManager.getRunningTasks(1)) {
			if(runningTaskInfo == null) continue;
			if(runningTaskInfo.numRunning <= 0) continue;
			if(runningTaskInfo.baseActivity == null) continue;
			
			String packageName = runningTaskInfo.baseActivity.getPackageName();
			
			if(packageName == null) continue;
			
			if(packageName.equals(resolveInfo.activityInfo.packageName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The same action string is checked literally in TimeReceiver, so the two must match.
	 */
	private static final String CHECK_HOMESCREEN = "se.lorrovio.android.mlg.service.TimeService.CheckHomescreen";	
}
