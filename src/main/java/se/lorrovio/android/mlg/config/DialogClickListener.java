/*
 * Handles the theme screen's dialog buttons and its wallpaper checkbox, chosen by view id. The ids
 * passed to dismissDialog pair 0 with the disclaimer buttons, 1 with the activate buttons and 2
 * with the wallpaper buttons.
 */
package se.lorrovio.android.mlg.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.main.MakeLookGood;

final class DialogClickListener implements View.OnClickListener
{
	private ThemeConfig config;

	DialogClickListener(ThemeConfig config)
	{
		this.config = config;
	}

	public final void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.Wallpaper:
		{
			// Only stores the checkbox state in the static ThemeConfig.applyWallpaper; nothing
			// else happens on a toggle.
			ThemeConfig.applyWallpaper = ((CheckBox) v).isChecked();
		}
		break;

		case R.id.ActivateOk:
		{
			// Needs config.selectedTheme to be set, and unlike the cancel button it leaves dialog
			// 1 open.
			ThemeConfig.installTheme(config, config.selectedTheme.getSource());
		}
		break;

		case R.id.ActivateCancel:
		{
			config.dismissDialog(1);
			break;
		}

		case R.id.DisclaimerQuit:
		{
			config.dismissDialog(0);
			config.finish();
			break;
		}

		case R.id.DisclaimerOk:
		{
			// commit() writes synchronously, so the acceptance is saved before the widgets are
			// refreshed and the articles are loaded.
			SharedPreferences prefs = config.getSharedPreferences("Make Look Good", Context.MODE_PRIVATE);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("USER_ACCEPTED_DISCLAIMER", true);
			edit.commit();

			ResourceManager.acceptDisclaimer();

			config.dismissDialog(0);
			
			WidgetRefresher.refreshAll(MakeLookGood.getInstance());

			config.loadArticles();
			break;
		}

		case R.id.FatalErrorQuit:
		{
			config.finish();
			break;
		}

		case R.id.WallpaperOk:
		{
			ResourceManager.refreshTheme(config);
			ResourceManager.applyWallpaper(config);
			// Reports success to the caller with an empty Intent before the screen closes.
			config.setResult(Activity.RESULT_OK, new Intent());
			config.finish();
			break;
		}

		case R.id.WallpaperCancel:
		{
			config.dismissDialog(2);
			break;
		}
		}
	}
}
