/*
 * Binds a Vector of Article objects to a list. An article with position -1 is a real, clickable
 * entry; any other position marks a section separator. Real rows load a thumbnail through the
 * ImageLoader and show title, summary and markers for an available update, the active theme and a
 * negative installed version.
 */
package se.lorrovio.android.mlg.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;

public final class ArticleAdapter extends BaseAdapter {
	private Vector articles;
	private ImageLoader thumbnailLoader;
	private LayoutInflater inflater;
	private Context context;
	
	public ArticleAdapter(Context context, Vector articles, ImageLoader imageLoader, LayoutInflater layoutInflater){
		this.articles = articles;
		this.thumbnailLoader = imageLoader;
		this.inflater = layoutInflater;
		this.context = context;
	}
	
	public final int getCount(){
		// The count includes separators, since they share the Vector with the articles.
		return this.articles.size();
	}
	
	public final Object getItem(int index){
		return this.articles.elementAt(index);
	}
	
	public final long getItemId(int index){
		return index;
	}

    /**
     * Separators are not clickable; only real articles (position -1) are enabled.
     */
    public final boolean isEnabled(int position) {
        Article art = (Article) articles.elementAt(position);
        return art.getPosition() == -1;
    }
	
	public final View getView(int index, View convertView, ViewGroup parent){
		Article article = (Article) articles.elementAt(index);
		
		LinearLayout view;
		
		/*
		 * Instantiate new
		 */
		if(article.getPosition() == -1){
			// A new row is inflated on each call, whatever convertView holds.
			view = (LinearLayout) inflater.inflate(R.layout.article_list_view, null);
			thumbnailLoader.load(article, view.findViewById(R.id.ArticleThumbnail));
			
			/*
			 * Set title
			 */
			TextView title = (TextView) view.findViewById(R.id.ArticleTitle);
			title.setText(article.getTitle());
			/*
			 * Set description
			 */
			TextView description = (TextView) view.findViewById(R.id.ArticleDescription);
			description.setText(article.getSummary());	
			
			// The installed version is recomputed from the theme provider each time the row is drawn.
			article.setInstalledVersion(ResourceManager.updateThemeProvider(context, article.getSource()));
			
			if(article.isUpdateAvailable()){
				view.findViewById(R.id.update).setVisibility(View.VISIBLE);
			}
			
			// The active marker appears when the article's source equals the theme saved under
			// "theme" in ThemePreferences.
			if(article.getSource().equals(context.getSharedPreferences("ThemePreferences", Context.MODE_PRIVATE).
					getString("theme", ""))){
					view.findViewById(R.id.active).setVisibility(View.VISIBLE);
			}
			// A negative installed version shows the sale marker.
			if(article.getInstalledVersion() < 0){
				view.findViewById(R.id.summer_sale).setVisibility(View.VISIBLE);
			}

		}
		else{
			view = (LinearLayout) inflater.inflate(R.layout.article_list_separator, null);
			TextView title = (TextView) view.findViewById(R.id.separatortitle);
			// getPosition returns an int, so setText takes it as a string resource id for the
			// separator title.
			title.setText(article.getPosition());
		}
		
		return view;
	}
}
