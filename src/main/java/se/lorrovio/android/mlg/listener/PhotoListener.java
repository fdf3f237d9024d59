package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.PhotoWidget;

/**
 * This class listens for an action when the camera has taken a picture,
 * and then refresh the widget showing last photo.
 *
 */
public class PhotoListener extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		
		// Only a new picture stores and saves a uri; every other action goes straight to the
		// refresh below.
		if(intent.getAction().equalsIgnoreCase("com.android.camera.NEW_PICTURE")){
			Uri currentURI = intent.getData();//The last photo uri is returned by the intent
			PhotoWidget.setImageUri(currentURI);//Store the uri
			Log.d(intent.getAction(),"Picture taken");//Debug print
			
			//Save the uri for retrieval when the app is restarted
			File sdDir = Environment.getExternalStorageDirectory();
			// Saved under the external storage root so the uri can be read back after a restart.
			File settingsDir = new File(sdDir.getAbsolutePath() + "/MLGSettings");
			settingsDir.mkdirs();
			File photo = new File(settingsDir, "ImageUri.txt");
			FileOutputStream photoOutputStream = null;
			OutputStreamWriter photoOutputStreamWriter = null;
			// Any write failure is swallowed; the uri is still held in memory by PhotoWidget.
			try {
				photoOutputStream = new FileOutputStream(photo);
				photoOutputStreamWriter = new OutputStreamWriter(photoOutputStream);
				photoOutputStreamWriter.append(currentURI.toString());
				photoOutputStreamWriter.close();
				photoOutputStream.close();
			} catch (Exception e) {
				//Do nothing, settings will just be lost.
			} finally {
				try { if (photoOutputStreamWriter != null) photoOutputStreamWriter.close(); } catch (Exception e) {}
				try { if (photoOutputStream != null) photoOutputStream.close(); } catch (Exception e) {}
			}
		}
		// Runs for every action received, not only for new pictures.
		PhotoWidget.enabled=false;
		WidgetRefresher.refreshWidget(context, 17);
	}
}
