package se.lorrovio.android.mlg.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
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
			handler.post(new ImageViewTask(this, (ImageView) image, drawable));
		}
		else {
			handler.post(new ViewBackgroundTask(this, image, drawable));
		}
	}
	/*
	 * Downloads a picture to local storage without any view.
	 */
	public final static void download(String imageUrl) {		
		// if already cached, always use that one
		if (!isCached(imageUrl.substring(imageUrl.lastIndexOf("/") + 1))) {
			// Streams straight from the connection into the cache file, blocking the calling
			// thread for the whole download.
			HttpURLConnection con = null;
			InputStream is = null;
			try {
				URL url = new URL(imageUrl);
				con = (HttpURLConnection) url.openConnection(); 
				con.setRequestMethod("GET");
				// A GET has no body: with output on, Android's connection sends it as a POST.
				con.setDoOutput(false);
				con.connect();	
				is = con.getInputStream();
				saveToFile(is, imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) try { is.close(); } catch (IOException e) {}
				if (con != null) con.disconnect();
			}			
		}
		
	}
	
	final static void saveToFile(InputStream is, String name) {
		FileOutputStream fos = null;
		try {
			// Any failure is only logged, and the caller is not told. A partly written file is
			// deleted, so isCached does not take it for a saved one.
			fos = MakeLookGood.getInstance().openFileOutput(name, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int length = is.read(buf, 0, 1024);
			// read returns -1 at end of stream. A zero-length read writes nothing and the loop
			// continues.
			while (length >= 0) {
				fos.write(buf, 0, length);
				length = is.read(buf, 0, 1024);
			}
			fos.close();
			fos = null;
		} catch (Exception e) {
			Log.d("ImageDownloader", e.toString());	
			if (fos != null) {
				try { fos.close(); } catch (IOException e1) {}
				MakeLookGood.getInstance().deleteFile(name);
			}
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
