/*
 * Passes a playlist result for the item to the owner's showTrackInfo. On error it records the
 * failing HTML only for some error numbers.
 */
package com.ixtato.harmonizeunonov;

final class Audio612099LoadCallback implements LoadListener.ResultCallback {

	private final Audio612099 owner;
	private final AudioItem item;
	
	Audio612099LoadCallback(Audio612099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(PlaylistResult pr) {
		owner.showTrackInfo(item, pr);
	}
	
	@Override
	public final void onError(String lastBadHtml, int errorNumber) {
		// Only -3 and -1 store the HTML; any other number leaves the owner's previous lastBadHtml
		// as it was.
		if ((errorNumber == -3) ||
			(errorNumber == -1)) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}
