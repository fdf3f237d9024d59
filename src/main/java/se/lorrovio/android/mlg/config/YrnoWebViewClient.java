/*
 * Steers the yr.no city search. Search and redirect pages load in the view. Any other link is
 * treated as a place: it is fetched with forecast.xml appended and returned to YrnoActivity if the
 * reply holds an XML declaration.
 */
package se.lorrovio.android.mlg.config;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

final class YrnoWebViewClient extends WebViewClient
{
	private YrnoActivity activity;
	
	YrnoWebViewClient(YrnoActivity activity)
	{
		this.activity = activity;
	}
	public final void onPageFinished( WebView view, final String url ) 
	{ 
	}
	
	@Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Every path returns true, so the WebView never follows a link on its own and moves only
		// through view.loadUrl below. Links containing mw.aspx therefore do nothing.
		int index = url.indexOf("mw.aspx");
		if( -1 == index )
		{
			index = url.indexOf("wapsoek");
		
			if( -1 == index && -1 == url.indexOf("redir") && 0 != url.compareTo("http://m.yr.no/") )
			{
				// For example, a link ending in "/p/" becomes "/p/forecast.xml".
				url = url.concat("forecast.xml");
									
				boolean isXML = false;
				BufferedReader in = null;
				
				try 
				{
					URL Url = new URL(url);
					URLConnection yc = Url.openConnection();
					in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
					String inputLine;

					// Reads the whole body and sets the flag if any line contains "<?xml". When no
					// line does, nothing is loaded and the current page stays.
					while ((inputLine = in.readLine()) != null) 
					{
						index  = inputLine.indexOf("<?xml");
	
						if( -1 != index )
							isXML = true;
					}
		            
					if( isXML )
					{
						Intent data = new Intent();
						data.putExtra("url", url);
						// RESULT_FIRST_USER is not RESULT_CANCELED, so
						// WeatherConfig.onActivityResult stores this url.
						activity.setResult(Activity.RESULT_FIRST_USER, data);
						activity.finish();
					}
				}
				catch (Exception e)
				{
					Log.d("TAG",e.toString());
				}
				finally
				{
					if( null != in ) try { in.close(); } catch (IOException e) {}
				}
				
			}
			else
			{
				index = url.indexOf("wapsoek.aspx?land");
	
				// Links containing wapsoek.aspx?land are dropped; the other search and redirect
				// pages load here.
				if( -1 == index  )
					view.loadUrl( url );
			}
		}
		return true;
	}
}
