package com.prinemex.kehlani;

final class Audioplayer_1590395183_dffdda41f6$18 implements Runnable {
	final Audioplayer_1590395183_dffdda41f6 player;
	final AudioItem item;

	Audioplayer_1590395183_dffdda41f6$18(Audioplayer_1590395183_dffdda41f6 audioplayer, AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1590395183_dffdda41f6.resetInfo(player);
		Audioplayer_1590395183_dffdda41f6.prepareDisplay(player);
		player.trackName = item.title;
		player.artist = "";
		player.album = "";
		player.year = "";
		player.comment = "";
		player.url = item.url;
		Audioplayer_1590395183_dffdda41f6.updateFields(player);
		player.infoLoaded = true;
		player.showDialog(2);
	}
}
