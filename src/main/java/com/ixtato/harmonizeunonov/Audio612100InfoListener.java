/*
 * Called with the track info loaded for an item; it removes dialog 3 and any old track info
 * dialog, then fills the Audio612100's track info fields and shows dialog 2. Title and description
 * always come from the item, artist, album and year from the info, and the shoutcast field is
 * always cleared.
 */
package com.ixtato.harmonizeunonov;

final class Audio612100InfoListener
        implements TrackInfoListener {
    Audio612100InfoListener(
            final Audio612100 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.removeTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null, the same
        // values the fallback runnable sets.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.buildPlaylistPrefsIfNeeded();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

    final Audio612100 audio;
    final AudioItem item;
}
