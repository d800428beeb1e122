/*
 * When run, shows dialog 2 for an item using only the item's own title and description. It removes
 * dialog 3 and any old track info dialog, prepares a new one, blanks artist, album, year and
 * shoutcast, builds the playlist prefs if needed and marks track info as shown.
 */
package com.ixtato.harmonizeunonov;

final class Audio612100FallbackRunnable implements Runnable {
    Audio612100FallbackRunnable(final Audio612100 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.removeTrackInfoDialog();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.buildPlaylistPrefsIfNeeded();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio612100 audio;
    final AudioItem item;
}
