/*
 * Gates widget configuration behind a disclaimer. When acceptance is already stored, it returns
 * RESULT_OK with the widget id at once; otherwise it shows the disclaimer page and leaves the
 * outcome to AcceptListener or QuitListener.
 */
package se.lorrovio.android.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

public class TOS extends Activity {

	private View.OnClickListener quitListener = new QuitListener( this );

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Falls back to INVALID_APPWIDGET_ID if the extra is absent; both results below echo this
		// id.
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);		
		
		SharedPreferences prefs = getSharedPreferences( "Make Look Good", MODE_PRIVATE );

		if( prefs.getBoolean( "USER_ACCEPTED_DISCLAIMER", false ) )
		{
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
		else
		{
			// Cancel is set before the page is shown so that leaving by back or Quit reports
			// cancellation; AcceptListener replaces it with RESULT_OK.
			Intent cancelResultValue = new Intent();
			cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_CANCELED, cancelResultValue);
			// Must come before setContentView, as the platform requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView( R.layout.disclaimer );
			WebView webview = ( WebView ) findViewById( R.id.DisclaimerText );
			webview.setBackgroundColor( Color.TRANSPARENT );
			webview.loadUrl( "file:///android_asset/eula.html" );
			View acceptbutton = findViewById( R.id.DisclaimerOk );
			acceptbutton.setOnClickListener(new AcceptListener( this, appWidgetId ) );
			View quitbutton = findViewById( R.id.DisclaimerQuit );
			quitbutton.setOnClickListener( quitListener );
		}
	}
}
