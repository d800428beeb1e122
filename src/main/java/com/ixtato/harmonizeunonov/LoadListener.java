/*
 * Keeps the protocol, host and port of the stream URL but swaps its path for /7.html, reads the
 * whole reply, strips the HTML tags and parses the comma fields into a PlaylistResult.
 * doInBackground leaves the URL and the error number in fields so that onPostExecute can report
 * them on the UI side.
 */
package com.ixtato.harmonizeunonov;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page (7.html) of a live stream's server: currentlisteners,
 * streamstatus, peaklisteners, maxlisteners, uniquelisteners, bitrate and songtitle, comma
 * separated. Without an answer (-1) or with a page that holds no such statistics (-3), the
 * callback gets onError with the stream's URL, then the empty result.
 */
public class LoadListener extends TrackInfoTask<String, PlaylistResult> {

    public interface ResultCallback {
        void onResult(PlaylistResult result);

        void onError(String sourceUrl, int errorNumber);
    }

    private final ResultCallback callback;
    private String sourceUrl;
    private int errorNumber;

    public LoadListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        sourceUrl = urls[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(sourceUrl);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // A cancel ends the read early, and the part read so far is still decoded and
                // parsed below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            page = bytes.toString("UTF-8");
        } catch (IOException e) {
            errorNumber = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The limit of 7 keeps commas inside the song title: "3,1,9,100,5,128,A, B" gives the
        // seventh field "A, B". A reply with fewer than seven fields throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException; both are
        // caught below.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new PlaylistResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorNumber = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (result == null) {
            callback.onError(sourceUrl, errorNumber);
            result = PlaylistResult.empty();
        }
        callback.onResult(result);
    }
}
