/*
 * Playback callbacks: completion, position updates with progress and duration, play and pause.
 */
package com.app.slh.Fragments;

public interface IAudioPlayer {
    public void onCompletion();
    public void setAudioLocation(int progress, String duration, int totalDuration);
    public void playAudio();
    public void pauseAudio();
}
