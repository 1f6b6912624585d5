package com.prinemex.kehlani;

final class Audioplayer_1590395183_feece84196$17 implements InfoCallback
{
	final Audioplayer_1590395183_feece84196 activity;
	final AudioItem item;

	Audioplayer_1590395183_feece84196$17(Audioplayer_1590395183_feece84196 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audioplayer_1590395183_feece84196.resetInfo(activity);
		activity.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of keeping values from an earlier
		// item.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// The comment is always cleared, whatever trackInfo holds.
		activity.infoComment = "";
		activity.infoUrl = item.url;
        Audioplayer_1590395183_feece84196.updateFields(activity);
		// Set only after all info fields are filled, just before showDialog(2).
		activity.infoReady = true;
		Audioplayer_1590395183_feece84196.prepareDisplay(activity);
		activity.showDialog(2);
	}
}
