package com.ixtato.harmonizeunonov;

final class Audio612100$16
        implements LoadListener.ResultCallback {
    Audio612100$16(
            final Audio612100 paramAudio612100, final AudioItem paramAudioItem) {
        this.audio = paramAudio612100;
        this.item = paramAudioItem;
    }

    @Override
    public final void onError(final String badHtml, final int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML; other errors leave lastBadHtml
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onResult(PlaylistResult paramPlaylistResult) {
        // Passes the result and the item that started the request back to the enclosing activity.
        this.audio.showTrackInfo(this.item, paramPlaylistResult);
    }

    final Audio612100 audio;
    final AudioItem item;
}
