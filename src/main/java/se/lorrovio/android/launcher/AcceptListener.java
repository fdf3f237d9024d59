/*
 * Handles the disclaimer's accept button. It stores acceptance under the same preference file and
 * key that TOS.onCreate checks, so later launches skip the disclaimer, then reports RESULT_OK with
 * the widget id and closes the activity.
 */
package se.lorrovio.android.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

final class AcceptListener implements View.OnClickListener
{
	private TOS activity;
	private int appWidgetId;
	
	public AcceptListener( TOS activity, int appWidgetId )
	{
		this.activity = activity;
		this.appWidgetId = appWidgetId;
	}

	public final void onClick( View arg0 )
	{
		SharedPreferences.Editor editor = activity.getSharedPreferences( "Make Look Good", Context.MODE_PRIVATE ).edit();
		editor.putBoolean( "USER_ACCEPTED_DISCLAIMER", true );
		// commit writes synchronously, so acceptance is on disk before finish runs.
		editor.commit();
		ResourceManager.acceptDisclaimer();
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		activity.setResult(Activity.RESULT_OK, resultValue);
		
		activity.finish();
	}	
}
