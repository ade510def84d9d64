/*
 * Shows the sync screen: with no unexpired token it offers login and register buttons, and with
 * one it offers a button that starts SyncService and streams its progress text into a scrolling
 * log. Login and register activities are launched through launchActivity. Their result carries a
 * username, token and lifetime, which completeLogin saves to default shared preferences before
 * starting a sync. Progress arrives as broadcasts with action com.app.slh, received only between
 * onStart and onStop. getPreferences fills mIsLoggedIn, mCurrentUserName and mShowSyncHelp, and
 * setControlVisibility, startSync and completeLogin read them.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.UserLoginActivity;
import com.app.slh.UserRegisterActivity;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.services.SyncService;
import com.app.slh.utility.ObscuredSharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class SyncFragment extends Fragment implements INavDrawerFragment {
    TextView mSyncInfo, mStartSyncMessage;
    ScrollView mSyncScrollView;
    View mStartSyncSection;
    Button mSyncButton, mLoginButton, mRegisterButton;
    String mCurrentUserName, mShowSyncHelp;
    MyApplication myApplication;
    MainActivity mMainActivity;
    /**
     * Boxed flag written by getPreferences, saveLogin and logout; setControlVisibility and
     * startSync unbox it, so one of those writers must have run first.
     */
    Boolean mIsLoggedIn;

    /**
     * Handed to SyncService.syncSetlist so the service can post its outcome back; a new one is
     * built each time the view is created.
     */
    private SyncHandler mSyncHandler;

    public SyncFragment() {
    }

    public static SyncFragment newInstance() {
        SyncFragment fragment = new SyncFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sync_fragment, container, false);
        mMainActivity = ((MainActivity) getActivity());
        mSyncHandler = new SyncHandler(mMainActivity);

        mSyncInfo = v.findViewById(R.id.text_sync_info);
        mSyncScrollView = v.findViewById(R.id.sync_scroll_view);
        mStartSyncSection = v.findViewById(R.id.start_sync_section);
        mStartSyncMessage = v.findViewById(R.id.start_sync_message);
        mSyncButton = v.findViewById(R.id.start_sync_button);
        mLoginButton = v.findViewById(R.id.login_button);
        mRegisterButton = v.findViewById(R.id.register_button);
        myApplication = (MyApplication) mMainActivity.getApplication();

        // getPreferences must run before setControlVisibility, which reads the three fields it
        // fills.
        getPreferences();
        setControlVisibility();

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(mMainActivity.getApplicationContext(), UserLoginActivity.class);
                // Launched through the launcher so the result returns to onActivityResult below,
                // which handles login and register outcomes alike.
                launchActivity.launch(intent);
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent;
                intent = new Intent(mMainActivity.getApplicationContext(), UserRegisterActivity.class);
                launchActivity.launch(intent);

            }

        });

        mSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the start section for the progress log before the sync begins, so text
                // appended by the broadcast receiver is visible.
                mSyncScrollView.setVisibility(View.VISIBLE);
                mStartSyncSection.setVisibility(View.GONE);
                mStartSyncMessage.setVisibility(View.GONE);
                startSync();

            }
        });

        // Inflate the layout for this fragment
        return v;
    }

    /**
     * Logged in shows only the sync button, plus a logged-in-as message when a username is stored;
     * logged out shows login, and shows register and the sync description only when mShowSyncHelp
     * is "no", its default.
     */
    public void setControlVisibility()
    {
        if(mIsLoggedIn){
            mSyncButton.setVisibility(View.VISIBLE);
            mLoginButton.setVisibility(View.GONE);
            mRegisterButton.setVisibility(View.GONE);

            mStartSyncMessage.setVisibility(View.VISIBLE);
            if (mCurrentUserName.length() != 0) {
                mStartSyncMessage.setText(String.format(getString(R.string.logged_in_as), mCurrentUserName));
            }
        }else{

            mSyncButton.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            mStartSyncSection.setVisibility(View.VISIBLE);

            if(mShowSyncHelp.equals("no"))
            {
                mStartSyncMessage.setText((getString(R.string.sync_description)));
                mStartSyncMessage.setVisibility(View.VISIBLE);
                mRegisterButton.setVisibility(View.VISIBLE);
            }else{
                mRegisterButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is constructed
     * and before it is created, as registerForActivityResult requires; registering later, such as
     * from a click handler, would throw.
     */
    final ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // There are no request codes
                            Intent data = result.getData();

                            // result codes returned by the login and register screens
                            int resultCode = result.getResultCode();
                            // Any other result code, including a cancelled launch, leaves the
                            // screen unchanged; the two accepted codes require an intent whose
                            // extras hold username and access_token.
                            if(resultCode == UserLoginActivity.USER_LOGIN || resultCode == UserRegisterActivity.USER_REGISTER)
                            {
                                Bundle extras = data.getExtras();
                                final String username = extras.getString("username");
                                final String accessToken = extras.getString("access_token");
                                final String expiresIn = extras.getString("expires_in", "0");

                                // Expiry is now plus expires_in seconds: "3600" gives a Date one
                                // hour ahead, and a missing value falls back to "0", giving now;
                                // Integer.parseInt needs a decimal string.
                                Calendar c = Calendar.getInstance();
                                c.add(Calendar.SECOND, Integer.parseInt(expiresIn));
                                mSyncInfo.setText(getString(R.string.successful_login));
                                mSyncButton.setVisibility(View.GONE);
                                mLoginButton.setVisibility(View.GONE);
                                mRegisterButton.setVisibility(View.GONE);
                                mStartSyncMessage.setVisibility(View.GONE);

                                // All controls are hidden first because completeLogin may show a
                                // confirmation dialog before any sync output appears.
                                completeLogin(username,accessToken,c.getTime());

                            }
                        }
                    }
            );

    /**
     * Runs only when logged in and no SyncService is already running, so repeated taps don't start
     * overlapping syncs.
     */
    private void startSync() {

        if (mIsLoggedIn && !SyncService.isMyServiceRunning(mMainActivity)) {
            SyncService.syncSetlist(mMainActivity, false, mSyncHandler);
        }
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme) {

        // The logout action appears only while the stored token is unexpired, matching the login
        // state getPreferences derives.
        if (!SyncService.isTokenExpired(mMainActivity.getApplicationContext())) {
            MenuItem itemLogout = menu.add(Menu.NONE, R.id.menu_logout_sync, Menu.NONE, R.string.logout);
            itemLogout.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ones this fragment did not add.
        if (item.getItemId() == R.id.menu_logout_sync) {
            logout();

        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on start and unregistered on stop, so progress broadcasts sent while the
        // fragment is stopped are not appended to the log.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.app.slh");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(requireActivity().getBaseContext(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        requireActivity().unregisterReceiver(broadcastReceiver);
    }

    /**
     * Clears the token and zeroes the expriationDate key but keeps the stored username, so a later
     * login by another user still triggers the different-user check in completeLogin.
     */
    public void logout() {
        try {
            Context appContext = mMainActivity.getApplicationContext();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

            preferences.edit().putString("access_token", "").apply();
            preferences.edit().putLong("expriationDate", 0).apply();

            mIsLoggedIn=false;
            mSyncInfo.setText("");
            mStartSyncMessage.setText("");

            setControlVisibility();

        } catch (Exception e) {
            Toast.makeText(mMainActivity, "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@company.example if you continue to have problems.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends each SYNC_MESSAGE extra and then posts the scroll, so it runs after the new text is
     * laid out; scrolling at once would stop short of the appended lines. The import's
     * IMPORT_MESSAGE broadcasts on the same action carry none and are skipped.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("SYNC_MESSAGE");
            if (message == null) return;
            mSyncInfo.append(message);
            mSyncScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mSyncScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

        }

    };

    /**
     * Login state comes from SyncService.isTokenExpired, not from the stored token text; a missing
     * username reads as empty and a missing synchelp as "no".
     */
    private void getPreferences() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mMainActivity);
            mCurrentUserName = preferences.getString("username", "");
            mIsLoggedIn = !SyncService.isTokenExpired(mMainActivity.getApplicationContext());
            mShowSyncHelp = preferences.getString("synchelp", "no");

        } catch (Exception ignored) {
            mSyncInfo.setText(R.string.could_not_login_sync);
        }
    }

    /**
     * When a different user was stored, the user must confirm: yes deletes all local items through
     * SetlistHelperDatabase.deleteAllItems, then saves and syncs, and no logs out. A first login
     * or the same user saves and syncs directly. For example, stored "user1" with login "user2"
     * shows the dialog, while stored "" with login "user2" does not.
     */
    public void completeLogin(final String username, final String accessToken, final Date expiresIn) {

        try {

            final ObscuredSharedPreferences preferences = new ObscuredSharedPreferences(
                    mMainActivity.getApplicationContext(),
                    mMainActivity.getSharedPreferences("slhprefs", Context.MODE_PRIVATE));
            final Activity context = this.mMainActivity;

            // check if login a different user
            if (mCurrentUserName.length() != 0 && !mCurrentUserName.equals(username)) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);

                builderSingle.setMessage(context.getString(R.string.newuseralert, username))
                        .setTitle(context.getString(R.string.login))
                        .setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                SetlistHelperDatabase.deleteAllItems(context.getContentResolver());
                                // saveLogin sets mIsLoggedIn, which startSync checks, so it has to
                                // come first.
                                saveLogin(username, accessToken, expiresIn, context);
                                startSync();
                            }
                        })
                        .setNegativeButton(context.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                logout();
                            }
                        });

                AlertDialog alertDialog = builderSingle.create();
                alertDialog.show();

            } else {
                saveLogin(username, accessToken, expiresIn, context);
                mIsLoggedIn=true;
                startSync();
            }
        } catch (Exception e) {
            Log.e("syncSetlist", String.format("Could not get prefernces. Error:%s", e.getMessage()));
        }

    }

    /**
     * Writes the token, the expiry in epoch milliseconds and the username in one editor. It also
     * updates the matching fields, so fragment state agrees with preferences without rereading
     * them.
     */
    public void saveLogin(String username, String accessToken, Date expiresIn, Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("access_token", accessToken);
        editor.putLong("expriationDate", expiresIn.getTime());
        editor.putString("username", username);

        mCurrentUserName = username;
        mIsLoggedIn = true;
        editor.apply();

    }

    /**
     * Static and holding the activity only through a WeakReference, so queued sync messages do not
     * keep a destroyed MainActivity alive.
     */
    static private class SyncHandler extends Handler {

        private final WeakReference<Activity> mActivity;

        SyncHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, messages are ignored.
            Activity activity = mActivity.get();
            if (activity != null) {
                if (msg.arg1 != Activity.RESULT_OK || msg.obj == null) {
                    Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
