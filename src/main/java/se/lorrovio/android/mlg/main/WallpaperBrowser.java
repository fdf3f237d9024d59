/*
 * Shows the wallpaper bitmaps from ResourceManager in a Gallery, previews the selected one in a
 * large ImageView and applies it from a button. onCreate loads preferences, fills a BitmapAdapter
 * and starts on the selected theme's position; each selection updates selectedPosition and the
 * preview. A click shows a progress dialog and runs applyWallpaperTask on a new thread, and
 * dismissProgress closes the dialog, which onDestroy also does before recycling the bitmaps.
 */
package se.lorrovio.android.mlg.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Vector;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;

/**
 * Serves as both the Set button's click listener and the gallery's selection listener.
 */
public class WallpaperBrowser extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	
	/*
	 * Position of the selected wallpaper
	 */
	int selectedPosition;
	/*
	 * Task run on a background thread when the wallpaper is set.
	 */
	private final Runnable applyWallpaperTask = new ApplyWallpaperRunnable(this);
	/*
	 * Listener for dialog
	 */
	final DialogInterface.OnClickListener dialogClickListener = new CancelDialogListener(this);
	/*
	 * Adapter holding the wallpaper bitmaps
	 */
	private BitmapAdapter wallpaperAdapter;
	
	/*
	 * Defines a ProgressDialog
	 * for the duration.
	 */
	private ProgressDialog progressDialog;
	
	/*
	 * Place holder for the wallpapers
	 */
	Vector wallpapers;
	
	/*
	 * Release the dialog if necessary
	 */
	final void dismissProgress() {
	    // If we've shown a progress dialog, then get rid of it.
	    if (progressDialog != null) {
	        // Only a showing dialog is dismissed, so repeated calls do nothing.
	        if (progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	    }
	}
	
	/*
	 * Function that starts setting the wallpaper.
	 */
	@Override
	public void onClick(View v) {
		Resources res = this.getBaseContext().getResources();
		// The new dialog is kept in progressDialog so dismissProgress can close it later.
		progressDialog = ProgressDialog.show(this, res.getText(R.string.setting_wallpaper), res.getText(R.string.working), true);
		// The wallpaper is applied on a separate thread, leaving the UI thread free to show the
		// dialog.
		Thread dialogCommunicator = new Thread(applyWallpaperTask);
		dialogCommunicator.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallpaperpicker);
		Context context = this.getBaseContext();

		Gallery gallery = (Gallery) findViewById(R.id.WallpaperBrowser);
		wallpaperAdapter = new BitmapAdapter();

		// Preferences are loaded before the wallpapers and the selected theme are read.
		ResourceManager.loadPreferences(context);
		
		/*
		 * Adding images
		 */
		Vector images = ResourceManager.loadWallpapers(context);
		
		// Bitmaps keep the order of loadWallpapers, so gallery position i shows element i.
		for(int i = 0; i < images.size() ; i++){
			wallpaperAdapter.addBitmap((Bitmap) images.elementAt(i));
		}

		wallpapers = ResourceManager.listThemes(context);
		gallery.setAdapter(wallpaperAdapter);
		gallery.setOnItemSelectedListener(this);
		Button setWallpaperButton = (Button) findViewById(R.id.SetButton);
		setWallpaperButton.setOnClickListener(this);
		gallery.setSelection(ResourceManager.getSelectedTheme(), false);
		// Set directly as well, so it holds the starting index even before any selection callback.
		selectedPosition = ResourceManager.getSelectedTheme();
		// Selection callbacks also fire during flings, so the preview follows the scroll.
		gallery.setCallbackDuringFling(true);			
	}
	
	@Override
	protected void onDestroy(){
		dismissProgress();
		wallpapers = null;
		wallpaperAdapter.recycleAll();
		super.onDestroy();
	}
	
	@Override
	public void onItemSelected(AdapterView p, View v, int position, long id) {
		BitmapAdapter adapter = (BitmapAdapter) p.getAdapter();
		this.selectedPosition = position;
		ImageView wallpaperView = (ImageView) findViewById(R.id.WallpaperView);		
		Bitmap bitmap = (Bitmap) adapter.getItem(position);	
		wallpaperView.setImageBitmap(bitmap);
	}

	@Override
	public void onNothingSelected(AdapterView parent) {

	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
}
