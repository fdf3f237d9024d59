/*
 * Passes the clicked row to ThemeConfig.showTheme. Each row must be an Article, matching the
 * ArticleAdapter that ConfigHandler builds from Article vectors.
 */
package se.lorrovio.android.mlg.config;

import android.view.View;
import android.widget.AdapterView;

import se.lorrovio.android.mlg.main.Article;

final class ThemeItemClickListener implements AdapterView.OnItemClickListener
{
	private ThemeConfig config;
	
	ThemeItemClickListener(ThemeConfig config)
	{
		this.config = config;
	}
	
	public final void onItemClick(AdapterView parent, View view, int position, long id) 
	{
		Article article = (Article)parent.getItemAtPosition(position);
		ThemeConfig.showTheme(config, article);
	}
}
