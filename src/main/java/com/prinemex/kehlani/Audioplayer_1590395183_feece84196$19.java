package com.prinemex.kehlani;

import android.widget.Toast;

final class Audioplayer_1590395183_feece84196$19 implements Runnable
{
	final Audioplayer_1590395183_feece84196 activity;

	Audioplayer_1590395183_feece84196$19(Audioplayer_1590395183_feece84196 activity)
	{
		this.activity = activity;
	}

	/**
	 * Only dismisses dialog 3 and shows a long toast. The info fields and infoReady are left
	 * unchanged.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
