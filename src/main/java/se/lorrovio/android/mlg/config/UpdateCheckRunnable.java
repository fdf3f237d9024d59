/*
 * Asks the update server whether a newer app exists, sending the stored timeStamp and the
 * installed versionCode. It reports back only through config.handler: message 0 on any failure,
 * message 1 when the reply's first byte is '1', and nothing otherwise.
 */
package se.lorrovio.android.mlg.config;

import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class UpdateCheckRunnable implements Runnable
{
	private ThemeConfig config;
	
	UpdateCheckRunnable(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void run()
	{
		boolean updateAvailable = false;
		HttpClient client = null;
    
			try
			{
				// Defaults to 0 when it was never stored. For example, timeStamp 0 and versionCode
				// 12 append ?timeStamp=0&appversion=12 to the configured address.
				long timeStamp = config.getSharedPreferences("Make Look Good",Context.MODE_PRIVATE).getLong("timeStamp",0);
			
				client = new DefaultHttpClient();
				// The server address is a setting, with the update server as its default.
				String url = config.getSharedPreferences("Make Look Good",Context.MODE_PRIVATE).getString("updateCheckUrl", "http://app.example/client/")+"?timeStamp="+timeStamp+"&appversion="+config.getPackageManager().getPackageInfo(config.getPackageName(), PackageManager.GET_META_DATA).versionCode;
				HttpResponse response = client.execute(new HttpGet(url));
				StatusLine sl = response.getStatusLine();
			
				// Any status other than 200 becomes an exception, so it takes the same path as a
				// network error and sends message 0.
				if (sl.getStatusCode() != HttpStatus.SC_OK)
					throw new Exception("Invalid response from server: " + sl.toString());
			
				HttpEntity entity = response.getEntity();
				// Only the first byte of the body is read.
				if (entity.getContent().read() == '1')
					updateAvailable = true;
			}
			catch (Exception e) 
			{
				config.handler.sendEmptyMessage(0);
			}
			finally
			{
				// Closes the connection, and the response stream with it.
				if (client != null)
					client.getConnectionManager().shutdown();
			}
    	
		// Runs after the connection is shut down. A failed check never gets here with the flag
		// set, because the flag is assigned only after a successful read.
		if( updateAvailable )
			config.handler.sendEmptyMessage(1);
	}
}
