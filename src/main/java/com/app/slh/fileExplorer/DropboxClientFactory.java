package com.app.slh.fileExplorer;

import android.content.Context;
import android.util.Log;

import com.app.slh.MyApplication;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            // Create Dropbox client
            DbxRequestConfig requestConfig = new DbxRequestConfig("setlisthelper-3");
            DbxCredential cred = new DbxCredential(accessToken);
            sDbxClient = new DbxClientV2(requestConfig, cred);
        }
    }

    public static void startDropboxAuth(Context context) {
        List<String> scopes = Arrays.asList(
            "account_info.read",
            "files.content.read",
            "files.metadata.read",
            "sharing.read",
            "files.metadata.write",
            "files.content.write",
            "sharing.write");

        Auth.startOAuth2PKCE(context, "YOUR_DROPBOX_APP_KEY", new DbxRequestConfig("setlisthelper-3"), scopes);
    }

    public static void saveAccessTokenAfterAuth(Context context, IDropboxRefresh refresh) {
        if ( Auth.getDbxCredential() != null) {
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


    public static void updateAccessToken(Context context, IDropboxRefresh refreshFunc) {
        String accessToken = MyApplication.getAccessToken(context);
        String refreshToken = MyApplication.getRefreshToken(context);
        long tokenExpireAt = MyApplication.getTokenExpireAt(context);
        Date exp = new Date(tokenExpireAt);
        Date now = Calendar.getInstance().getTime();
        if (now.compareTo(exp) < 0) {
            // saved access token not expired
            if (refreshFunc != null) refreshFunc.completeDropboxRefresh();
        } else {
            DbxRequestConfig requestConfig = new DbxRequestConfig("setlisthelper-3");
            DbxCredential cred = new DbxCredential(accessToken, tokenExpireAt, refreshToken, "YOUR_DROPBOX_APP_KEY");
            // start thread to refresh tokens
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DbxRefreshResult result = cred.refresh(requestConfig);
                        if (result != null) {
                            MyApplication.setRefreshToken(context, refreshToken, result.getExpiresAt());
                            MyApplication.setAccessToken(context, result.getAccessToken());
                            if (refreshFunc != null) refreshFunc.completeDropboxRefresh();
                        }
                    } catch (DbxException de) {
                        Log.i("Dropbox Auth", "refresh token did not work");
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
