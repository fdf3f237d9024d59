/*
 * Serves as the update dialog's positive button. It ignores which button index arrives and calls
 * downloadArticles on the handler's ThemeConfig.
 */
package se.lorrovio.android.mlg.config;

import android.content.DialogInterface;

final class UpdateDialogClickListener implements DialogInterface.OnClickListener
{
	private ConfigHandler handler;
	
	UpdateDialogClickListener(ConfigHandler handler)
	{
		this.handler = handler;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		handler.config.downloadArticles();
	}
}
