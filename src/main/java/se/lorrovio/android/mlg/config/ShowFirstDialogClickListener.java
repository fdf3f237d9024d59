/*
 * On click, shows dialog 1, the one DialogClickListener's activate buttons answer, through the
 * static ThemeConfig.instance.
 */
package se.lorrovio.android.mlg.config;

import android.view.View;

final class ShowFirstDialogClickListener implements View.OnClickListener
{
	private ThemeConfig config;
	
	ShowFirstDialogClickListener(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void onClick(View view)
	{
		ThemeConfig.instance.showDialog(1);
	}
}
