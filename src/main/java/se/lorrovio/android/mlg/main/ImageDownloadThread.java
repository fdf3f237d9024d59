package se.lorrovio.android.mlg.main;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Single worker that drains the owner's queue while owner.running is true, and sleeps in
 * waitForWork whenever the queue is empty.
 */
final class ImageDownloadThread extends Thread {
	private ImageLoader 					owner;

	ImageDownloadThread(ImageLoader owner) {
		super();
		this.owner = owner;
	}
	
	/*
	 * Loads results from the cache into the view if cached. No http connection will be performed
	 * Returns true if it was handled, either by loading from the cache or having null as param meaning there is no work to be done.
	 */
	private boolean loadFromCache(ImageRequest request) {	
		boolean ret = false;
		if (request != null) {
			final int i = request.index;
			Article article = request.article;
			String thumbnail = article.thumbnailAt(i);
			String name = thumbnail.substring(thumbnail.lastIndexOf("/") + 1);
			if (ImageLoader.isCached(name)) {
				InputStream is = null;
				try {
					is = MakeLookGood.getInstance().openFileInput(name);
					Drawable dr = Drawable.createFromStream(is, null);
					if (dr != null) {
						owner.postDrawable(request.view, dr);
						article.putDrawable(dr, i);
					}
					// Counts as handled even if the file did not decode, so a cached file is never
					// fetched again here.
					ret = true;
				} catch (Exception e) {
					Log.d("ImageDownloader", e.toString());				
				} finally {
					if (is != null) try { is.close(); } catch (IOException e) {}
				}
			}
		}
		else {
			ret = true;
		}
		return ret;
	}
	
	private synchronized void waitForWork() {
		try {
			// Checked again under the lock that wake() takes, so a request queued since run's
			// check is not slept through.
			if (owner.queue.isEmpty())
				wait();
		} catch (InterruptedException e) {
			
		}
	}
	
	public final synchronized void wake() {
		notifyAll();
	}
	
	public final void run() {		
		while(owner.running) {
			if (!owner.queue.isEmpty()) {
				try {
					// A timed poll lets the loop recheck owner.running. A null from a timeout goes
					// to loadFromCache, which treats it as no work.
					ImageRequest request = (ImageRequest) owner.queue.poll(100, TimeUnit.MILLISECONDS);
			
					if (!loadFromCache(request)) {
						if (request != null) {
							InputStream is = null;
							HttpURLConnection con = null;
							final int i = request.index;
							Article article = request.article;
							String thumbnail = article.thumbnailAt(i);
							try {					
								URL url = new URL(thumbnail);
								con = (HttpURLConnection) url.openConnection(); 
								con.setRequestMethod("GET");
								// A GET has no body: with output on, Android's connection sends it as a POST.
								con.setDoOutput(false);
								con.connect();
					
								is = con.getInputStream();
								
								// read complete stream first...
								byte[] buf = new byte[1024];
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								int read = 0;
								while((read = is.read(buf)) != -1)
									baos.write(buf, 0, read);
								// The body is buffered in full because it is read twice: once to
								// decode and once to write the cache file.
								byte[] data = baos.toByteArray();
								
								// load drawable
								ByteArrayInputStream dis = new ByteArrayInputStream(data);
								Drawable dr = Drawable.createFromStream(dis, null);
								if (dr != null) {
									owner.postDrawable(request.view, dr);
									article.putDrawable(dr, i);
								}
								// save to file
								dis = new ByteArrayInputStream(data); 
								ImageLoader.saveToFile(dis, thumbnail.substring(thumbnail.lastIndexOf("/") + 1));			
								is.close();
								con.disconnect();
									
							} catch (Exception e) {
								e.printStackTrace();
								if (con != null)
									con.disconnect();
								if (is != null) {
									try {
										is.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							}
						}						
					}
				} catch(InterruptedException ie) {
				}
			}
			else {
				// Blocks until ImageLoader.load calls wake().
				waitForWork();
			}
	
		}		
	}
	
}
