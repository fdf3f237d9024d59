package se.lorrovio.android.mlg.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Owns one ImageDownloadThread, which reads queue and running directly.
 */
public final class ImageLoader {
	private ImageDownloadThread 		    worker;
	LinkedBlockingQueue 	queue;
	boolean									running;
	private Handler                         handler;
	private Drawable                        placeholder;
	
	
	public ImageLoader(Drawable placeholder) {
		queue = new LinkedBlockingQueue();
		worker = new ImageDownloadThread(this);
		running = false;
		// Handler() binds to the constructing thread's Looper. Drawables are posted back to that
		// thread.
		handler = new Handler();
		this.placeholder = placeholder;
	}
	
	void postDrawable(View image, final Drawable drawable) {		
		// This is an exact class match, so a subclass of ImageView gets the drawable as its
		// background instead.
		if (image.getClass() == ImageView.class) {
			final ImageView iv = (ImageView) image;
			handler.post(new ImageViewTask(this, iv, drawable));
		}
		else {
			handler.post(new ViewBackgroundTask(this, image, drawable));
		}
	}
	/*
	 * Downloads a picture to local storage without any view.
	 */
	public final static void download(String pageuri) {		
		// if already cached, always use that one
		if (!isCached(pageuri.substring(pageuri.lastIndexOf("/") + 1))) {
			// Streams straight from the connection into the cache file, blocking the calling
			// thread for the whole download.
			try {
				URL url = new URL(pageuri);
				HttpURLConnection con = (HttpURLConnection) url.openConnection(); 
				con.setRequestMethod("GET");
				con.setDoOutput(true);
				con.connect();	
				InputStream is = con.getInputStream();
				saveToFile(is, pageuri.substring(pageuri.lastIndexOf("/") + 1));
				is.close();
				con.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
	}
	
	final static void saveToFile(InputStream is, String name) {
		try {
			// Any failure is only logged, and the caller is not told.
			FileOutputStream fos = MakeLookGood.getInstance().openFileOutput(name, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int length = is.read(buf, 0, 1024);
			// read returns -1 at end of stream. A zero-length read writes nothing and the loop
			// continues.
			while (length >= 0) {
				fos.write(buf, 0, length);
				length = is.read(buf, 0, 1024);
			}
			fos.close();
		} catch (Exception e) {
			Log.d("ImageDownloader", e.toString());	
		}
	}	
	
	final static boolean isCached(String name) {		
		return MakeLookGood.getInstance().getFileStreamPath(name).exists();
	}		
	
	/*
	 * Load the image into view, represented by the model of an article (provides the pictures).
	 * If already loaded, the drawable will be handled here, otherwise it will be handled by a background
	 * thread.
	 */
	public final void load(Article article, View target) {
		// are we cached in memory?
		Drawable dr = article.getDrawable();
		if (dr != null) {
			// inline
			postDrawable(target, dr);
		}
		else {			
			// The placeholder is shown at once, and the worker replaces it once the image is
			// loaded.
			postDrawable(target, placeholder);
			// add to queue
			ImageRequest request = new ImageRequest(target, article);
			if (queue.offer(request)) {
				// A Thread can be started only once. The first request starts the worker and later
				// ones only wake it.
				if (!running) {
					running = true;
					worker.start();
				}
				else {
					worker.wake();
				}
			}
		}
	}	
}
