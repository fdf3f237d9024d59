/*
 * Opens the market page for the selected theme's source and logs two analytics events, one named
 * by the theme's title and one shared by all themes. config.selectedTheme must not be null.
 */
package se.lorrovio.android.mlg.config;

import android.view.View;

import com.flurry.android.FlurryAgent;

final class InstallClickListener implements View.OnClickListener
{
	private ThemeConfig config;
	
	InstallClickListener(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void onClick(View v) 
	{ 
		ThemeConfig.openMarket(config, config.selectedTheme.getSource());
		FlurryAgent.logEvent("Pressed INSTALL: "+config.selectedTheme.getTitle());
		FlurryAgent.logEvent("Pressed INSTALL (all themes)");
	}
}
