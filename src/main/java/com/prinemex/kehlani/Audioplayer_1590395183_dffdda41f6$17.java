package com.prinemex.kehlani;

final class Audioplayer_1590395183_dffdda41f6$17 implements InfoCallback {
	final Audioplayer_1590395183_dffdda41f6 player;
	final AudioItem item;

	Audioplayer_1590395183_dffdda41f6$17(Audioplayer_1590395183_dffdda41f6 audioplayer, AudioItem item) {
		player = audioplayer;
		this.item = item;
	}
	
	@Override
    public final void onInfoLoaded(final TrackInfo info) {
		player.removeDialog(3);
		Audioplayer_1590395183_dffdda41f6.resetInfo(player);
		player.trackName = item.title;
		if (info != null) {
			player.artist = info.artist;
			player.album = info.album;
			player.year = info.year;
		} else {
			player.artist = "";
			player.album = "";
			player.year = "";
		}
		player.comment = "";
		player.url = item.url;
		Audioplayer_1590395183_dffdda41f6.updateFields(player);
		// infoLoaded is set before prepareDisplay and showDialog(2), which run after it.
		player.infoLoaded = true;
		Audioplayer_1590395183_dffdda41f6.prepareDisplay(player);
		player.showDialog(2);
	}
}
