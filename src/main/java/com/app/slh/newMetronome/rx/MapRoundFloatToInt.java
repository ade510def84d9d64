/*
 * Rounds a float to the nearest int, with halves going up, e.g. 2.5 becomes 3.
 */
package com.app.slh.newMetronome.rx;

import rx.functions.Func1;

public class MapRoundFloatToInt implements Func1<Float,Integer> {
    @Override
    public Integer call(Float s) {
        return Math.round(s);
    }
}
