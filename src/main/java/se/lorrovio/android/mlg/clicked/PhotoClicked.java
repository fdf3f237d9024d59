/*
 * Opens a saved picture when the photo widget is clicked, then refreshes the widget. The picture's
 * URI is read from ImageUri.txt in an MLGSettings folder on external storage and handed to
 * whichever activity views it.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.PhotoWidget;

public class PhotoClicked extends BroadcastReceiver {

    private static String imageUri = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // Get the saved image uri
        File apkStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MLGSettings");
        // Creates the folder if it is absent; if that fails, the read below simply finds no file.
        apkStorage.mkdirs();
        File savedImageUri = new File(apkStorage, "ImageUri.txt");
        
        // Read the file; the uri stays null if it can't be read
        String imageUriText = null;
        try {
            FileInputStream fIn = new FileInputStream(savedImageUri);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow = "";
            String aBuffer = "";
            while((aDataRow = myReader.readLine()) != null) {
                aBuffer += aDataRow;
            }
            imageUriText = aBuffer;
            myReader.close();
        } catch (Exception e) {
        }

        // A missing or unreadable file leaves the text null, and an empty file leaves it empty; in
        // both cases nothing is opened, but the widget is still refreshed.
        if (imageUriText != null && !imageUriText.equals("")) {
        
            // Image intent
            Uri pictureUri = Uri.parse(imageUriText);
            Intent pictureIntent = new Intent(Intent.ACTION_VIEW, pictureUri);
            pictureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pictureIntent);
        }
        
        // Refresh widget
        PhotoWidget.enabled = true;
        WidgetRefresher.refreshWidget(context, 17);
    }
}
