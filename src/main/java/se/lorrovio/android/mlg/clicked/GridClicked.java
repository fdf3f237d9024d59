/*
 * Holds the view ids of a click grid of three rows by six cells for the clock widgets, and answers
 * the grid's alarm-click broadcast by opening the system list of alarms.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import se.lorrovio.android.launcher.R;

/**
 * Receives the taps on the clock widgets' click grid. The grid's rows and cells are listed here
 * so that the widgets can show as many of them as their click configuration holds.
 */
public class GridClicked extends BroadcastReceiver {

	/**
	 * rowIds[r] is the row that holds the cells in cellIds[r], so both arrays must keep the same
	 * row order.
	 */
	public static final int[] rowIds = { R.id.row0, R.id.row1, R.id.row2 };

	/**
	 * Indexed as cellIds[row][column], with three rows of six cells each, which gives 18 cells in
	 * all.
	 */
	public static final int[][] cellIds = {
		{ R.id.cell00, R.id.cell01, R.id.cell02, R.id.cell03, R.id.cell04, R.id.cell05 },
		{ R.id.cell10, R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14, R.id.cell15 },
		{ R.id.cell20, R.id.cell21, R.id.cell22, R.id.cell23, R.id.cell24, R.id.cell25 } };

	@Override
	public void onReceive(Context context, Intent intent) {
		// The data only keeps each cell's PendingIntent distinct; every cell opens the alarm clock.
		if ("se.lorrovio.android.mlg.ALARM_CLICKED".equals(intent.getAction())) {
			Intent alarmIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alarmIntent);
		}
	}
}
