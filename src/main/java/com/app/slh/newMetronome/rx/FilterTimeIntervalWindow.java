/*
 * A filter predicate for timed events. It passes an interval only when its milliseconds lie within
 * min..max inclusive: 200..2000 accepts 200 and 2000 but rejects 199.
 */
package com.app.slh.newMetronome.rx;

import rx.functions.Func1;
import rx.schedulers.TimeInterval;

public class FilterTimeIntervalWindow implements Func1<TimeInterval<Void>, Boolean> {
    private final long minMillis;
    private final long maxMillis;

    public FilterTimeIntervalWindow(long minMillis, long maxMillis) {
        this.minMillis = minMillis;
        this.maxMillis = maxMillis;
    }

    @Override
    public Boolean call(TimeInterval<Void> interval) {
        long millis = interval.getIntervalInMilliseconds();
        return millis >= minMillis && millis <= maxMillis;
    }
}
