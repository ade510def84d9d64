package com.app.slh.services;

/**
 * Audio playback status types
 *
 */

public enum PlaybackStatus {
    PLAYING,
    PAUSED
}
