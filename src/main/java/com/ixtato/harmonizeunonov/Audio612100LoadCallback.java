/*
 * Carries one load's outcome back to the Audio612100 and AudioItem it was built with: a result is
 * shown for that item, and two error codes record the failing URL.
 */
package com.ixtato.harmonizeunonov;

final class Audio612100LoadCallback
        implements LoadListener.ResultCallback {
    Audio612100LoadCallback(
            final Audio612100 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String sourceUrl, final int statusCode) {
        // Only status codes -3 and -1 keep the stream's URL; other errors leave lastBadHtml
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = sourceUrl;
        }
    }

    @Override
    public final void onResult(PlaylistResult result) {
        // Uses the item captured at construction, not any later one.
        this.audio.showTrackInfo(this.item, result);
    }

    final Audio612100 audio;
    final AudioItem item;
}
