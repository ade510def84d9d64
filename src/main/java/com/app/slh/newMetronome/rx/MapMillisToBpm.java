/*
 * Converts a beat interval in milliseconds to beats per minute, e.g. 500 ms becomes 60000 / 500 =
 * 120.0.
 */
package com.app.slh.newMetronome.rx;

import rx.functions.Func1;

public class MapMillisToBpm implements Func1<Integer,Float> {
    @Override
    public Float call(Integer millisPerBeat) {
        return 60000f / millisPerBeat;
    }
}
