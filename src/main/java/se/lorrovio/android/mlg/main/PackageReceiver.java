package se.lorrovio.android.mlg.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.config.ThemeConfig;

/**
 * This class listens for installation, update and uninstallation
 * of packages and then updates the theme accordingly.
 *
 */
public class PackageReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null)
			return;
    	if(intent.getAction() == null)
    		return;
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
			/*
			 * If theme is added, check whether it is used.
			 */
			String stored_theme;
			// Theme slots are keyed "1", "2", and so on in ThemePreferences. The scan stops at the
			// first missing slot, so a gap hides later slots.
			int i = 1;
			while(true){
				stored_theme = context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).
								getString(Integer.toString(i), null);
				/*
				 * If theme in slot i not found, break.
				 */
				if(stored_theme == null)
					break;
				/*
				 * If installed package's name matches theme in slot i,
				 * then refresh the themes. 
				 */
				if(stored_theme.equals(intent.getData().getSchemeSpecificPart())){
					// The count is reset before the theme is reloaded and every widget is
					// refreshed.
					if(ResourceManager.themeCount >= 0){
						ResourceManager.themeCount = 0;
						ResourceManager.refreshTheme(context);
						WidgetRefresher.refreshAll(context);
					} 
					// The theme list is refreshed whenever a slot matches, even if the count check
					// above fails.
					ThemeConfig.refreshThemes();
				break;
				}
				else{
					/*
					 * If packages does not match theme
					 * check next slot.
					 */
					i +=1;
				}	
			}
		}else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
			/*
			 * If theme is updated
			 * 
			 */
			String theme = context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).
			getString("theme", "");
			// Only the selected theme needs a reload, but the theme list is refreshed for any
			// replaced package.
			if(theme.equals(intent.getData().getSchemeSpecificPart())){
				ResourceManager.refreshTheme(context);
				WidgetRefresher.refreshAll(context);
			}
			ThemeConfig.refreshThemes();
		}else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
			/*
			 * If theme is removed, check whether the theme was selected.
			 * A new theme is then selected (if available).
			 */
			String theme = context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).
			getString("theme", "");
			// An update removes the package as replacing it; the selection stays and
			// PACKAGE_REPLACED reloads it.
			if(theme.equals(intent.getData().getSchemeSpecificPart())
					&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
				// The selected theme was removed. The selection is cleared and committed before
				// refreshTheme runs, so the reload does not read the removed name.
				SharedPreferences.Editor editor = context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).edit();
				editor.putString("theme", "");
				editor.commit();
				ResourceManager.themeCount = 0;
				ResourceManager.refreshTheme(context);
				WidgetRefresher.refreshAll(context);
			}else{
				// Some other package was removed, or the selected one is being replaced, so only
				// the preferences are reloaded and the selection stays.
				ResourceManager.themeCount = 0;
				ResourceManager.loadPreferences(context);
			}
			ThemeConfig.refreshThemes();
		}else{
			Log.d("PackageReceiver",intent.getAction().toString());
		}
	}
}
