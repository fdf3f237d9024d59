/*
 * Carries a View and a Drawable; running it sets the drawable as the view's background, accepting
 * any Drawable type.
 */
package se.lorrovio.android.mlg.main;

import android.graphics.drawable.Drawable;
import android.view.View;

final class ViewBackgroundTask implements Runnable{
	
	private ImageLoader loader;
	private View view;
	private Drawable drawable;
	
	ViewBackgroundTask(ImageLoader loader, View view, Drawable drawable){
		this.loader = loader;
		this.view = view;
		this.drawable = drawable;
	}

	@Override
	public final void run() {
		this.view.setBackgroundDrawable(drawable);
	}
}
