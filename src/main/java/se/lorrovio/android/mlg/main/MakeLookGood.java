package se.lorrovio.android.mlg.main;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.WeatherManager;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.config.ThemeConfig;
import se.lorrovio.android.mlg.config.WeatherConfig;
import se.lorrovio.android.mlg.service.TimeService;

/**
 * This is the main activity,
 * started when the user starts the application.
 *
 */

public class MakeLookGood extends TabActivity {

	/**
	 * When true, the activity finishes itself when paused.
	 */
	public static boolean finishOnPause = true;
	/** The <code>Intent</code> leading to the <code>TimeService</code>. */
	private static Intent timeServiceIntent = null;
	private static WeatherManager weatherManager;
	/** The layout of the *Info* part. */
	private static LinearLayout infoBox;
	/** The <code>TextView</code> containing the current text in the *Info* part. */
	private static TextView infoBoxText;
	/** Keeps a reference to the *Activity* in order to allow other objects to read the text in the *Info* part. */
	private static MakeLookGood instance = null;
	/** The number of the current tab. */
	private static int currentTab = -1;
	
	private final View.OnClickListener helpClickListener = new DialogZeroClickListener(this);
	private final View.OnClickListener aboutClickListener = new DialogOneClickListener(this);
	
	/*
	 * Getters & Setters.
	 */
	
	/**
	 * Provides the layout of the *Info* part.
	 * @return The layout of the *Info* part.
	 * */
	public static LinearLayout getInfoBox(){
		return infoBox;
	}
	
	/**
	 * Provides the <code>TextView</code> containing the current text in the *Info* part.
	 * @return The <code>TextView</code> containing the current text in the *Info* part.
	 * */
	public static TextView getInfoBoxText(){
		return infoBoxText;
	}
	
	/**
	 * Provides a reference to the *MakeLookGood.Activity*.
	 * @return A reference to the *MakeLookGood.Activity*.
	 */
	public static MakeLookGood getInstance(){
		return instance;
	}
	
	
	/**
	 * Load new weather data.
	 * */
	public final void refreshWeather(){
		// Needs onCreate to have run first, because weatherManager is only assigned there.
		weatherManager.startUpdate(this);				
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The statics always point at the most recently created activity and its views. Each
		// onCreate overwrites them.
		instance = this;
		weatherManager = WeatherManager.getInstance(this);
		
		final Intent intent = this.getIntent();
		// Reset on every creation, so a value cleared for an earlier instance does not carry over.
		finishOnPause = true;
		
		// Start TimeService
		timeServiceIntent = new Intent(this, TimeService.class);
		this.startService(timeServiceIntent);
					
		/*
		 * Sets the content of the activity
		 */
		this.setContentView(R.layout.main);
		
		/*
		 * Used to read and display events
		 */
		infoBox = (LinearLayout) findViewById(R.id.infobox);
		infoBoxText = (TextView) findViewById(R.id.infoboxtextview);
		
		TabHost.TabSpec settings = getTabHost().newTabSpec("MLG1");
		settings.setIndicator(getResources().getText(R.string.settings), getResources().getDrawable(R.drawable.ic_tab_settings));
		settings.setContent(new Intent().setClass(this, WeatherConfig.class));
				
		TabHost.TabSpec themes = getTabHost().newTabSpec("MLG3");
		themes.setIndicator(getResources().getText(R.string.themes),
		getResources().getDrawable(R.drawable.ic_tab_themes));
		themes.setContent(new Intent().setClass(this, ThemeConfig.class));
		
		/*
		 * Order here determines position of the tabs in the TabHost
		 */
		getTabHost().addTab(themes);
		getTabHost().addTab(settings);
		
		/*
		 * Replace "white background with green underline" with a simpler
		 * background color.
		*/				
		for(int i = 0; i < getTabHost().getTabWidget().getChildCount(); i++){
			// Runs after both tabs are added, so every indicator gets the custom background.
			getTabHost().getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_indicator);
		}	
		
		/* 
		 * Set correct tab as active tab
		*/
		if(intent.getAction() != null && intent.getAction().equals("se.lorrovio.android.mlg.WeatherWidget.WEATHER_CLICKED")){
			// Index 1 is the second tab added. That is the WeatherConfig tab, because the
			// ThemeConfig tab was added first.
			getTabHost().setCurrentTab(1);
		}
		
		WidgetRefresher.refreshAll(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.html_dialog);
		WebView wv = (WebView) dialog.findViewById(R.id.DialogText);
		// Colour 0 is fully transparent, so the dialog's own background shows through.
		wv.setBackgroundColor(Color.TRANSPARENT);
		// The id matches the menu item id from onCreateOptionsMenu: 0 is help and 1 is about. Any
		// other id gives a dialog with no page loaded and no button listener.
		switch(id){
			case 0:
				wv.loadUrl("file:///android_asset/help.html");
				dialog.findViewById(R.id.DialogOk).setOnClickListener(helpClickListener);
				break;
			case 1:
				wv.loadUrl("file:///android_asset/about.html");
				dialog.findViewById(R.id.DialogOk).setOnClickListener(aboutClickListener);
			break;
		}
		return dialog;
	}
	
	/**
	 * Definition for creating the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.add(Menu.NONE, 0, Menu.NONE, R.string.help);
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.about);
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent){
    	// Handles the weather widget click when an existing activity receives a new intent instead
    	// of being recreated.
    	if(intent.getAction() != null && intent.getAction().equals("se.lorrovio.android.mlg.WeatherWidget.WEATHER_CLICKED")){
			getTabHost().setCurrentTab(1);
		}
    }
	
	/**
	 * Definition for when items in the menu are clicked.
	 * Shows the dialog whose id matches the id of the clicked item
	 * (0 for help, 1 for about).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		showDialog(item.getItemId());
		return true;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Unless the flag is cleared, leaving the activity ends the analytics session and finishes
		// it, so the next launch runs onCreate again.
		if(finishOnPause){
			/*
			 * Flurry
			 */
			FlurryAgent.onEndSession(this);
			this.finish();	
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// A session starts on every resume, paired with the end in onPause.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
}
