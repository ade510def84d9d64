package com.app.slh.Observers;

import java.util.Observable;

// Tells the audio player (PlayerFragment) that auto play was triggered.
public class AutoPlayObserver extends Observable {

    private boolean value = false;

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
        setChanged();
        notifyObservers(value);
    }
}
