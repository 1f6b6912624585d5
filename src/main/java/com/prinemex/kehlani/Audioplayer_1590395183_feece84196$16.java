package com.prinemex.kehlani;

/**
 * Holds the activity and item for one request. Results are handed to access$3300 together with
 * that item.
 */
final class Audioplayer_1590395183_feece84196$16 implements ResultCallback.ResultListener
{
	final Audioplayer_1590395183_feece84196 activity;
	final AudioItem item;

	Audioplayer_1590395183_feece84196$16(Audioplayer_1590395183_feece84196 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResultItem(ResultItem ar)
	{
		Audioplayer_1590395183_feece84196.access$3300(activity, item, ar);
	}

	@Override
	public final void onResultError(String path, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 record the path in lastPath; every other code is ignored.
			case -3:
			case -1:
				activity.lastPath = path;
				break;
		}
	}
}
