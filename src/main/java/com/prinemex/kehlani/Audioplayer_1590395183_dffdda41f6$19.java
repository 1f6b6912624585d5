package com.prinemex.kehlani;

import android.widget.Toast;

final class Audioplayer_1590395183_dffdda41f6$19 implements Runnable {
	final Audioplayer_1590395183_dffdda41f6 player;

	Audioplayer_1590395183_dffdda41f6$19(Audioplayer_1590395183_dffdda41f6 audioplayer) {
		player = audioplayer;
	}
	
    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
