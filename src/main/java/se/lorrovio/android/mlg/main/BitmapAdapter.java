/*
 * Shows each bitmap it holds in an ImageView, reusing the ImageView the list passes back when it
 * can. Callers add bitmaps one at a time and call recycleAll to free them all and empty the list.
 */
package se.lorrovio.android.mlg.main;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Vector;

public final class BitmapAdapter extends BaseAdapter {
	private Vector bitmaps;
	public BitmapAdapter() {
		super();
		bitmaps = new Vector();
	}
	public final void recycleAll() {
		for(Iterator i = bitmaps.iterator(); i.hasNext(); ) {
			((Bitmap) i.next()).recycle();
			// Removing through the iterator empties the list as it recycles, so getView cannot
			// show a recycled bitmap.
			i.remove();
		}
	}
	public final void addBitmap(Bitmap b) {
		bitmaps.add(b);
	}
	@Override
	public final int getCount() {
		return bitmaps.size();
	}
	@Override
	public final Object getItem(int i) {
		// A position outside the list gives null instead of throwing.
		return (i >= 0 && i < bitmaps.size()) ? bitmaps.elementAt(i) : null;
	}
	@Override
	public final long getItemId(int i) {
		return 0L;
	}
	@Override
	public final View getView(int i, View v, ViewGroup vg) {
		View result = null;
		if (v != null && v instanceof ImageView) {
			result = v;
		}
		else {
			result = new ImageView(vg.getContext());
			((ImageView) result).setAdjustViewBounds(true);
		}
		if (i >= 0 && i < bitmaps.size())
			((ImageView) result).setImageBitmap((Bitmap) bitmaps.elementAt(i));
		return result;
	}
}
