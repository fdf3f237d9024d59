package se.lorrovio.android.mlg.config;

import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * Installs this app's own package name, not the selected theme's. The app-update box is shown over
 * the list, where no theme is selected, so the title is read only when one is.
 */
final class UpdateClickListener implements View.OnClickListener
{
	private ThemeConfig config;
	
	UpdateClickListener(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void onClick(View v) 
	{
		ThemeConfig.openMarket(config, config.getPackageName());
		if (config.selectedTheme != null) FlurryAgent.logEvent("Pressed UPDATE: "+config.selectedTheme.getTitle());
		FlurryAgent.logEvent("Pressed UPDATE (any theme)");
	}
}
