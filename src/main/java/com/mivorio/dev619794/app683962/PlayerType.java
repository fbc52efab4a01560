package com.mivorio.dev619794.app683962;

/**
 * How the player gets its audio.
 */
enum PlayerType {
    STREAM
}
