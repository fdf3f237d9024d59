/*
 * Carries an ImageView and a Drawable; running it shows the drawable's bitmap in the view, so the
 * drawable must be a BitmapDrawable or the cast throws.
 */
package se.lorrovio.android.mlg.main;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class ImageViewTask implements Runnable{
	
	private ImageLoader loader;
	private ImageView imageView;
	private Drawable drawable;
	
	ImageViewTask(ImageLoader loader, ImageView imageView, Drawable drawable){
		this.loader = loader;
		this.imageView = imageView;
		this.drawable = drawable;
	}

	@Override
	public final void run() {
		this.imageView.setImageBitmap(((BitmapDrawable) this.drawable).getBitmap());
	}
	
}
