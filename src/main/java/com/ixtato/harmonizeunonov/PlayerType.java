package com.ixtato.harmonizeunonov;

/**
 * How the player gets a track: streamed from its source as it plays.
 */
public enum PlayerType {
    /**
     * STREAM is the only value, so the player has no other way to get a track.
     */
    STREAM
}
