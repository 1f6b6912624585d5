package com.prinemex.kehlani;

final class Audioplayer_1590395183_feece84196$18 implements Runnable
{
	final Audioplayer_1590395183_feece84196 activity;
	final AudioItem item;

	Audioplayer_1590395183_feece84196$18(Audioplayer_1590395183_feece84196 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Uses the same info fields as the track-info callback, but only the title and url come from
	 * the item. Artist, album, year and comment are always empty.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1590395183_feece84196.resetInfo(activity);
        Audioplayer_1590395183_feece84196.prepareDisplay(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
        Audioplayer_1590395183_feece84196.updateFields(activity);
        activity.infoReady = true;
		activity.showDialog(2);
	}
}
