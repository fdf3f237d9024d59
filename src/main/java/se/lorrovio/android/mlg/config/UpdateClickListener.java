package se.lorrovio.android.mlg.config;

import android.view.View;

import com.flurry.android.y;

/**
 * Installs this app's own package name, not the selected theme's. selectedTheme must still be
 * non-null, because its name is read.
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
		y.a("Pressed UPDATE: "+config.selectedTheme.getTitle());
		y.a("Pressed UPDATE (any theme)");
	}
}
