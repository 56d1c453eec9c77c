package com.music.diljitdosanjhsongs;

/**
 * How the audio player plays tracks.
 */
public enum PlayerType {
    STREAM
}
