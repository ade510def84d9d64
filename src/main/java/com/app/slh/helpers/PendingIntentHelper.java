package com.app.slh.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentHelper {

    // PendingIntent that opens the given activity; Android 12 and later require a mutability flag.
    public static PendingIntent getNewPendingIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }
}
