/*
 * Handles the disclaimer's quit button; finishing keeps the RESULT_CANCELED result that
 * TOS.onCreate set earlier.
 */
package se.lorrovio.android.launcher;

import android.view.View;

final class QuitListener implements View.OnClickListener
{
	private TOS activity;

	QuitListener( TOS activity )
	{
		this.activity = activity;
	}

	public final void onClick( View arg0 )
	{
		activity.finish();
	}	
}
