/*
 * Shows the owner's dialog 2 with only the item's own title and description after closing dialog 3
 * and any earlier track-info dialog. Artist, album, year and shoutcast are blanked so values from
 * a previous track never show.
 */
package com.ixtato.harmonizeunonov;

final class Audio612099FallbackRunnable implements Runnable {

	private final Audio612099 owner;
	private final AudioItem item;
	
	Audio612099FallbackRunnable(Audio612099 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.removeTrackInfoDialog();

		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.buildPlaylistPrefsIfNeeded();

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
