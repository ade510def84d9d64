/*
 * Receives metronome start and stop notifications as a single true or false flag.
 */
package com.app.slh.Fragments;

public interface IMetronome {

    public void startMetronome(boolean start);
}
