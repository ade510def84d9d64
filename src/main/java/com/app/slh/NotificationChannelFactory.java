/*
 * Holds a single static factory for creating Android notification channels, which exist only from
 * Android O on; the private constructor stops instances from being made.
 */
package com.app.slh;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.O)
public final class NotificationChannelFactory  {

    private NotificationChannelFactory() {
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(
            final String channelId,
            final CharSequence name,
            final int importance) {

        return new NotificationChannel(channelId, name, importance);
    }
}
