/*
 * Supplies the current time and parses JSON date strings, trying each known pattern in order. When
 * no pattern fits, it logs an error and returns the current time.
 */
package com.app.slh.helpers;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateConverter {

    // TimeUtil.getJSonDateTime writes "yyyy/MM/dd'T'HH:mm:ss" in the device zone; the dashed form is read too.
    private static final String[] JSON_FORMATS = {"yyyy/MM/dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};

    public static Date getCurrentUTCDate() {
        // A Date is an instant, so the UTC calendar gives the same value as new Date(); the zone
        // only matters for formatting.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    public static Date fromJSONString(String jsonDate) {
        for (String format : JSON_FORMATS) {
            try {
                // Parsing uses the device's default zone. The input must not be null, and trailing
                // text after a matched date is ignored.
                return new SimpleDateFormat(format).parse(jsonDate.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        Log.e("DateConverter", "Unreadable date: " + jsonDate);
        return getCurrentUTCDate();
    }
}
