package se.lorrovio.android.mlg.main;

import android.view.View;

final class ImageRequest {
	View view;
	Article article;
	int index;
	public ImageRequest(View view, Article article) {
		super();
		this.view = view;
		this.article = article;
		// Always the first thumbnail, which is also the key Article.getDrawable reads.
		index = 0;
	}
}
