package se.lorrovio.android.mlg.main;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.config.ThemeConfig;

/**
 * Ordering and equals both compare only the date, so two articles with the same date compare as
 * equal.
 */
public final class Article implements Comparable {
	private String			title;
	private String			summary;
	private String			content;
	private long			date;
	private String			source;
	private int				latestVersion;
	private int				installedVersion;
	private int 			minimumVersion;
	private String			buyText;
	
	private Vector			thumbnails;
	private HashMap         drawables;
	private Vector			images;
	private int				position;
	
	/*
	 * Creates placeholder article
	 */
	public Article(int position) {
		// A placeholder has no thumbnails, images or drawables. Only the full constructor sets position
		// to -1, which clearCache checks.
		this.position = position;
	}
	
	public Article(String title, String summary, String content, Collection thumbnails, long date, String source, 
			int latestVersion, int minimumVersion, String prefix, String buyText) {
		if (title == null || content == null || thumbnails == null)
			throw new NullPointerException("Cannot create Article with null members");
		
		this.buyText = buyText;
		this.title = title;
		this.content = content;
		this.summary = summary;
		drawables = new HashMap();
		this.thumbnails = new Vector();
		this.images = new Vector();
		this.thumbnails.addAll(thumbnails);
		
		// find all images 
		int loc = 0;
		loc = content.indexOf("<img ", loc);
		while(loc != -1) {
			// Sizes are rescaled only when the theme scale is not 1.0, and only those that read
			// width="NNpx", e.g. width="200px" at scale 1.5 becomes width="300px". A size in
			// other units, whose value does not end in px, is left as it is.
			if (ThemeConfig.scale != 1.0f) {
				// check if we should scale
				int imageend = content.indexOf(">", loc);
				int start; 
				int end;
				int orig;
				start = content.indexOf("width=\"", loc);
				// The match must come before the tag's closing ">", so attributes of later tags
				// are not touched.
				end = content.indexOf("\"", start + 7) - 2;
				if (start != -1 && start < imageend && content.startsWith("px", end)) {
					orig = Integer.parseInt(content.substring(start + 7, end));
					content = content.substring(0, start + 7) + ((int)(orig * ThemeConfig.scale)) + content.substring(end);
				}
				
				start = content.indexOf("height=\"", loc);
				end = content.indexOf("\"", start + 8) - 2;
				if (start != -1 && start < imageend && content.startsWith("px", end)) {
					orig = Integer.parseInt(content.substring(start + 8, end));
					content = content.substring(0, start + 8) + ((int)(orig * ThemeConfig.scale)) + content.substring(end);
				}				
			}
			// Adding 5 skips past src=" to the first character of the URL.
			int start = content.indexOf("src=\"", loc) + 5; // where the url starts
			int end = content.indexOf("\"", start);
			String imgurl = content.substring(start, end);
			// only urls with a path are kept for download
			if (imgurl.indexOf("/") != -1) {
				images.add(imgurl);
			}				
			// The search resumes after the closing quote, so the same tag is not found again.
			loc = end;
			loc = content.indexOf("<img ", loc);
		}

		this.content = content.replace(prefix, "file://" + MakeLookGood.getInstance().getFilesDir().getAbsolutePath() + "/");
		this.date = date;
		this.source = source;
		this.latestVersion = latestVersion;
		this.minimumVersion = minimumVersion;
		this.position = -1;
	}
	
	private int compareDate(Article other) {
		// Only the sign of the long difference is used. Casting the difference to int could
		// overflow for far-apart timestamps.
		long result = date - other.date;
		return result < 0 ? -1 : (result > 0 ? 1 : 0);
	}
	
	public final int getPosition() {
		return position;
	}
	
	public final String thumbnailAt(int index) {
		return (String) thumbnails.elementAt(index); 
	}
	
	/*
	 * Deletes the cached thumbnail and image files of a non-placeholder article
	 */
	public final void clearCache(Context cx) {
		if (position == -1) { 
			for (int i = 0; i < thumbnails.size(); ++i) {
				try {
					// Names follow the same last-path-segment rule used when saving. Files that
					// fail to delete are ignored.
					cx.deleteFile(((String) thumbnails.elementAt(i)).substring(((String) thumbnails.elementAt(i)).lastIndexOf("/") + 1));
				} catch (Exception e) {
				}
			}
			for (int i = 0; i < images.size(); ++i) {
				try {
					cx.deleteFile(((String) images.elementAt(i)).substring(((String) images.elementAt(i)).lastIndexOf("/") + 1));
				} catch (Exception e) {
				}
			}
		}
	}
	
	public final void putDrawable(Drawable dr, int index) {
		// The index is autoboxed as the key. getDrawable reads key 0.
		drawables.put(index, dr);
	}
	
	public final int getMinimumVersion() {
		return minimumVersion;
	}
	
	public final void setInstalledVersion(int installedVersion) {
		this.installedVersion = installedVersion;
	}
	
	/*
	 * Returns the cached drawable of the first thumbnail
	 */
	public final Drawable getDrawable() {
		return (Drawable) drawables.get(0);
	}

	public final int compareTo(Object another) {
		return compareDate((Article) another);	
	}
	
	public final String getContent() {
		return content;
	}
	
	public final String getTitle() {
		return title;
	}

	public final boolean equals(Object another) {
		return another != null && another instanceof Article && compareDate((Article) another) == 0;
	}	
	
	public final String getSummary() {
		return summary;
	}
	
	public final String getBuyText() {
		return buyText;
	}
	
	public final String getSource() {
		return source;
	}
	
	public final int getInstalledVersion() {
		return installedVersion;
	}
	
	public final boolean isUpdateAvailable() {
		// True only while the pack is installed (version above 0) and older than latestVersion.
		return installedVersion > 0 && installedVersion < latestVersion;
	}
	
	/*
	 * Takes the installed version of a real article from its theme provider; a separator is left alone
	 */
	public final void refresh(Context context) {
		if (position == -1)
			setInstalledVersion(ResourceManager.updateThemeProvider(context, source));
	}
	
	public final void downloadImages() {
		for(int i = 0; i < images.size(); ++i) {
			ImageLoader.download((String) images.elementAt(i));
		}
	}
}
