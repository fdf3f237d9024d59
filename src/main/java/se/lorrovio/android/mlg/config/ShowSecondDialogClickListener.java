/*
 * On click, shows dialog 2, the one DialogClickListener's wallpaper buttons answer, through the
 * static ThemeConfig.instance.
 */
package se.lorrovio.android.mlg.config;

import android.view.View;

final class ShowSecondDialogClickListener implements View.OnClickListener
{
	private ThemeConfig config;
	
	ShowSecondDialogClickListener(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void onClick(View view)
	{
		ThemeConfig.instance.showDialog(2);
	}
}
