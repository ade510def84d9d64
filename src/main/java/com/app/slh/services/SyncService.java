/*
 * Runs a two-way sync between the app's local content-provider data and a remote HTTP service, as
 * a background IntentService. Callers use syncSetlist, which reads login values from shared
 * preferences and packs them, with a Messenger for the reply, into the start intent.
 * onHandleIntent then runs the phases in a fixed order: purchase state, device lyric settings,
 * genres, artists, songs, setlists and tags. Each entity phase downloads JSON, matches records by
 * cloud id and then by name, settles conflicts by last-edit time, and posts local records that
 * have no cloud id. Progress text goes out as package-scoped broadcasts, and the final status
 * returns through the Messenger.
 */
package com.app.slh.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.app.slh.Consts;
import com.app.slh.Fragments.LyricFragment;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.Observers.SyncObserver;
import com.app.slh.R;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.contentprovider.SetlistSongProvider;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.contentprovider.TagProvider;
import com.app.slh.contentprovider.TagSongsProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.data.TagSongsDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.helpers.PendingIntentHelper;
import com.app.slh.model.Artist;
import com.app.slh.model.Genre;
import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.model.Tag;
import com.app.slh.model.TagSong;
import com.app.slh.utility.GeneralUtil;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.TimeUtil;
import com.app.slh.web.WebHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService hands each start intent to onHandleIntent on a single worker thread, one at a
 * time, so the instance fields below are written and read by only one sync at a time.
 */
public class SyncService  extends IntentService {
    private SyncObserver mSyncObserver;

    /*
     * Simple Setlist Helper Login Authentication
     */
    private String mUsername;
    /**
     * Set from the intent extras in onHandleIntent and sent as the bearer token by
     * getHttpURLConnectionWithAuthHeader on every request; the token parameters passed to the post
     * and update methods are not what goes into the header.
     */
    private String mToken;
    /**
     * Replaced by the "use_https" extra at the start of each sync and passed to
     * WebHelper.decryptBaseUrl to choose the base address of every request.
     */
    private Boolean mUseHttps = true;
    /**
     * Milliseconds, used as both the connect timeout and the read timeout for every connection.
     */
    private int mConnectionTimeout = 55000;

    /*
     * Notification Utility
     */
    private static final String CHANNEL_ID = "sync_notification_channel";
    /**
     * Only called on API 26 and above, where NotificationChannel exists; creating a channel whose
     * id already exists does not make a second channel, so calling this before every notification
     * is harmless.
     */
    private void createChannel(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "SetlistHelperSyncNotifications";
        String description = "Notification about Sync in Setlist Helper";
        // Low importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Used only to format the two edit times in progress messages; it uses the device's default
     * time zone and locale, and is only ever touched from the worker thread.
     */
    SimpleDateFormat mFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");

    /*
     * Default Constructor
     */

    public SyncService() {
        // The string names the worker thread that IntentService creates.
        super("SetlistSyncService");
    }

    /**
     * Matches the fully qualified class name as a literal string, so renaming or moving this class
     * needs the literal changed too or this will always return false.
     */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.app.slh.services.SyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*
     * Check if user authentication token is expired
     */
    public static boolean isTokenExpired(Context context) {
        // A token counts as valid only when a non-empty token and a non-zero expiry are both
        // stored and the current epoch time in milliseconds is at or before the expiry; with
        // expiry 5000 and the clock at 4999 the result is false, and at 5001 it is true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("access_token", "");
        Long expriationDate = prefs.getLong("expriationDate", 0);
        String username = prefs.getString("username", "");

        Boolean tokenExpired = true;

        // expriationDate is a boxed Long, so equals(0L) compares the value; a missing preference
        // yields 0 and leaves tokenExpired true.
        if (!token.isEmpty() && !expriationDate.equals(0L)) {
            // The UTC calendar only affects field values; getTimeInMillis is epoch time and is the
            // same in any zone.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Boolean tokenValid = c.getTimeInMillis() <= expriationDate;
            tokenExpired = !tokenValid;
        }

        return tokenExpired;
    }

    /*
     * Entry point to start the sync service
     */
    public static void syncSetlist(Context context, boolean cleanDBAfterSync, Handler dialogHandler) {
        // Any exception while reading preferences or starting the service is only logged, so the
        // caller's handler then never receives a reply.
        try {
            // TODO: Fail nicely
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String token = prefs.getString("access_token", "");
            Long expriationDate = prefs.getLong("expriationDate", 0);
            String username = prefs.getString("username", "");

            String defaultDocumentsDirectory = MyApplication.getSetlistHelperDirectory(context) + "/SetlistHelper/";
            String documentDirectory = prefs.getString("documents_directory", defaultDocumentsDirectory);
            Boolean mUseHttps = prefs.getBoolean("use_https", true);

            Intent syncServiceIntent = new Intent(context.getApplicationContext(), SyncService.class);
            // Wrapping the caller's Handler lets the service send its final Message back to the
            // thread that owns that handler.
            Messenger messenger = new Messenger(dialogHandler);
            syncServiceIntent.putExtra("MESSENGER", messenger);

            // These extras are read back in onHandleIntent; "use_https" and "cleanDBAfterSync"
            // have no defaults there except cleanDBAfterSync, so both must be put here.
            syncServiceIntent.putExtra("token", token);
            syncServiceIntent.putExtra("username", username);
            syncServiceIntent.putExtra("expriationDate", expriationDate);
            syncServiceIntent.putExtra("use_https", mUseHttps);
            syncServiceIntent.putExtra("cleanDBAfterSync", cleanDBAfterSync);

            // If a sync is already running, this intent is queued and handled after it finishes
            // rather than in parallel.
            context.startService(syncServiceIntent);

        } catch (Exception e) {
            // If we can't get username and token stop sync
            Log.i("Sync Error", "Could not get login information. Please logout then login again " +
                    "on the home page of the app. Please contact us at support@app-support.example if you continue to have problems.");
        }
    }

    /*
     * Once started from the syncSetlist static method, do the actual Sync
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        // Phases run strictly in sequence, and any phase that rethrows stops the rest; the final
        // status is 0 unless every phase returns normally.
        MyApplication application = (MyApplication)this.getApplication();

        Bundle bundle = workIntent.getExtras();
        Context context = getApplicationContext();

        /*
         * AUTHENTICATION INFORMATION
         */
        Bundle extras = workIntent.getExtras();
        // Returning here sends nothing through the Messenger and posts no notification, so the
        // caller gets no result at all.
        if (extras == null) {
            return;
        }

        // get deviceid
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // isTablet and Os are read but not sent anywhere in this method.
        boolean isTablet = SystemUtil.isTablet(getApplicationContext());
        String Os = Build.VERSION.RELEASE;

        // getBoolean without a default returns false when the key is missing, which would switch
        // requests away from https.
        mUseHttps = extras.getBoolean("use_https");
        mUsername = extras.getString("username");
        mToken = extras.getString("token");
        boolean cleanDB = extras.getBoolean("cleanDBAfterSync", false);


        // Stays 0 unless all phases succeed; Activity.RESULT_OK is -1, so the receiver can tell
        // success from the default.
        int status = 0;
        String message = "";

        // Null only when the extras lack the keys; empty strings pass this check and are caught by
        // isTokenExpired, which treats an empty stored token as expired.
        if (mUsername == null || mToken == null) {
            message = "Username and password can't be empty";
        } else {
            try {
                // The expiry check reads the stored preferences again, not the token carried in
                // the intent.
                if (isTokenExpired(getApplicationContext())) {
                    BroadcastMessage(getApplicationContext().getString(R.string.sync_could_not_log_in));
                    message =  getApplicationContext().getString(R.string.sync_could_not_log_in);
                } else {

                    // Broadcast progress messages are separate from the final Messenger reply; a
                    // receiver registered for the broadcast action shows them as they arrive.
                    String startingSync = "Starting Sync\n\n";
                    BroadcastMessage(startingSync);

                    // Genres and artists are synced before songs so processSongFromJSON finds
                    // them, and songs before setlists and tags because their song lists are
                    // resolved through getSongFromCloudID; a song not yet stored locally is
                    // skipped in those lists.
                    postPurchaseDetails(mUsername, mToken);

                    // Cloud settings are applied first, then the device's current settings are
                    // uploaded, so on a first sync the downloaded settings are what gets echoed
                    // back.
                    processDeviceSettings(mUsername, mToken, androidId); // process device settings
                    postDeviceSettings(androidId);

                    processAllGenres(mToken);

                    processAllArtists(mToken);

                    processAllSongs(mToken);

                    processAllSetlists(mToken);

                    processAllTags(mToken);

                    status = Activity.RESULT_OK;
                    // The broadcast carries the localized success text, while the Messenger reply
                    // gets the fixed English string set just after.
                    message = getString(R.string.sync_successful);
                    BroadcastMessage(message);
                    message = "Sync was successful";

                }
            } catch (Exception e) {
                e.printStackTrace();
                // getMessage can be null, in which case msg.obj is null for the receiver.
                message = e.getMessage();
            }
        }
        // bundle and extras come from the same intent, so a null bundle was already ruled out
        // above.
        Messenger messenger = (Messenger)bundle.get("MESSENGER");
        Message msg = Message.obtain();

        msg.arg1 = status;
        msg.obj = message;

        // Local data is wiped only after a fully successful sync, so a failed sync never loses
        // records that might not have been uploaded.
        if (cleanDB && status == Activity.RESULT_OK) {
            SetlistHelperDatabase.deleteAllItems(getContentResolver());
        }

        // Runs on success and failure alike, as does the notification below.
        application.updatePurchaseInfo();

        dispatchSyncFinishedNotification(context);

        try {
            // If the intent carried no "MESSENGER" extra, messenger is null and the resulting
            // NullPointerException is swallowed by the RuntimeException catch.
            messenger.send(msg);
        } catch (RemoteException e1) {
            // Don't worry our messenger has died.
        } catch (java.lang.RuntimeException e1) {
            // Don't worry our messenger has died.
        }
    }

