package com.app.slh.Fragments;

public interface IAudioPlayer {
    public void onCompletion();
    public void setAudioLocation(int position, String location, int lvl);
    public void playAudio();
    public void pauseAudio();
}
