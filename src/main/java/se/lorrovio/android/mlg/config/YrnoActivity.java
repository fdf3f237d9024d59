/*
 * Shows the yr.no mobile site in a WebView with JavaScript, zoom, and saving of passwords and form
 * data turned off. YrnoWebViewClient handles each link and ends this activity with the chosen
 * forecast address.
 */
package se.lorrovio.android.mlg.config;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import se.lorrovio.android.launcher.R;

public class YrnoActivity 
extends Activity 
{
    private WebView webView;

	@Override
	public void onCreate( final Bundle icicle )
	{
		super.onCreate( icicle );
		
		setContentView( R.layout.yrnoweather );
		webView = (WebView) findViewById( R.id.webview );

		// Disable any unnessecary funtionality of the WebSettings
		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword( false );
		webSettings.setSaveFormData( false );
		webSettings.setJavaScriptEnabled( false );
		webSettings.setSupportZoom( false );


		// Set before loadUrl so that links on the first page are already handled by the client.
		webView.setWebViewClient( new YrnoWebViewClient( this ) );
		webView.loadUrl( "http://m.yr.no/_/settspr.aspx?spr=eng&redir=wapsoek.aspx" );
	}

}