    private void dispatchSyncFinishedNotification(Context context) {
        // The channel has to exist before a notification can be posted to it on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel(context);
        final PendingIntent pendingIntent = PendingIntentHelper.getNewPendingIntent(this, MainActivity.class);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID);
        mBuilder.setContentTitle(getString(R.string.sync_notification_title))
                .setContentText(getString(R.string.sync_notification_desc))
                .setSmallIcon(R.drawable.slh);
        // Open the main screen when the notification is tapped
        mBuilder.setContentIntent(pendingIntent);
        // A fixed id of 0 means each finished sync replaces the previous notification instead of
        // stacking a new one.
        mNotifyMgr.notify(0, mBuilder.build());
    }

    /**
     * Convert a setlist received as JSON to a ContentValues object. This is so we can store it in the database.
     */
    private ContentValues populateSetlistFromJson(JSONObject jsonSetlist) {
        // Builds the row used both to insert a new local setlist and to overwrite an existing one
        // in processAllSetlists, so the keys here must match the setlist provider's columns.
        ContentValues values = new ContentValues();
        try {
            // getLong throws when "SetListId" is missing or not numeric; the empty catch below
            // then returns whatever was put so far, which is nothing for this first key.
            values.put("cloud_id", jsonSetlist.getLong("SetListId"));
            values.put("name", jsonSetlist.optString("Name", ""));
            // Flags are compared to "true" ignoring case, so "True", "true" and a JSON true all
            // map to true and anything else to false.
            values.put("make_public", jsonSetlist.optString("MakePublic", "false").equalsIgnoreCase("true"));
            values.put("deprecated", jsonSetlist.optString("Deprecated", "false").equalsIgnoreCase("true"));
            values.put("deleted", jsonSetlist.optString("Deleted", "false").equalsIgnoreCase("true"));
            values.put("gig_location", jsonSetlist.optString("GigLocation", ""));
            values.put("created_by_user", jsonSetlist.optString("CreatedByUserName", ""));

            //Process Date Created
            String dateCreatedStr = jsonSetlist.optString("DateCreated", "");
            // A missing creation date falls back to the current UTC time from DateConverter, and
            // the stored value is epoch milliseconds.
            Date dateCreated = (dateCreatedStr.isEmpty()) ? DateConverter.getCurrentUTCDate() : DateConverter.fromJSONString(dateCreatedStr);
            values.put("creation_date", dateCreated.getTime());

            String gigDateStr = jsonSetlist.optString("GigDate", "");
            // A missing gig date falls back to the current system time rather than the
            // DateConverter helper used for the other two dates.
            Date gigDate = (gigDateStr.isEmpty()) ? new Date(System.currentTimeMillis()) : DateConverter.fromJSONString(gigDateStr);
            values.put("gig_date", gigDate.getTime());

            //Process last edit
            String lastEditStr = jsonSetlist.optString("LastEdit", "");
            // A missing last-edit time becomes now, which makes the cloud copy look newest in any
            // later time comparison.
            Date lastEdit = (lastEditStr.isEmpty()) ? DateConverter.getCurrentUTCDate(): DateConverter.fromJSONString(lastEditStr);
            values.put("last_edit", lastEdit.getTime());

        } catch (Exception e) {

        }
        return values;
    }

    /**
     * Get all the artists from the set list helper cloud
     */
    private void processAllArtists(String token) throws Exception {
        // Downloads every artist first, linking or inserting each by cloud id, then uploads local
        // artists that still lack a cloud id and are not excluded from sync.
        JSONArray artists;

        try {
            // The base address depends on the https flag, and the path is passed through
            // WebHelper.decryptUrl before being appended.
            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Artist");
            String jsonArtists = WebHelper.readSetlistHelperService(url, token);
            // A response that is not a JSON array throws here and, through the rethrow below,
            // stops the whole sync.
            artists = new JSONArray(jsonArtists);

            for (int i = 0; i < artists.length(); i++) {
                processArtistFromJSON(artists.getJSONObject(i));
            }

            Cursor mCursor = ArtistDBAdapter.getAllArtistsNotInTheCloud(getContentResolver());

            if (mCursor != null) {
                // On an empty cursor moveToFirst leaves the cursor after the last row, so the loop
                // body never runs.
                mCursor.moveToFirst();
                while (mCursor.isAfterLast() == false) {
                    Artist artist = ArtistDBAdapter.getArtistItemFromCursor(mCursor);
                    if (!ArtistDBAdapter.isExcludedFromSync(mCursor)) {
                        // The boolean result is ignored; when a post fails the artist simply keeps
                        // no cloud id locally.
                        postArtist(mUsername, mToken, artist);
                    }
                    mCursor.moveToNext();
                }
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Applies the purchase flags reported by the service to the local purchase table, then reports
     * the locally stored purchase back to the service.
     */
    private void postPurchaseDetails(String mUsername, String mToken) throws Exception {
        try {
            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Purchase");
            String jsonResponse = WebHelper.readSetlistHelperService(url, mToken);
            JSONObject purchaseResponse = new JSONObject(jsonResponse);
            long flags = purchaseResponse.getLong("flags");
            // Flag 1 marks the "setlist" purchase, 2 an override subscription and 3 a
            // cancellation; any other value leaves the local purchase state as it was.
            if (flags == 1) {
                PurchaseProvider.updatePurchasedState(getContentResolver(), Consts.PurchaseState.PURCHASED, "setlist");
            } else if (flags == 2) {
                PurchaseProvider.updatePurchasedState(getContentResolver(), Consts.PurchaseState.OVERRIDE_PURCHASE, "override_full_subscription");
            } else if (flags == 3) {
                PurchaseProvider.updatePurchasedState(getContentResolver(), Consts.PurchaseState.CANCELED, "none");
            }

            // Both stay "free" when the purchase table has no rows, because getString on an empty
            // cursor throws before either variable is assigned and the empty catch keeps the
            // defaults.
            String orderId = "free";
            String productId = "free";
            // If they already purchased and we have their purchase in the db then we post this back up to the cloud.
            Uri uri = Uri.parse(PurchaseProvider.CONTENT_URI + "/");

            // Only the first row of the query is used, even if the table holds more than one.
            Cursor c = getContentResolver().query(uri, PurchaseProvider.PURCHASED_COLUMNS, null,
                    null, null);
            try {
                if (c != null) {
                    c.moveToFirst();
                    int idIdx = c.getColumnIndexOrThrow("productId");
                    // The local row id column "_id" is what is sent as the order id.
                    int orderIdIdx = c.getColumnIndexOrThrow("_id");
                    productId = c.getString(idIdx);
                    orderId = c.getString(orderIdIdx);
                }
            } catch (Exception e) {
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // Sent even when no purchase exists, in which case both values are "free".
            postPurchase(orderId, productId);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }


    /**
     * Process song Genres retrieved from the web
     */
    private void processAllGenres(String token) throws Exception {
        // Same download-then-upload shape as processAllArtists, except that every genre without a
        // cloud id is posted, with no exclusion check.
        JSONArray genres;
        try {
            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Genre");
            String jsonGenres = WebHelper.readSetlistHelperService(url, token);
            genres = new JSONArray(jsonGenres);

            for (int i= 0; i < genres.length(); i++) {
                processGenreFromJSON(genres.getJSONObject(i));
            }

            // Now post what we are missing
            Cursor mCursor = GenreDBAdapter.getAllGenresNotInTheCloud(getContentResolver());

            if (mCursor != null) {

                mCursor.moveToFirst();
                while (mCursor.isAfterLast() == false) {
                    Genre songGenre = GenreDBAdapter.getGenreItemFromCursor(mCursor);
                    postGenre(mUsername, mToken, songGenre);
                    mCursor.moveToNext();
                }
                mCursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }


    /**
     * Songs are fetched in pages: one request returns the total count, then pages of 50 are
     * requested until the offset reaches that count.
     */
    private void processAllSongs(String token) throws Exception {
        JSONArray songs;
        try {
            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/song?action=count");
            // The count response is expected to be a bare integer; Integer.valueOf below throws
            // NumberFormatException otherwise, which stops the sync.
            String jsonSongs = WebHelper.readSetlistHelperService(url, token);

            BroadcastMessage(getString(R.string.start_songs));

            int startIdx = 0;
            int records = 50;
            url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/song");
            int jsonSongsCount = Integer.valueOf(jsonSongs);

            List<String> noChangesToSongMessage = new ArrayList<>();

            // The step of 50 must match records; with a count of 120 the offsets are 0, 50 and
            // 100, giving three requests, and a count of 0 makes none.
            for (int jsonSongOffset = 0; jsonSongsCount > jsonSongOffset; jsonSongOffset += 50) {

                String jsonPagedUrl = String.format("%s?start=%d&records=%d", url, jsonSongOffset, records);
                jsonSongs = WebHelper.readSetlistHelperService(jsonPagedUrl, token);

                songs = new JSONArray(jsonSongs);

                for (int i= 0; i < songs.length(); i++) {
                    JSONObject jsonSong = songs.getJSONObject(i);
                    // false means the song was unchanged (edit times within one second) or that
                    // processing it failed.
                    Boolean updated = processSongFromJSON(jsonSong);
                    if (!updated) {
                        String songName = jsonSong.optString("Name", "");
                        String songDeleted = jsonSong.optString("Deleted", "false");
                        // Only an exact lowercase "false", or a missing field, counts as not
                        // deleted here; combined with SongType 0 this decides which names are
                        // listed as unchanged.
                        boolean notDeleted = songDeleted.equals("false");
                        long songType = jsonSong.optLong("SongType", 0);
                        if (notDeleted && songType == 0) {
                            noChangesToSongMessage.add(songName);
                        }
                    }
                }
            }

            // Sends one combined message for all unchanged songs, or nothing when the list is
            // empty.
            setNoChangesString(noChangesToSongMessage, R.string.songs_no_changes);

            Cursor mCursor = SongDBAdapter.getAllSongsNotInTheCloud(getContentResolver());

            if (mCursor != null) {

                // This helper walks the cursor to its end, which is why moveToFirst below is
                // needed before the upload loop.
                postSongsNotInCloudMessage(mCursor);

                mCursor.moveToFirst();
                while (mCursor.isAfterLast() == false) {
                    Song song = SongDBAdapter.getSongItemFromCursor(mCursor);
                    if (!SongDBAdapter.isExcludedFromSync(mCursor)) {
                        postSong(mUsername, mToken, song);
                    }
                    mCursor.moveToNext();
                }

                mCursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     * Broadcast the list of items that had no changes
     */
    private void setNoChangesString(List<String> noChanges, int stringId) {
        // Formats each name as "-- name" followed by a newline and inserts the joined list into
        // the resource string's single %s slot; ["A", "B"] yields "-- A\n-- B\n".
        if (noChanges.size() > 0) {
            StringBuilder strBuilder = new StringBuilder();
            for (int i = 0; i < noChanges.size(); i++) {
                String noChangesFormat = "-- %s\n";
                strBuilder.append(String.format(noChangesFormat, noChanges.get(i)));
            }

            String noChangesMsg = String.format(getString(stringId), strBuilder.toString());

            BroadcastMessage(noChangesMsg);
        }
    }


    /**
     * Merges cloud setlists into the local database, pushes local edits that are newer, and
     * finally uploads local setlists that have no cloud id.
     */
    private void processAllSetlists(String token) throws Exception {
        JSONArray setlists;

        try {
            BroadcastMessage(getString(R.string.start_setlists));

            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/setlist");
            String jsonSetlists = WebHelper.readSetlistHelperService(url, token);
            setlists = new JSONArray(jsonSetlists);

            List<String> noChangesToSetlistsMessage = new ArrayList<>();

            for (int i = 0; i < setlists.length(); i++) {
                JSONObject jsonsetlist = setlists.getJSONObject(i);
                ContentValues settingsForSetlist = populateSetlistFromJson(jsonsetlist);
                String setlistName = jsonsetlist.optString("Name", "");
                long cloudSetlistId = jsonsetlist.getLong("SetListId");
                String cloudSetlistLastEditStr = jsonsetlist.optString("LastEdit", "");
                Date cloudSetlistLastEdit = (cloudSetlistLastEditStr.isEmpty()) ? DateConverter.getCurrentUTCDate(): DateConverter.fromJSONString(cloudSetlistLastEditStr);
                // Matching is by cloud id first; a local setlist with the same name is then linked
                // by giving it this cloud id, so later syncs find it by id.
                SetlistItem productSetlist = SetlistDBAdapter.getSetlistFromCloudID(getContentResolver(), cloudSetlistId);
                if (productSetlist == null) {
                    productSetlist = SetlistDBAdapter.getSetlistFromName(getContentResolver(), setlistName);
                    if (productSetlist != null) {
                        SetlistDBAdapter.updateSetlistCloudId(getContentResolver(), productSetlist.getID(), cloudSetlistId);
                    }
                }
                // No local match at all: the setlist is inserted, including deleted ones, but only
                // non-deleted ones are announced.
                if (productSetlist == null) {
                    // Check if is deleted before sending message
                    Boolean isDeleted = jsonsetlist.optString("Deleted", "false").equalsIgnoreCase("true");
                    if (!isDeleted) {
                        BroadcastMessage(String.format(getString(R.string.setlist_does_not_exist), setlistName));
                    }
                    // Add Setlist to the client
                    Uri result = getContentResolver().insert(SetlistProvider.CONTENT_URI, settingsForSetlist);
                    // The provider's insert URI is expected to end in the new numeric row id; a
                    // null URI or non-numeric segment throws and stops the sync.
                    long newSetlistId = Long.valueOf(result.getLastPathSegment());
                    processSetlistSongs(newSetlistId, jsonsetlist);
                } else {
                    long setlistId = productSetlist.getID();
                    String productSetlistLastEditStr = productSetlist.getLastEdit().toString();
                    // Date.toString has one-second resolution, so equal strings mean the two edit
                    // times agree to the second and the setlist is left untouched.
                    if (cloudSetlistLastEdit.toString().compareTo(productSetlistLastEditStr) == 0) {
                        if (productSetlist.getDeleted() == 0) {
                            noChangesToSetlistsMessage.add(setlistName);
                        }
                        continue;
                    } else {
                        Date productSetlistUpdatedAt = productSetlist.getLastEdit();
                        // When the times differ, the later edit wins: a local copy newer than the
                        // cloud is pushed up with its song list, otherwise the cloud row and songs
                        // replace the local ones.
                        if (cloudSetlistLastEdit.compareTo(productSetlistUpdatedAt) < 0) {
                            BroadcastMessage(String.format(getString(R.string.updating_cloud_setlist),  productSetlist.getName(),
                                    mFormatter.format(cloudSetlistLastEdit),
                                    mFormatter.format(productSetlistUpdatedAt) ));
                            updateCloudSetlist(mUsername, mToken, productSetlist);
                            postSetlistSongs(productSetlist);
                        } else {
                            // edit the local database
                            getContentResolver().update(SetlistProvider.CONTENT_URI, settingsForSetlist, "_id = ?", new String[]{ String.valueOf(productSetlist.getID()) });
                            // Replaces the local song list with the cloud's list; a failure in it
                            // throws and stops the remaining setlists and the tag phase.
                            processSetlistSongs(setlistId, jsonsetlist);
                            BroadcastMessage(String.format(getString(R.string.updating_local_setlist),  productSetlist.getName(),
                                    mFormatter.format(cloudSetlistLastEdit),
                                    mFormatter.format(productSetlistUpdatedAt)));
                        }

                    }
                }

            }

            setNoChangesString(noChangesToSetlistsMessage, R.string.setlists_no_changes);

            // Now post new setlists to the cloud
            Cursor mCursor = SetlistDBAdapter.getAllSetlistsNotInTheCloud(getContentResolver());

            if (mCursor != null) {

                // Walks the cursor to its end to build the message, hence the rewind before the
                // upload loop.
                postSetlistsNotInCloudMessage(mCursor);

                mCursor.moveToFirst();
                while (mCursor.isAfterLast() == false) {
                    SetlistItem productSetlist = SetlistDBAdapter.getSetlistItemFromCursor(mCursor);
                    if (!SetlistDBAdapter.isExcludedFromSync(mCursor)) {
                        postSetlist(mUsername, mToken, productSetlist);
                        // The setlist is read again after postSetlist so that postSetlistSongs
                        // sees the cloud id just stored; if the post failed, the stored cloud id
                        // is unchanged.
                        SetlistItem updateSetlist = SetlistDBAdapter.getSetlistFromId(getContentResolver(), productSetlist.getID());
                        postSetlistSongs(updateSetlist);
                    }
                    mCursor.moveToNext();
                }
                mCursor.close();
            }
        } catch (Exception e) {
            // Logs and rethrows, so onHandleIntent reports the failure and the tag phase does not
            // run.
            Log.w(this.getClass().getName(), "Problem posting setlists");
            throw e;
        }

    }


    /*
     * Set the fields for the tag
     */
    private ContentValues populateTagFromJson(JSONObject jsonTag) {
        // Same fallbacks as populateSetlistFromJson: a missing "TagId" leaves the values empty,
        // flags match "true" ignoring case, and a missing last edit becomes now.
        ContentValues values = new ContentValues();
        try {
            values.put("cloud_id", jsonTag.getLong("TagId"));
            values.put("name", jsonTag.optString("Name", ""));
            values.put("deleted", jsonTag.optString("Deleted", "false").equalsIgnoreCase("true"));

            //Process last edit
            String lastEditStr = jsonTag.optString("LastEdit", "");
            Date lastEdit = (lastEditStr.isEmpty()) ? DateConverter.getCurrentUTCDate(): DateConverter.fromJSONString(lastEditStr);
            values.put("last_edit", lastEdit.getTime());

        } catch (Exception e) {

        }
        return values;
    }


    /**
     * Mirrors processAllSetlists for tags: match by cloud id then by name, settle conflicts by
     * edit time, then upload local tags without a cloud id together with their song lists.
     */
    private void processAllTags(String token) throws Exception {
        JSONArray tags;

        try {

            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Tag");
            String jsonTags = WebHelper.readSetlistHelperService(url, token);
            tags = new JSONArray(jsonTags);

            List<String> noChangesToTagsMessage = new ArrayList<>();

            for (int i = 0; i < tags.length(); i++) {
                JSONObject jsonTag = tags.getJSONObject(i);
                ContentValues settingsForTag = populateTagFromJson(jsonTag);
                String tagName = jsonTag.optString("Name", "");
                long cloudTagId = jsonTag.getLong("TagId");
                String cloudTagLastEditStr = jsonTag.optString("LastEdit", "");
                Date cloudTagLastEdit = (cloudTagLastEditStr.isEmpty()) ? DateConverter.getCurrentUTCDate(): DateConverter.fromJSONString(cloudTagLastEditStr);
                // A tag found by name is linked to this cloud id so the next sync matches it by
                // id.
                Tag productTag = TagDBAdapter.getTagByCloudID(getContentResolver(), cloudTagId);
                if (productTag == null) {
                    productTag = TagDBAdapter.getTagItemByName(getContentResolver(), tagName);
                    if (productTag != null) {
                        TagDBAdapter.updateTagCloudId(getContentResolver(), productTag.getID(), cloudTagId);
                    }
                }
                if (productTag == null) {
                    // Check if is deleted before sending message
                    Boolean isDeleted = jsonTag.optString("Deleted", "false").equalsIgnoreCase("true");
                    if (!isDeleted) {
                        BroadcastMessage(String.format(getString(R.string.tag_does_not_exist), tagName));
                    }
                    // Add Tag to the client
                    Uri result = getContentResolver().insert(TagProvider.CONTENT_URI, settingsForTag);
                    long newTagId = Long.valueOf(result.getLastPathSegment());
                    processTagSongs(newTagId, jsonTag);
                } else {
                    long tagId = productTag.getID();
                    String productTagLastEditStr = productTag.getLastEdit().toString();
                    // Equal second-resolution strings mean no change; only non-deleted tags are
                    // listed in the unchanged message.
                    if (cloudTagLastEdit.toString().compareTo(productTagLastEditStr) == 0) {
                        if (productTag.getDeleted() == 0) {
                            noChangesToTagsMessage.add(tagName);
                        }
                        continue;
                    } else {
                        Date productTagUpdatedAt = productTag.getLastEdit();
                        // A cloud copy older than the local one sends the local tag and its songs
                        // up; otherwise the local row and its song links are replaced from the
                        // cloud.
                        if (cloudTagLastEdit.compareTo(productTagUpdatedAt) < 0) {
                            BroadcastMessage(String.format(getString(R.string.updating_cloud_tag),  productTag.getName(),
                                    mFormatter.format(cloudTagLastEdit),
                                    mFormatter.format(productTagUpdatedAt) ));
                            updateCloudTag(mUsername, mToken, productTag);
                            postTagSongs(productTag);
                        } else {
                            // edit the local database
                            getContentResolver().update(TagProvider.CONTENT_URI, settingsForTag, "_id = ?", new String[]{ productTag.getID().toString() });
                            // Tag song failures are swallowed inside processTagSongs, so this
                            // branch does not stop the sync the way the setlist version can.
                            processTagSongs(tagId, jsonTag);
                            BroadcastMessage(String.format(getString(R.string.updating_local_tag),  productTag.getName(),
                                    mFormatter.format(cloudTagLastEdit),
                                    mFormatter.format(productTagUpdatedAt)));
                        }

                    }
                }

            }

            setNoChangesString(noChangesToTagsMessage, R.string.tags_no_changes);

            // Now post new tags to the cloud
            Cursor mCursor = TagDBAdapter.getAllTagsNotInTheCloud(getContentResolver());

            if (mCursor != null) {

                postTagsNotInCloudMessage(mCursor);

                mCursor.moveToFirst();
                while (mCursor.isAfterLast() == false) {
                    Tag productTag = TagDBAdapter.getTagItemFromCursor(mCursor);
                    if (!SetlistDBAdapter.isExcludedFromSync(mCursor)) {
                        postTag(productTag);
                        // Re-read so postTagSongs sends the cloud id that postTag just stored.
                        Tag updateTag = TagDBAdapter.getTagByID(getContentResolver(), productTag.getID());
                        postTagSongs(updateTag);
                    }
                    mCursor.moveToNext();
                }
                mCursor.close();
            }
        } catch (Exception e) {
            Log.w(this.getClass().getName(), "Problem posting tags");
            throw e;
        }

    }

    /*
     * Post tag to the cloud syncing device to the set list helper cloud
     */
    private boolean postTag(Tag tag) throws IOException, JSONException {
        // Creates the tag in the cloud with a form-encoded POST and, on HTTP 201, stores the cloud
        // id from the response on the local row.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Tag");

        // Opening the connection sits outside the try, so a malformed URL or open failure
        // propagates to the caller instead of being logged.
        HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");

        try {
            // The number is only an initial capacity hint for the map, not a limit.
            HashMap<String, String> params = new HashMap<>(7);
            params.put("Name", tag.getName());
            String deletedStr = tag.getDeleted() == 1 ? "True" : "False";
            params.put("Deleted", deletedStr);
            String lastEditStr = TimeUtil.getJSonDateTime(tag.getLastEdit());
            params.put("LastEdit", lastEditStr);
            setEndpointValues(urlConn, params);

            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();
            // Any status other than 201 returns false without reading the body; a 201 whose body
            // lacks "TagId" is also reported as false.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                try {
                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    String response = IOUtils.toString(in, "UTF-8");
                    JSONObject jsonresponse = new JSONObject(response);
                    long cloudTagId = jsonresponse.getLong("TagId");
                    // Update the Cloud ID on the local device
                    TagDBAdapter.updateTagCloudId(getContentResolver(), tag.getID(), cloudTagId);
                    returnValue = true;
                } catch (Exception e) {
                    returnValue = false;
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Post of tag " + tag.getName() + " was bad!");
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Post of tag " + tag.getName() + " was bad!");
        }

        return returnValue;
    }


    /**
     * Post the songs of a tag to the cloud.
     */
    private void postTagSongs(Tag tag) throws Exception {
        // Sends the full list of a tag's songs as JSON, using cloud ids; songs without a cloud id
        // (-1) are left out, and an empty array is still sent.
        JSONArray songIds = new JSONArray();
        Cursor songIdCursor = TagSongsDBAdapter.getTagSongsCursor(getContentResolver(), tag.getID());

        if (songIdCursor != null) {

            songIdCursor.moveToFirst();
            while (songIdCursor.isAfterLast() == false) {
                TagSong tagSong = TagSongsDBAdapter.getTagSongFromCursor(songIdCursor);
                // Unlike postSetlistSongs, an exception while loading one song here is not caught
                // per row and ends the tag phase.
                Song song = SongDBAdapter.getSongFromID(getContentResolver(), tagSong.getSongId());
                // Songs that are not in the cloud yet are skipped
                if (song.getCloudID() != -1) {
                    songIds.put(song.getCloudID());
                }
                songIdCursor.moveToNext();
            }
            songIdCursor.close();

            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/TagSong");
            HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");
            // Request properties must be set before the output stream is opened, because
            // setRequestProperty throws once the connection is established.
            urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try {

                JSONObject tagsongids = new JSONObject();
                // Sends the tag's cloud id, so the tag must already be linked to the cloud for the
                // server to match it.
                tagsongids.put("tagid", tag.getCloudID());
                tagsongids.put("songids", songIds);

                setEndpointJson(urlConn, tagsongids);

                // Parameters were posted so check response code
                int responseCode = urlConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    // The response body is read and discarded; the result of the post is not
                    // reported to the caller.
                    IOUtils.toString(in, "UTF-8");
                }
            } catch (ClientProtocolException e) {
                Log.e(WebHelper.class.getName(), "Post of tag songs with id" + tag.getID() + " was bad!");
            } catch (IOException e) {
                Log.e(WebHelper.class.getName(), "Post of tag songs with id" + tag.getID() + " was bad!");
            }
        }
    }


    /*
     * Process tag songs from a set list helper service JSONObject
     */
    private void processTagSongs(Long tagId, JSONObject jsonTag) throws Exception {
        // Runs only when the JSON has a "songs" key: all local song links for the tag are deleted
        // first, then rebuilt from the cloud ids.
        try {
            if (jsonTag.has("songs")) {
                // Delete songs from tag
                Uri mSongIdsUri = Uri.parse(TagSongsProvider.CONTENT_URI + "/");
                getContentResolver().delete(mSongIdsUri, "tag_id=?", new String[]{tagId.toString()});
                // getString also returns the text of a JSON array value, so re-parsing it works
                // whether the service sends an array or a string holding one.
                JSONArray songIds = new JSONArray(jsonTag.getString("songs"));
                processTagSongsFromJSON(songIds, tagId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Update a tag in the cloud syncing device to the set list helper cloud
     */
    private boolean updateCloudTag(String username, String token, Tag tag) throws IOException {
        // Updates an existing cloud tag with a PUT carrying its cloud id; true only for HTTP 201,
        // and any other status or an I/O error gives false.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Tag");
        try {

            // Here the connection is opened inside the try, so failures to open are logged rather
            // than thrown.
            HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "PUT");

            HashMap<String, String> params = new HashMap<>(4);
            params.put("tagId", tag.getCloudID().toString());
            params.put("Name", tag.getName());
            String deletedStr = tag.getDeleted() == 1 ? "true" : "false";
            params.put("Deleted", deletedStr);
            String lastEditStr = TimeUtil.getJSonDateTime(tag.getLastEdit());
            params.put("LastEdit", lastEditStr);
            setEndpointValues(urlConn, params);
            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                returnValue = true;
            }
        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Update of tag " + tag.getName() + " was bad!" );
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Update of tag " + tag.getName() + " was bad!" );
        }

        return returnValue;
    }


    /*
     * Post local device settings for use
     */
    private void postDeviceSettings(String deviceId) {
        // Uploads the current lyric print settings for this device, one JSON object per text
        // section; errors are printed and not rethrown, so a failure here never stops the sync.
        try {
            PrintSettingsLyricHelper printSettings = LyricFragment.getPrintSettingsFromPreferences(getApplicationContext());

            JSONObject jsonData = new JSONObject();
            jsonData.put("deviceid",  deviceId);

            // Create Json of Comments Setting
            JSONObject comment = new JSONObject();
            comment.put("IsBold", printSettings.comments.IsBold);
            comment.put("FontColor",  printSettings.comments.fontColor);
            comment.put("IsUnderlined",  printSettings.comments.IsUnderlined);
            // Comment, lyric text and title sections always send this fixed font name, while the
            // song part and chord sections send the stored names.
            comment.put("FontName",  "Times New Roman");
            comment.put("Show",  true);
            // Every section is sent with Show true, SettingId -1 and an empty SettingName rather
            // than values from the stored settings.
            comment.put("SettingId",  -1);
            comment.put("SettingName", "");
            comment.put("FontSize",  printSettings.comments.FontSize);
            comment.put("FontBackgroundColor",  printSettings.comments.fontBackgroundColor);
            comment.put("IsItalic",  printSettings.comments.IsItalic);
            jsonData.put("comment", comment);

            JSONObject lyricText = new JSONObject();
            lyricText.put("IsBold", printSettings.lyrictext.IsBold);
            lyricText.put("FontColor",  printSettings.lyrictext.fontColor);
            lyricText.put("IsUnderlined",  printSettings.lyrictext.IsUnderlined);
            lyricText.put("FontName",  "Times New Roman");
            lyricText.put("Show",  true);
            lyricText.put("SettingId",  -1);
            lyricText.put("SettingName", "");
            lyricText.put("FontSize",  printSettings.lyrictext.FontSize);
            lyricText.put("FontBackgroundColor",  printSettings.lyrictext.fontBackgroundColor);
            lyricText.put("IsItalic",  printSettings.lyrictext.IsItalic);
            jsonData.put("lyrictext", lyricText);

            // Create Json of Song Part Setting
            JSONObject songPart = new JSONObject();
            songPart.put("IsBold", printSettings.songpart.IsBold);
            songPart.put("FontColor",  printSettings.songpart.fontColor);
            songPart.put("IsUnderlined",  printSettings.songpart.IsUnderlined);
            songPart.put("FontName",  printSettings.songpart.FontName);
            songPart.put("Show",  true);
            songPart.put("SettingId",  -1);
            songPart.put("SettingName", "");
            songPart.put("FontSize",  printSettings.songpart.FontSize);
            songPart.put("FontBackgroundColor",  printSettings.songpart.fontBackgroundColor);
            songPart.put("IsItalic",  printSettings.songpart.IsItalic);
            jsonData.put("songpart", songPart);

            // Create Json of Song Chords Setting
            JSONObject songChords = new JSONObject();
            songChords.put("IsBold", printSettings.songchords.IsBold);
            songChords.put("FontColor",  printSettings.songchords.fontColor);
            songChords.put("IsUnderlined",  printSettings.songchords.IsUnderlined);
            songChords.put("FontName",  printSettings.songchords.FontName);
            songChords.put("Show",  true);
            songChords.put("SettingId",  -1);
            songChords.put("SettingName", "");
            songChords.put("FontSize",  printSettings.songchords.FontSize);
            songChords.put("FontBackgroundColor",  printSettings.songchords.fontBackgroundColor);
            songChords.put("IsItalic",  printSettings.songchords.IsItalic);
            jsonData.put("songchords", songChords);

            // Create Json of Song Title Setting
            JSONObject songTitle = new JSONObject();
            songTitle.put("IsBold", printSettings.songtitle.IsBold);
            songTitle.put("FontColor",  printSettings.songtitle.fontColor);
            songTitle.put("IsUnderlined",  printSettings.songtitle.IsUnderlined);
            songTitle.put("FontName",  "Times New Roman");
            songTitle.put("Show",  true);
            songTitle.put("SettingId",  -1);
            songTitle.put("SettingName", "");
            songTitle.put("FontSize",  printSettings.songtitle.FontSize);
            songTitle.put("FontBackgroundColor",  printSettings.songtitle.fontBackgroundColor);
            songTitle.put("IsItalic",  printSettings.songtitle.IsItalic);
            jsonData.put("songtitle", songTitle);

            // The device id is added to the path before it is passed through WebHelper.decryptUrl,
            // and the body is sent as JSON with a PUT.
            final HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this,
                    "api/v2.0/DeviceSettings?deviceid=" + deviceId), "PUT");

            setEndpointJson(urlConn, jsonData);

            int responseCode = urlConn.getResponseCode();

            // On 201 the body is read and ignored; other status codes are not reported.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                try {
                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    IOUtils.toString(in, "UTF-8");
                } catch (Exception e) {

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sync online lyric settings
     */
    private void processDeviceSettings(String mUsername, String mToken, String androidId) throws Exception {
        // Downloads this device's lyric settings from the cloud at most once per install; after a
        // successful apply, the "did_sync_device_settings" preference stops later syncs from
        // fetching again.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean didSyncDeviceFlag = prefs.getBoolean("did_sync_device_settings", false);
            if (didSyncDeviceFlag == true) {
                return; // Already Synced
            }

            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/DeviceSettings?deviceid=" + androidId);
            String jsonDeviceSettings= WebHelper.readSetlistHelperService(url, mToken);


            JSONObject jsonSettings = new JSONObject(jsonDeviceSettings);
            boolean didSync = jsonSettings.getBoolean("didSyncDeviceSettings");

            // When the service reports that settings were never synced, this returns without
            // setting the flag, so the next sync asks again.
            if (!didSync) {
                return;
            }

            PrintSettingsLyricHelper printSettings = new PrintSettingsLyricHelper();
            // Every key is read with a throwing getter, so one missing field throws, is rethrown
            // below, and stops the sync before any setting is saved.
            JSONObject comment = jsonSettings.getJSONObject("comment");
            printSettings.comments.IsBold = comment.getBoolean("IsBold");
            printSettings.comments.fontColor = comment.getString("FontColor");
            printSettings.comments.IsUnderlined = comment.getBoolean("IsUnderlined");
            printSettings.comments.FontName = comment.getString("FontName");
            printSettings.comments.FontSize = comment.getString("FontSize");
            printSettings.comments.fontBackgroundColor = comment.getString("FontBackgroundColor");
            printSettings.comments.IsItalic = comment.getBoolean("IsItalic");

            JSONObject lyricText = jsonSettings.getJSONObject("lyrictext");
            printSettings.lyrictext.IsBold = lyricText.getBoolean("IsBold");
            printSettings.lyrictext.fontColor = lyricText.getString("FontColor");
            printSettings.lyrictext.IsUnderlined = lyricText.getBoolean("IsUnderlined");
            printSettings.lyrictext.FontName = lyricText.getString("FontName");
            printSettings.lyrictext.FontSize = lyricText.getString("FontSize");
            printSettings.lyrictext.fontBackgroundColor = lyricText.getString("FontBackgroundColor");
            printSettings.lyrictext.IsItalic = lyricText.getBoolean("IsItalic");

            JSONObject songpart = jsonSettings.getJSONObject("songpart");
            printSettings.songpart.IsBold = songpart.getBoolean("IsBold");
            printSettings.songpart.fontColor = songpart.getString("FontColor");
            printSettings.songpart.IsUnderlined = songpart.getBoolean("IsUnderlined");
            printSettings.songpart.FontName = songpart.getString("FontName");
            printSettings.songpart.FontSize = songpart.getString("FontSize");
            printSettings.songpart.fontBackgroundColor = songpart.getString("FontBackgroundColor");
            printSettings.songpart.IsItalic = songpart.getBoolean("IsItalic");

            JSONObject songChords = jsonSettings.getJSONObject("songchords");
            printSettings.songchords.IsBold = songChords.getBoolean("IsBold");
            printSettings.songchords.fontColor = songChords.getString("FontColor");
            printSettings.songchords.IsUnderlined = songChords.getBoolean("IsUnderlined");
            printSettings.songchords.FontName = songChords.getString("FontName");
            printSettings.songchords.FontSize = songChords.getString("FontSize");
            printSettings.songchords.fontBackgroundColor = songChords.getString("FontBackgroundColor");
            printSettings.songchords.IsItalic = songChords.getBoolean("IsItalic");

            JSONObject songTitle = jsonSettings.getJSONObject("songtitle");
            printSettings.songtitle.IsBold = songTitle.getBoolean("IsBold");
            printSettings.songtitle.fontColor = songTitle.getString("FontColor");
            printSettings.songtitle.IsUnderlined = songTitle.getBoolean("IsUnderlined");
            printSettings.songtitle.FontName = songTitle.getString("FontName");
            printSettings.songtitle.FontSize = songTitle.getString("FontSize");
            printSettings.songtitle.fontBackgroundColor = songTitle.getString("FontBackgroundColor");
            printSettings.songtitle.IsItalic = songTitle.getBoolean("IsItalic");

            // Settings are saved before the flag, so a crash between the two only causes the
            // settings to be fetched again next time.
            LyricFragment.setPrintSettings(printSettings, getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("did_sync_device_settings", true);
            // commit writes synchronously, which is acceptable on this worker thread and
            // guarantees the flag is stored before the next phase.
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Post setlist songs to the cloud syncing device to the set list helper cloud
     */
    private void postSetlistSongs(SetlistItem setlist) throws Exception {
        // Sends the setlist's songs, in cursor order, as a JSON list of cloud ids; songs without a
        // cloud id are skipped, and a failure on one row is swallowed so the rest are still sent.
        JSONArray songIds = new JSONArray();
        // Now get all the songs on the sync device and post them
        Cursor songIdCursor = SetlistSongDBAdapter.getSetlistSongItemsCursor(getContentResolver(), setlist.getID());

        if (songIdCursor != null) {

            songIdCursor.moveToFirst();
            while (songIdCursor.isAfterLast() == false) {
                try {
                    SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSongItemFromCursor(songIdCursor);
                    Song song = SongDBAdapter.getSongFromID(getContentResolver(), setlistSong.getSongID());

                    // Songs that are not in the cloud yet are skipped
                    if (song.getCloudID() != -1) {
                        songIds.put(song.getCloudID());
                    }
                } catch (Exception e) {

                }
                songIdCursor.moveToNext();
            }
            songIdCursor.close();

            String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/SetlistSong");
            HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");
            urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try {

                JSONObject setlistsongids = new JSONObject();
                // Uses the setlist's cloud id; processAllSetlists re-reads the setlist after
                // posting it so this value is already set.
                setlistsongids.put("setlistid", setlist.getCloudID());
                setlistsongids.put("songids", songIds);

                setEndpointJson(urlConn, setlistsongids);

                // Parameters were posted so check response code
                int responseCode = urlConn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    IOUtils.toString(in, "UTF-8");
                }
            } catch (ClientProtocolException e) {
                Log.e(WebHelper.class.getName(), "Post of setlist songs with id" + setlist.getID() + " was bad!");
            } catch (IOException e) {
                Log.e(WebHelper.class.getName(), "Post of setlist songs with id" + setlist.getID() + " was bad!");
            }
        }
    }

    /*
     * Process setlist songs from a set list helper service JSONObject
     */
    private void processSetlistSongs(Long setlistId, JSONObject jsonSetlist) throws Exception {
        // Replaces the local song list of a setlist from the JSON "songs" key, deleting the old
        // links first; any failure is rethrown as a plain Exception, which ends the setlist phase.
        try {
            if (jsonSetlist.has("songs")) {
                // Delete songs from setlist
                Uri mSongIdsUri = Uri.parse(SetlistSongProvider.CONTENT_URI + "/");
                getContentResolver().delete(mSongIdsUri, "setlistid=?", new String[]{setlistId.toString()});
                JSONArray songIds = new JSONArray(jsonSetlist.getString("songs"));
                processSetlistSongsFromJSON(songIds, setlistId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Exception processing setlist songs.");
        }
    }


    /**
     * Find the local genre for a genre received as JSON, inserting it when missing.
     * Returns the local genre id, or -1 on failure.
     */
    private long processGenreFromJSON(JSONObject jsonGenre) {
        // Matches only by cloud id, never by name, so a local genre without a cloud id is not
        // linked by this method and a new row is inserted for the cloud genre.
        if (jsonGenre == null) return -1;
        try {
            long genreCloudId = jsonGenre.getLong("GenreId");
            String genreName = jsonGenre.optString("Name", "");

            Genre songGenre = GenreDBAdapter.getGenreByCloudID(getContentResolver(), genreCloudId);
            if (songGenre == null) {
                // Add it
                return GenreDBAdapter.insertGenre(getContentResolver(), genreName, genreCloudId);
            } else {
                // get it's ID
               return songGenre.getID();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;

    }

    /**
     * Store or update a song received as JSON from the cloud, or send the local
     * version up when it is newer.
     *
     * @param jsonSong a song from the cloud
     * @return true when the song was added or updated on either side
     */
    private Boolean processSongFromJSON(JSONObject jsonSong) throws Exception {
        // Builds one ContentValues from the cloud song, then either inserts it, overwrites the
        // local row, or pushes the local song up, depending on matching and edit times.
        try {
            ContentValues values = new ContentValues();

            String songName = jsonSong.optString("Name", "");
            values.put("name", songName);

            // SongType, SongId, Tempo, NoteValue, BeatValue, SongLength and Transpose are read
            // with throwing getters; a missing one makes this method return false and the song is
            // skipped.
            long songType  = jsonSong.getLong("SongType");
            values.put("song_type", songType);

            long songCloudId = jsonSong.getLong("SongId");
            values.put("cloud_id", jsonSong.getLong("SongId"));
            long genreId = 0;
            // If "Genre" is present but not an object, optJSONObject gives null and -1 is stored
            // as the genre id.
            if (jsonSong.has("Genre")) {
                genreId = processGenreFromJSON(jsonSong.optJSONObject("Genre"));
                values.put("genre_id", genreId);
            }

            String artistName = "";
            long artistId = 0;
            // An artist failure is logged and artist_id is left out, so the song is still stored
            // without an artist link.
            if (jsonSong.has("Artist")) {
                try {
                    JSONObject artist = jsonSong.getJSONObject("Artist");
                    artistName = artist.optString("Name", "");
                    artistId = processArtistFromJSON(artist);
                    values.put("artist_id", artistId);
                } catch (Exception e) {
                    Log.e("Problem", "Could not get artist");
                }
            }

            String lyrics = jsonSong.optString("Lyrics", "");
            values.put("tempo", jsonSong.getLong("Tempo"));
            values.put("time_signature_bottom", jsonSong.getLong("NoteValue"));
            values.put("time_signature_top", jsonSong.getLong("BeatValue"));
            values.put("song_length", jsonSong.getLong("SongLength"));
            values.put("notes", jsonSong.optString("Notes", ""));


            String blob = jsonSong.optString("Blob", "");
            values.put("blob", blob);

            // When the blob parses to a non-empty map, its "newscale" and "scale" entries fill the
            // two scale columns, each defaulting to "0"; an empty map leaves both columns unset.
            Map<String, String> rawBlob = GeneralUtil.parseCSVString(blob);

            if (rawBlob.size() > 0) {
                String newScale = SongDBAdapter.getMapValueOrDefault(rawBlob, "newscale", "0");
                String scale = SongDBAdapter.getMapValueOrDefault(rawBlob, "scale", "0");
                values.put("lyrics_scale", newScale);
                values.put("webview_scale", scale);
            }
            values.put("lyrics", lyrics);
            values.put("created_by_username", jsonSong.optString("CreatedByUserName", ""));

            String deletedStr = jsonSong.optString("Deleted", "");
            Boolean deleted = deletedStr.equalsIgnoreCase("true");
            // Both flags are stored as 1 or 0, matching "true" ignoring case.
            values.put("deleted", deletedStr.equalsIgnoreCase("true") ? 1 : 0);
            values.put("depricated", jsonSong.optString("Deprecated", "").equalsIgnoreCase("true") ? 1 : 0);

            values.put("song_key", jsonSong.optString("Key", ""));

            //Process last edit
            String lastEditStr = jsonSong.optString("LastEdit", "");
            Date lastEdit = (lastEditStr.isEmpty()) ? DateConverter.getCurrentUTCDate(): DateConverter.fromJSONString(lastEditStr);
            values.put("last_edit", lastEdit.getTime());

            values.put("transpose", jsonSong.getLong("Transpose"));
            values.put("other", jsonSong.optString("Other", ""));
            values.put("youtube_url", jsonSong.optString("YouTubeUrl", ""));
            values.put("document_location", jsonSong.optString("DocumentLocation", ""));
            values.put("audio_location", jsonSong.optString("SongLocation", ""));

            // Look up the song by cloud id first, then by name and artist for songs not yet linked to the cloud.
            Song productSong = SongDBAdapter.getSongFromCloudID(getContentResolver(), songCloudId);

            // Name matching is tried only when the name is non-empty, and the match is accepted
            // only if the local song has no cloud id; a local "Song" already linked to id 7 does
            // not absorb incoming id 9 with the same name, so a new row is inserted instead.
            if (productSong == null && !songName.isEmpty()) {
                productSong = SongDBAdapter.getSongFromNameAndArtist(getContentResolver(), songName, artistName);

                if (productSong != null && productSong.getCloudID() == -1) {
                    SongDBAdapter.updateSongCloudId(getContentResolver(), productSong.getID(), songCloudId);
                } else {
                    productSong = null;
                }
            }


            if (productSong == null) {
                // Add the song to the database
                Uri newSongUri = getContentResolver().insert(SongProvider.CONTENT_URI, values);

                // After the insert, lyrics are processed by SongDBAdapter.processLyricsForSave and
                // written back with an empty tag string.
                final long newSongId = Long.valueOf(newSongUri.getLastPathSegment());

                // Clean and fix lyrics.

                SongDBAdapter.SongHolder songHolder = SongDBAdapter.processLyricsForSave(lyrics);
                songHolder.songTags = "";
                SongDBAdapter.updateSongFromSongHolder(getContentResolver(), newSongId, songHolder, false);

                // Only non-deleted songs of type 0 are announced as new.
                if (!deleted && songType == 0) {
                    BroadcastMessage(String.format(getString(R.string.song_does_not_exist), songName));
                }

                return true;
            } else {

                Date productSongLastEdit = productSong.getLastEdit();

                // Positive when the cloud edit is later than the local one.
                long timeDiff =  lastEdit.getTime() - productSongLastEdit.getTime();

                // If the edit times differ by at least one second decide which side to update,
                // otherwise do nothing.
                if (TimeUnit.MILLISECONDS.toSeconds(timeDiff) != 0) {
                    if (lastEdit.compareTo(productSongLastEdit) < 0) {
                        // Update the song on the server
                        if (!lyrics.equals("") && productSong.getLyrics().equals("")) {
                            // Set lyrics if for some reason lyrics are not set.
                            productSong.setLyrics(lyrics);
                        }
                        BroadcastMessage(String.format(getString(R.string.updating_cloud_song),  productSong.getName(),
                                mFormatter.format(lastEdit),
                                mFormatter.format(productSongLastEdit) ));
                        updateCloudSong(mUsername, mToken, productSong);

                    } else {
                        // edit the local database
                        getContentResolver().update(SongProvider.CONTENT_URI, values, "_id = ?", new String[]{ productSong.getID().toString() });
                        SongDBAdapter.SongHolder songHolder = SongDBAdapter.processLyricsForSave(lyrics);
                        SongDBAdapter.updateSongFromSongHolder(getContentResolver(), productSong.getID(), songHolder, false);

                        BroadcastMessage(String.format(getString(R.string.updating_local_song),  productSong.getName(),
                                mFormatter.format(lastEdit),
                                mFormatter.format(productSongLastEdit)));
                    }
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are printed and reported as no change, so a bad song also ends up in neither
            // message list unless it qualifies as unchanged.
            return false;
        }
    }

    /**
     * Check if the artist is in the projects database. If it is return the current ID. If it isn't then add
     * it to the database and return the new ID
     */
    private long processArtistFromJSON(JSONObject jsonArtist) {
        // Like processGenreFromJSON, matches only by cloud id and inserts a new row when none is
        // found; -1 means null input or a failure.
        if (jsonArtist == null)return -1;
        try {
            long artistCloudId = jsonArtist.getLong("ArtistId");
            String artistName = jsonArtist.optString("Name", "");

            Artist songArtist = ArtistDBAdapter.getArtistByCloudID(getContentResolver(), artistCloudId);
            if (songArtist == null) {
                // insert a new artist
                return ArtistDBAdapter.insertArtist(getContentResolver(), artistName, artistCloudId);
            } else {
                // get it's ID
                return songArtist.getID();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;// not found
    }

    /*
     * Take JSON and store into Tag Songs
     */
    private long processTagSongsFromJSON(JSONArray jsonTagSongs, long tagId) {
        // Inserts one link row per cloud id that maps to a local song; unknown ids are skipped,
        // and the return value is -1 on every path.
        if (jsonTagSongs == null) return -1;
        try {
            for (int i = 0; i < jsonTagSongs.length(); i++) {
                long  songCloudId = jsonTagSongs.getLong(i);
                Song song = SongDBAdapter.getSongFromCloudID(getContentResolver(), songCloudId);
                if (song == null) continue;
                ContentValues values = new ContentValues();
                values.put("tag_id", tagId);
                values.put("song_id", song.getID());
                // Insert the new row into the tag songs provider
                getContentResolver().insert(TagSongsProvider.CONTENT_URI, values);
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /*
     * Take JSON and store into SetlistItem Songs
     */
    private long processSetlistSongsFromJSON(JSONArray jsonSetlistSongs, long setlistId) {
        // sequencenumber counts every inserted row from 1, while displaysequencenumber advances
        // only after a type-0 song: types [0, 1, 0] get display numbers 1, 2, 2, so a
        // non-zero-type row shares the number of the song after it.
        if (jsonSetlistSongs == null) return -1;
        try {
            int displaySequenceNumber = 1;
            int sequenceNumber = 1;
            for (int i = 0; i < jsonSetlistSongs.length(); i++) {
                long  songCloudId = jsonSetlistSongs.getLong(i);
                Song song = SongDBAdapter.getSongFromCloudID(getContentResolver(), songCloudId);
                // Skip songs that are not in the local database
                if (song == null)
                    continue;
                long songType = song.getSongType();
                ContentValues values = new ContentValues();
                values.put("sequencenumber", sequenceNumber++);
                values.put("setlistid", setlistId);
                values.put("songid", song.getID());
                values.put("displaysequencenumber", displaySequenceNumber);
                // Insert the new row into the setlists_songs db and provider
                getContentResolver().insert(SetlistSongProvider.CONTENT_URI, values);
                if (songType == 0) {
                    displaySequenceNumber++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Post a artist to the cloud in the cloud syncing device
     */
    private boolean postArtist(String username, String token, Artist artist) throws IOException, JSONException {

        // Posts the artist name under the form key "artist" and, on HTTP 201, stores the returned
        // "ArtistId" as the local artist's cloud id.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Artist");

        HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");

        try {
            HashMap<String, String> params = new HashMap<>(7);
            params.put("artist", artist.getName());

            setEndpointValues(urlConn, params);

            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                try {
                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    String response = IOUtils.toString(in, "UTF-8");
                    JSONObject jsonresponse = new JSONObject(response);
                    long cloudArtistId = jsonresponse.getLong("ArtistId");
                    // Update the Cloud ID on the local device
                    ArtistDBAdapter.updateArtistCloudId(getContentResolver(), artist.getID(), cloudArtistId);
                    returnValue = true;
                } catch (Exception e) {
                    returnValue = false;
                }

            }
        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + artist.getName() + " was bad!");
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + artist.getName() + " was bad!");
        }

        return returnValue;
    }

    /**
     * Post a purchase to the cloud so the server knows who is premium member.
     */
    private boolean postPurchase(String orderId, String productId) throws IOException, JSONException {

        // Reports the purchase with a form POST; true only for HTTP 201, and the response body is
        // read but not used.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Purchase");

        HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");

        try {
            HashMap<String, String> params = new HashMap<>(2);
            params.put("OrderId", orderId);
            params.put("ProductId", productId);

            setEndpointValues(urlConn, params);

            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                try {
                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    String response = IOUtils.toString(in, "UTF-8");
                    returnValue = true;
                } catch (Exception e) {
                    returnValue = false;
                }

            }
        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Post of purchase was bad!");
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Post of purchase was bad!");
        }

        return returnValue;
    }


    /**
     * Post a genre to the cloud from the cloud syncing device
     */
    private boolean postGenre(String username, String token, Genre songGenre) throws IOException, JSONException {

        // Same flow as postArtist for genres, with the form key "genre" and "GenreId" in the
        // response; the body is written inline here rather than through setEndpointValues.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/Genre");

        HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");

        try {
            HashMap<String, String> params = new HashMap<>(2);
            params.put("genre", songGenre.getName());

            OutputStream os = urlConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(WebHelper.getPostDataString(params));

            writer.flush();
            writer.close();
            os.close();


            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                try {
                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    String response = IOUtils.toString(in, "UTF-8");

                    JSONObject jsonresponse = new JSONObject(response);
                    long cloudGenreId = jsonresponse.getLong("GenreId");
                    // Update the Cloud ID on the local device
                    GenreDBAdapter.updateGenreCloudId(getContentResolver(), songGenre.getID(), cloudGenreId);
                    returnValue = true;
                } catch (Exception e) {
                    returnValue = false;
                }

            }
        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + songGenre.getName() + " was bad!");
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + songGenre.getName() + " was bad!");
        }

        return returnValue;
    }

    /**
     * Update a song in the cloud syncing device to the set list helper cloud
     */
    private boolean updateCloudSong(String username, String token, Song song) throws IOException {

        // Sends every song field with a PUT keyed by the cloud SongId; true only for HTTP 201.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/song");

        HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "PUT");

        try {
            HashMap<String, String> params = new HashMap<>(12);

            // Artist and genre are sent by name, falling back to an empty string when the local id
            // has no matching row.
            Artist songArtist = ArtistDBAdapter.getArtistByID(getContentResolver(), song.getArtistID());
            String artistName =  songArtist != null ? songArtist.getName() : "";

            Genre songGenre = GenreDBAdapter.getGenreByID(getContentResolver(), song.getGenreID());
            String genreName = songGenre != null ? songGenre.getName() : "";

            params.put("SongId", Long.valueOf(song.getCloudID()).toString());
            params.put("SongType", Long.valueOf(song.getSongType()).toString());
            params.put("Name", song.getName());
            params.put("GenreName", genreName);
            params.put("ArtistName", artistName);
            params.put("SongLength", song.getSongLength().toString());
            String deprecatedParam = song.getDeprecated() == 1 ? "True" : "False";
            params.put("Deprecated", deprecatedParam);
            String songDeletedParam = song.getDeleted() == 1 ? "True" : "False";
            params.put("Deleted", songDeletedParam);
            params.put("Key", song.getSongKey());
            params.put("Notes", song.getNotes());
            // Determine if we store the viewscale in the blob for the pdf viewer
            long legacyViewScale = song.getWebviewScale();
            if (legacyViewScale > 0) {
                SongDBAdapter.updateLegacyViewScale(getContentResolver(), song.getID(), legacyViewScale);
                String blobString = SongDBAdapter.getBlobString(getContentResolver(), song.getID());
                params.put("Blob", blobString);
            } else {
                params.put("Blob", song.getBlob());
            }

            // Lyrics come from ImportExportService.rewriteLyrics rather than straight from the
            // song object.
            String currentLyrics = ImportExportService.rewriteLyrics(getContentResolver(), song);

            params.put("Lyrics", currentLyrics);
            params.put("Tempo", song.getTempo().toString());
            params.put("NoteValue",song.getTimeSignature().noteValue.toString());
            params.put("BeatValue", song.getTimeSignature().beats.toString());
            params.put("Transpose",  Long.valueOf(song.getTranspose()).toString());
            params.put("Other", song.getOther());
            params.put("YouTubeUrl", song.getYouTubeUrl());
            params.put("DocumentLocation", song.getDocumentLocation());
            params.put("SongLocation", song.getAudioLocation());

            //Process last edit
            params.put("LastEdit", TimeUtil.getJSonDateTime(song.getLastEdit()));

            setEndpointValues(urlConn, params);

            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                returnValue = true;
            }

        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + song.getName() + " was bad! Time out error" );
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + song.getName() + " was bad! Time out error" );
        }

        return returnValue;
    }
    /**
     * Update a setlist in the cloud syncing device to the set list helper cloud
     */
    private boolean updateCloudSetlist(String username, String token, SetlistItem setlist) throws IOException {

        // Updates an existing cloud setlist with a PUT keyed by its cloud id, including the
        // deleted flag; true only for HTTP 201.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/setlist");

       HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "PUT");

        try {
            HashMap<String, String> params = new HashMap<>(3);
            params.put("SetlistId", Long.valueOf(setlist.getCloudID()).toString());
            params.put("Name", setlist.getName());
            params.put("GigLocation", setlist.getGigLocation());
            params.put("GigDate", TimeUtil.getJSonDateTime(setlist.getGigDate()));
            // MakePublic is sent as String.valueOf of the stored value, unlike the other flags,
            // which are converted to "True" or "False".
            params.put("MakePublic", String.valueOf(setlist.getMakePublic()));
            String deprecatedParam = setlist.getDeprecated() == 1 ? "True" : "False";
            params.put("Deprecated", deprecatedParam);
            String deletedParam = setlist.getDeleted() == 1 ? "True" : "False";
            params.put("Deleted", deletedParam);

            //Process last edit
            params.put("LastEdit", TimeUtil.getJSonDateTime(setlist.getLastEdit()));

            setEndpointValues(urlConn, params);
            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                returnValue = true;
            }

        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Update of setlist " + setlist.getName() + " was bad!" );
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Update of setlist " + setlist.getName() + " was bad!" );
        }

        return returnValue;
    }

    /**
     * Post a setlist to the server from the cloud syncing device
     */
    private boolean postSetlist(String username, String token, SetlistItem setlist) throws IOException, JSONException {

        // Creates the setlist in the cloud; the deleted flag is not sent, and on HTTP 201 the
        // returned "SetListId" becomes the local cloud id.
        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/setlist");

        HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");

        try {
            HashMap<String, String> params = new HashMap<>(4);
            params.put("Name", setlist.getName());
            params.put("GigLocation", setlist.getGigLocation());
            params.put("GigDate", TimeUtil.getJSonDateTime(setlist.getGigDate()));
            params.put("MakePublic", String.valueOf(setlist.getMakePublic()));
            //Process last edit
            params.put("LastEdit", TimeUtil.getJSonDateTime(setlist.getLastEdit()));

            String deprecatedParam = setlist.getDeprecated() == 1 ? "True" : "False";
            params.put("Deprecated", deprecatedParam);

            setEndpointValues(urlConn, params);
            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                InputStream in = new BufferedInputStream(urlConn.getInputStream());
                String response = IOUtils.toString(in, "UTF-8");

                // Response parsing is not inside its own try here, so a JSONException propagates
                // and ends the setlist phase.
                JSONObject jsonresponse = new JSONObject(response);
                long cloudSetlistId = jsonresponse.getLong("SetListId");
                // Update the Cloud ID on the local device
                SetlistDBAdapter.updateSetlistCloudId(getContentResolver(), setlist.getID(), cloudSetlistId);

                returnValue = true;
            }

        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Post of setlist " + setlist.getName() + " was bad!");
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Post of setlist " + setlist.getName() + " was bad!");
        }

        return returnValue;
    }

    /**
     * Post a song to the server from the cloud syncing device
     */
    private boolean postSong(String username, String token, Song song) throws IOException {

        // A song with an empty name is never sent and counts as not posted.
        if (song.getName().isEmpty()) return false;

        boolean returnValue = false;

        String url = WebHelper.decryptBaseUrl(this, mUseHttps) + WebHelper.decryptUrl(this, "api/v2.0/song");

       HttpURLConnection urlConn = getHttpURLConnectionWithAuthHeader(url, "POST");

        try {
            HashMap<String, String> params = new HashMap<>(4);

            Artist songArtist = ArtistDBAdapter.getArtistByID(getContentResolver(), song.getArtistID());
            String artistName =  songArtist != null ? songArtist.getName() : "";

            Genre songGenre = GenreDBAdapter.getGenreByID(getContentResolver(), song.getGenreID());
            String genreName = songGenre != null ? songGenre.getName() : "";

            // SongId carries the local cloud id, which is -1 for songs that were never uploaded.
            params.put("SongId", Long.valueOf(song.getCloudID()).toString());
            params.put("SongType", Long.valueOf(song.getSongType()).toString());
            params.put("Name", song.getName());
            params.put("GenreName", genreName);
            params.put("ArtistName", artistName);
            params.put("SongLength", song.getSongLength().toString());
            String deprecatedParam = song.getDeprecated() == 1 ? "True" : "False";
            params.put("Deprecated", deprecatedParam);
            String songDeletedParam = song.getDeleted() == 1 ? "True" : "False";
            params.put("Deleted", songDeletedParam);
            params.put("Key", song.getSongKey());
            params.put("Notes", song.getNotes());
            String blobParam = song.getBlob();
            params.put("Blob", blobParam);
            String lyricsParam = song.getLyrics();
            params.put("Lyrics", lyricsParam);
            Long tempo = song.getTempo();
            params.put("Tempo", tempo.toString());
            params.put("NoteValue", song.getTimeSignature().noteValue.toString());
            params.put("BeatValue", song.getTimeSignature().beats.toString());
            params.put("Transpose",  Long.valueOf(song.getTranspose()).toString());
            params.put("Other", song.getOther());
            params.put("YouTubeUrl", song.getYouTubeUrl());
            params.put("DocumentLocation", song.getDocumentLocation());
            params.put("SongLocation", song.getAudioLocation());

            //Process last edit
            params.put("LastEdit", TimeUtil.getJSonDateTime(song.getLastEdit()));

            setEndpointValues(urlConn, params);

            // Parameters were posted so check response code
            int responseCode = urlConn.getResponseCode();
            // Any 2xx status counts as success here, and the cloud id is read from the nested
            // "song" object of the response.
            if (responseCode >= 200 && responseCode < 300) {
                try {

                    InputStream in = new BufferedInputStream(urlConn.getInputStream());
                    String response = IOUtils.toString(in, "UTF-8");

                    JSONObject jsonresponse = new JSONObject(response);
                    long cloudSongId = jsonresponse.getJSONObject("song").getLong("SongId");
                    // Update the Cloud ID on the local device
                    SongDBAdapter.updateSongCloudId(getContentResolver(), song.getID(), cloudSongId);

                    // Only type-0 songs are announced, matching the other song messages.
                    if (song.getSongType() == 0) {
                        BroadcastMessage("Added song " + song.getName() + " to the cloud\n");
                    }

                    returnValue = true;
                } catch (Exception e) {
                    returnValue = false;
                }

            }

        } catch (ClientProtocolException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + song.getName() + " was bad! Timeout error");
        } catch (IOException e) {
            Log.e(WebHelper.class.getName(), "Post of song " + song.getName() + " was bad! Timeout error");
        }

        return returnValue;
    }

    /*
     * Get UrlConnection with Authorization Header from JsonWebToken
     */
    private HttpURLConnection getHttpURLConnectionWithAuthHeader(String url, String method) throws IOException {
        // Opens but does not connect; the connection is made when the body is written or the
        // response code is requested, so the method and headers set here take effect then.
        HttpURLConnection urlConn;
        URL jsonUrl = new URL(url);

        urlConn = (HttpURLConnection) jsonUrl.openConnection();
        urlConn.setRequestMethod(method);
        urlConn.setDoInput(true);
        // Output is enabled for every request, since every caller writes a body before reading the
        // response.
        urlConn.setDoOutput(true);

        urlConn.setReadTimeout(mConnectionTimeout);
        urlConn.setConnectTimeout(mConnectionTimeout);
        // Always uses the mToken field, which onHandleIntent sets before any request is built.
        urlConn.setRequestProperty("Authorization", "Bearer " + mToken);


        urlConn.setUseCaches(false);

        return urlConn;
    }

    /*
     * Post URL form parameters
     */

    private void setEndpointValues(HttpURLConnection urlConn, HashMap<String, String> params) throws IOException {
        // Writes the parameters as a form-encoded body built by WebHelper.getPostDataString; it
        // must run before getResponseCode, which sends the request.
        OutputStream os = urlConn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(WebHelper.getPostDataString(params));

        writer.flush();
        // Closing the writer flushes the remaining buffered text and closes the underlying stream
        // as well.
        writer.close();
        os.close();
    }

    /*
     * Post Json object to web service
     */
    private void setEndpointJson(HttpURLConnection urlConn, JSONObject json) throws IOException {

        // Same as setEndpointValues but writes the JSON text; callers set the JSON content type
        // first.
        OutputStream os = urlConn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(json.toString());

        writer.flush();
        writer.close();
        os.close();
    }



    /*
     * Notification about songs not in the cloud
     */
    private void postSongsNotInCloudMessage(Cursor mCursor) {
        // Counts and lists the non-excluded songs, leaving the cursor after the last row, so
        // callers must move it back to the first row before reusing it.
        mCursor.moveToFirst();

        StringBuilder songsUpdated = new StringBuilder();
        int numSongs = 0;
        while (mCursor.isAfterLast() == false) {
            Song song = SongDBAdapter.getSongItemFromCursor(mCursor);
            if (!SongDBAdapter.isExcludedFromSync(mCursor)) {
                songsUpdated.append(String.format("%s\n", song.getName()));
                numSongs++;
            }
            mCursor.moveToNext();
        }
        // Exactly one song uses the singular message; zero and two or more both use the plural
        // message with the count, e.g. "%d" filled with 0.
        if (numSongs == 1) {
            BroadcastMessage(String.format(getString(R.string.one_song_updated), songsUpdated));
        } else {
            // Locale.ENGLISH keeps the count in ASCII digits whatever the device locale is.
            BroadcastMessage(String.format(Locale.ENGLISH, getString(R.string.many_songs_updated),  numSongs, songsUpdated));
        }
    }

    /*
     * Notification about setlists not in the cloud
     */
    private void postSetlistsNotInCloudMessage(Cursor mCursor) {
        // Same as postSongsNotInCloudMessage for setlists, and it also leaves the cursor after the
        // last row.
        mCursor.moveToFirst();

        StringBuilder setlistsUpdated = new StringBuilder();
        int numSetlists = 0;
        while (mCursor.isAfterLast() == false) {
            SetlistItem setlist = SetlistDBAdapter.getSetlistItemFromCursor(mCursor);
            if (!SetlistDBAdapter.isExcludedFromSync(mCursor)) {
                setlistsUpdated.append(String.format("%s\n", setlist.getName()));
                numSetlists++;
            }
            mCursor.moveToNext();
        }
        if (numSetlists == 1) {
            BroadcastMessage(String.format(getString(R.string.one_setlist_updated), setlistsUpdated));
        } else {
            BroadcastMessage(String.format(Locale.ENGLISH, getString(R.string.many_setlists_updated),  numSetlists, setlistsUpdated));
        }
    }

    /*
     * Notification about tags not in the cloud
     */
    private void postTagsNotInCloudMessage(Cursor mCursor) {
        // Same as postSongsNotInCloudMessage for tags, using the tag adapter's exclusion check.
        mCursor.moveToFirst();

        StringBuilder tagsUpdated = new StringBuilder();
        int numTags = 0;
        while (mCursor.isAfterLast() == false) {
            Tag tag = TagDBAdapter.getTagItemFromCursor(mCursor);
            if (!TagDBAdapter.isExcludedFromSync(mCursor)) {
                tagsUpdated.append(String.format("%s\n", tag.getName()));
                numTags++;
            }
            mCursor.moveToNext();
        }
        if (numTags == 1) {
            BroadcastMessage(String.format(getString(R.string.one_tag_updated), tagsUpdated));
        } else {
            BroadcastMessage(String.format(Locale.ENGLISH, getString(R.string.many_tags_updated),  numTags, tagsUpdated));
        }
    }

    /**
     * Send a message back to main using broadcast manager
     */
    private void BroadcastMessage(String Message) {

        // setPackage limits delivery to receivers inside this app, which listen for the action
        // string and read the "SYNC_MESSAGE" extra.
        Intent intent = new Intent();
        intent.setAction("com.app.slh");
        intent.setPackage(getPackageName());
        intent.putExtra("SYNC_MESSAGE", Message);
        sendBroadcast(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents and offers no binding.
        return null;
    }
}
