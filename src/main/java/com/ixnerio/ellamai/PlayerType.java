/*
 * Names the two ways the audio screens can play their tracks.
 */
package com.ixnerio.ellamai;

/**
 * How the audio screens play: streaming each track from its address, or playing podcast
 * episodes.
 */
public enum PlayerType {
    STREAM, PODCAST
}
