/*
 * Turns numbered messages into UI changes on the theme screen, running on the handler's looper.
 * Messages 0 and 3 report connection failures, 1 offers an app update, and 2 and 4 fill the theme
 * list and set MakeLookGood's shared info box. Everything it reads and writes lives in the wrapped
 * ThemeConfig, so that activity's progress dialog, list, thumbnail loader and inflater must exist
 * before messages 2, 3 or 4 arrive.
 */
package se.lorrovio.android.mlg.config;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.Vector;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.main.Article;
import se.lorrovio.android.mlg.main.ArticleAdapter;
import se.lorrovio.android.mlg.main.MakeLookGood;

final class ConfigHandler extends Handler
{
	final ThemeConfig config;

	ConfigHandler(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 0:
			{
				// UpdateCheckRunnable sends this when the update check fails in any way.
				Toast.makeText(config.getApplicationContext(), R.string.couldNotConnect, Toast.LENGTH_SHORT).show();
				break;
			}
			
			case 1:
			{
				// Any exception from building or showing the dialog is dropped, and the message
				// then has no effect.
				try	
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(config);
					builder.setTitle(R.string.update);
					builder.setMessage(R.string.updateAvailable);
					// The positive button reaches config.downloadArticles() through
					// UpdateDialogClickListener.
					builder.setPositiveButton(R.string.showMe, new UpdateDialogClickListener(this));
					builder.setNegativeButton(R.string.neverMind, null);
					builder.show();
				} 
				catch (Exception e)
				{
				}
				
				break;
			}

			case 2:
			{
				config.progressDialog.dismiss();
				
				if (config.updateAvailable)
				{
					MakeLookGood.getInfoBoxText().setText(R.string.appUpdate);
					MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
					MakeLookGood.getInfoBox().setOnClickListener(config.appUpdateClickListener);
				}

				// msg.obj must hold a Vector<Article>, and the cast is unchecked.
				config.themeList.setAdapter(new ArticleAdapter(config, (Vector<Article>) msg.obj, config.thumbnailLoader, config.inflater));
				
				((BaseAdapter)config.themeList.getAdapter()).notifyDataSetChanged();
				break;
			}

			case 3:
			{
				config.progressDialog.dismiss();
				
				try 
				{
					AlertDialog.Builder b = new AlertDialog.Builder(config);

					b.setTitle(R.string.error);
					b.setMessage(R.string.connectionError);
					b.setNeutralButton(R.string.ok, null);
					
					b.show();
				}
				catch (Exception e)
				{
				}
				
				break;
			}

			case 4:
			{
				// The info box is chosen in priority order: the selected theme's update, then an
				// app update, then the buyMe prompt when ResourceManager.themeCount is above zero,
				// and otherwise it is hidden. For example, with no theme selected, no app update
				// and 3 themes, it shows buyMe with no click action. The box is changed only while
				// ThemeConfig.resumed is true, and WeatherConfig.onResume clears that flag.
				Vector<Article> articles = config.buildThemeList();

				if( ThemeConfig.resumed )
				{
					if( null != config.selectedTheme )
					{
						if( config.selectedTheme.isUpdateAvailable() )
						{
							MakeLookGood.getInfoBoxText().setText(R.string.themeUpdate);
							MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
							MakeLookGood.getInfoBox().setOnClickListener(config.installClickListener);
						}
						else
							MakeLookGood.getInfoBox().setVisibility(View.GONE);
					}
					else if( config.updateAvailable )
					{
						MakeLookGood.getInfoBoxText().setText(R.string.appUpdate);
						MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
						MakeLookGood.getInfoBox().setOnClickListener(config.appUpdateClickListener);
					}
					else if( ResourceManager.themeCount > 0 )
					{
						MakeLookGood.getInfoBoxText().setText(R.string.buyMe);
						MakeLookGood.getInfoBox().setVisibility(View.VISIBLE);
						MakeLookGood.getInfoBox().setOnClickListener(null);
					}
					else
						MakeLookGood.getInfoBox().setVisibility(View.GONE);
					
				}
				
				config.themeList.setAdapter(new ArticleAdapter(config, articles, config.thumbnailLoader, config.inflater));
				((BaseAdapter)config.themeList.getAdapter()).notifyDataSetChanged();
				break;
			}

			default:
				break;
		}
	}
}
