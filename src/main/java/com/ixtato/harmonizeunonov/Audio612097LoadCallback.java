/*
 * Passes a playlist result for the item to the owner's showTrackInfoDialog. On error it records
 * the failing HTML only for some error numbers.
 */
package com.ixtato.harmonizeunonov;

final class Audio612097LoadCallback implements LoadListener.ResultCallback {

	private final Audio612097 owner;
	private final AudioItem item;
	
	Audio612097LoadCallback(Audio612097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(PlaylistResult pr) {
		owner.showTrackInfoDialog(item, pr);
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
