package com.mivorio.dev619794.app683962;

/**
 * The tags of an audio file.
 */
final class TrackMetadata {

    String title;
    String artist;
    String album;
    String year;
}
