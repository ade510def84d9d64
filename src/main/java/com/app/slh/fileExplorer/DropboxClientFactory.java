/*
 * Creates and holds the shared Dropbox client and manages the sign-in tokens for it.
 * startAuthOrUpdateAccessToken is the entry point: with no saved access token it starts the OAuth
 * PKCE sign-in, and otherwise updateAccessToken either reports the saved token as still valid or
 * refreshes it on a new thread and saves the result through MyApplication. init must run with a
 * current access token before getClient is called, because getClient throws until then. The
 * optional host override from requestConfig applies to the client and to token refresh, but not to
 * starting sign-in.
 */
package com.app.slh.fileExplorer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.app.slh.MyApplication;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DropboxClientFactory {

    /**
     * Replaced on each init; callers that already hold a client returned earlier keep the token
     * that client was built with.
     */
    private static DbxClientV2 sDbxClient;

    public static void init(Context context, String accessToken) {
        // Create Dropbox client (anew each time, so that a refreshed token is used)
        DbxRequestConfig requestConfig = requestConfig(context);
        DbxCredential cred = new DbxCredential(accessToken);
        sDbxClient = new DbxClientV2(requestConfig, cred);
    }

    // Dropbox's own hosts, unless the setting "dropbox_host" names another (host:port): it then takes their place in
    // each request, and its certificate is checked against the platform's trusted ones, not the SDK's Dropbox roots.
    private static DbxRequestConfig requestConfig(Context context) {
        // The empty default means no override, and the SDK's standard requestor is used.
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString("dropbox_host", "");
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("setlisthelper-3");
        if (!host.isEmpty()) {
            config.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
                    return super.prepRequest(url.replaceFirst("//[^/]*", "//" + host), headers, streaming);
                }

                @Override
                protected void configureConnection(HttpsURLConnection connection) {
                    connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                }
            });
        }
        return config.build();
    }

    public static void startDropboxAuth(Context context) {
        // Asks for read and write access to file content, file metadata and sharing, plus read
        // access to account info; saveAccessTokenAfterAuth picks up the granted credential later.
        List<String> scopes = Arrays.asList(
            "account_info.read",
            "files.content.read",
            "files.metadata.read",
            "sharing.read",
            "files.metadata.write",
            "files.content.write",
            "sharing.write");

        // Uses a plain request config, so the dropbox_host setting does not apply to starting
        // sign-in.
        Auth.startOAuth2PKCE(context, "YOUR_DROPBOX_APP_KEY", new DbxRequestConfig("setlisthelper-3"), scopes);
    }

    public static void saveAccessTokenAfterAuth(Context context, IDropboxRefresh refresh) {
        // Does nothing when the SDK holds no credential from a finished sign-in; refresh is then
        // not called either.
        if ( Auth.getDbxCredential() != null) {
            // Stores the refresh token together with its expiry time in epoch milliseconds.
            MyApplication.setRefreshToken(context, Auth.getDbxCredential().getRefreshToken(), Auth.getDbxCredential().getExpiresAt());
            if (refresh != null) refresh.completeDropboxRefresh();
        }

    }

    public static void startAuthOrUpdateAccessToken(Context context, IDropboxRefresh refresh) {
        if (MyApplication.getAccessToken(context) == null) {
            startDropboxAuth(context);
        } else {
            updateAccessToken(context, refresh);
        }
    }


    /**
     * Reports completion at once while the saved token is still valid; otherwise it trades the
     * refresh token for a new access token on a worker thread, and if that fails it clears the
     * token and restarts sign-in.
     */
    public static void updateAccessToken(Context context, IDropboxRefresh refreshFunc) {
        String accessToken = MyApplication.getAccessToken(context);
        String refreshToken = MyApplication.getRefreshToken(context);
        long tokenExpireAt = MyApplication.getTokenExpireAt(context);
        // tokenExpireAt is in epoch milliseconds; a stored 0 makes exp the start of the epoch, so
        // now is later and the refresh path runs.
        Date exp = new Date(tokenExpireAt);
        Date now = Calendar.getInstance().getTime();
        // compareTo is below zero only while now is strictly before exp, so at the exact expiry
        // millisecond the token is refreshed.
        if (now.compareTo(exp) < 0) {
            // saved access token not expired
            if (refreshFunc != null) refreshFunc.completeDropboxRefresh();
        } else {
            DbxRequestConfig requestConfig = requestConfig(context);
            // The credential carries the saved refresh token and the app key, which cred.refresh
            // sends to obtain a new access token.
            DbxCredential cred = new DbxCredential(accessToken, tokenExpireAt, refreshToken, "YOUR_DROPBOX_APP_KEY");
            // start thread to refresh tokens
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A network call, so it runs on this new thread; completeDropboxRefresh is
                        // therefore called on this thread too, not on the caller's.
                        DbxRefreshResult result = cred.refresh(requestConfig);
                        // A null result leaves the stored tokens unchanged, and the callback is
                        // not called.
                        if (result != null) {
                            // The existing refresh token is saved again with the new access
                            // token's expiry time.
                            MyApplication.setRefreshToken(context, refreshToken, result.getExpiresAt());
                            MyApplication.setAccessToken(context, result.getAccessToken());
                            if (refreshFunc != null) refreshFunc.completeDropboxRefresh();
                        }
                    } catch (DbxException de) {
                        Log.i("Dropbox Auth", "refresh token did not work");
                        // sign in anew (as an unlink does); the screen that resumes after it completes the caller's job
                        MyApplication.clearAccessToken(context);
                        startDropboxAuth(context);
                    }
                }
            }).start();
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");

        }
        return sDbxClient;
    }
}
