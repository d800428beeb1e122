/*
 * Fills the owner's track-info fields from a looked-up TrackInfo plus the item's title and
 * description, then closes dialog 3 and any older track-info dialog and shows dialog 2. The fields
 * are set before prepareTrackInfoDialog runs, so the dialog is prepared with the new values.
 */
package com.ixtato.harmonizeunonov;

final class Audio612097InfoListener implements TrackInfoListener {

	private final Audio612097 owner;
	private final AudioItem item;
	
	Audio612097InfoListener(Audio612097 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.removeTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year rather than keeping an earlier track's
		// values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.buildPlaylistPrefsIfNeeded();
		
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
