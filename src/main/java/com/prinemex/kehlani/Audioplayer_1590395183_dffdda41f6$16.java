package com.prinemex.kehlani;

/**
 * Forwards results for the item captured at construction to the player.
 */
final class Audioplayer_1590395183_dffdda41f6$16 implements ResultCallback.ResultListener {
	final Audioplayer_1590395183_dffdda41f6 player;
	final AudioItem item;

	Audioplayer_1590395183_dffdda41f6$16(Audioplayer_1590395183_dffdda41f6 audioplayer, AudioItem item) {
		player = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResultItem(ResultItem result) {
        Audioplayer_1590395183_dffdda41f6.applyResult(player, item, result);
    }

    @Override
    public final void onResultError(String errorMessage, int resultType) {
	   // Only result types -3 and -1 store the message. Other error types are ignored.
	   if (resultType == -3 || resultType == -1) {
            player.errorMessage = errorMessage;
        }
    }
}
