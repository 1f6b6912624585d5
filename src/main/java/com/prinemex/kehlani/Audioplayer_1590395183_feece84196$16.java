package com.prinemex.kehlani;

/**
 * Holds the activity and item for one request. Results are handed to applyResult together with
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
	public final void onResultItem(ResultItem result)
	{
		Audioplayer_1590395183_feece84196.applyResult(activity, item, result);
	}

	@Override
	public final void onResultError(String errorMessage, int code)
	{
		switch (code)
		{
			// Only codes -3 and -1 record the message in errorMessage; every other code is ignored.
			case -3:
			case -1:
				activity.errorMessage = errorMessage;
				break;
		}
	}
}
