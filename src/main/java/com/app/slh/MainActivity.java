/*
 * Runs the app's main screen: a navigation drawer whose entries either swap a content fragment
 * into one container or launch the preferences, help and purchase screens. Startup applies the
 * theme, seeds sample data once, builds the drawer, shows release notes after an upgrade and opens
 * the song catalog. When nothing is recorded as purchased and the device is online, it also starts
 * a billing check. Playback goes through MediaPlayerService: one ServiceConnection keeps
 * serviceBound and player in step, and broadcasts signal the running service. A static instance
 * field lets other classes reach the live activity, and billing callbacks record purchases and
 * reload the catalog.
 */
package com.app.slh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;
import com.app.slh.Adapter.Items.NavDrawerItem;
import com.app.slh.Adapter.Items.NavDrawerSection;
import com.app.slh.Adapter.NavDrawerListAdapter;
import com.app.slh.Fragments.Accounts;
import com.app.slh.Fragments.INavDrawerFragment;
import com.app.slh.Fragments.LyricSearchFragment;
import com.app.slh.Fragments.SetlistFragment;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.Fragments.SyncFragment;
import com.app.slh.Fragments.TagListFragment;
import com.app.slh.billing.BillingManager;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.GenreDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.services.MediaPlayerService;
import com.app.slh.utility.FileUtilities;
import com.app.slh.web.OnlineStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements BillingManager.BillingListener, so the BillingManager created in onCreate reports
 * initialization, purchases, restored history and errors back through the four callbacks near the
 * end of this class.
 */
public class MainActivity extends AppCompatActivity implements BillingManager.BillingListener {

    /**
     * Request code passed with the storage permission request in onCreate; the system hands it
     * back with the user's answer so that answer can be matched to this request.
     */
    public static final int MY_PERMISSION_READ_WRITE_ACCESS = 2;
    // \n is for Linux/Mac; \r\n is for Windows.
    public static final String LOG_LINE_SEPARATOR = System.getProperty ("line.separator");
    /**
     * Filled with the package versionName in setupNavigationDrawer and left empty if the package
     * lookup fails. showUpgradeMessageIfNeeded compares the stored version against it and saves
     * it, so onCreate must call the drawer setup first, as it does.
     */
    private String mVersion = "";
    /**
     * Fragment currently placed in frame_container. onCreateOptionsMenu asks it to build the
     * action bar menu, and the Sync logout item casts it. Drawer entries that launch another
     * activity leave it unchanged.
     */
    private Fragment mSelectedFragment = null;
    /**
     * Drawer titles from R.array.nav_drawer_items. Their indices do not follow drawer order,
     * because index 7 is shown third, so setupNavigationDrawer and displayView must use the same
     * index for each position.
     */
    private String[] navMenuTitles;
    /**
     * Title last given to setTitle. It starts as the activity title read in onCreate.
     */
    private CharSequence mTitle;
    /**
     * Application object cast from getApplication(); it supplies the theme, the current theme
     * value and purchase state refreshes.
     */
    private MyApplication mApp;
    /**
     * Created in onCreate only when no product is recorded as purchased and the device is online,
     * so it stays null otherwise; onBillingInitialized checks for null before using it.
     */
    private BillingManager billingManager;
    /**
     * Root drawer layout. The code opens it at startup and closes it whenever a screen is chosen.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * List inside the drawer. Its item positions, with the section header at 0, are the numbers
     * displayView switches on.
     */
    private ListView mDrawerList;
    /**
     * Links the action bar home button to the drawer. It only stays correct if it receives
     * onPostCreate, onConfigurationChanged and onOptionsItemSelected, which the overrides below
     * forward.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    //flag for checking if service is bound
    private boolean serviceBound = false;
    /**
     * Service instance taken from the local binder in onServiceConnected. onDestroy uses it to
     * call stopSelf, and it is not cleared when the connection drops.
     */
    private MediaPlayerService player;
    /**
     * Set on every onCreate, so it always refers to the most recently created MainActivity, even
     * after that activity is destroyed.
     */
    private static MainActivity instance;

    /**
     * The system calls these on the main thread some time after bindService returns. serviceBound
     * becomes true only here, not when playAudio requests the binding.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service's onBind to return MediaPlayerService.LocalBinder; a
            // binder of any other type throws ClassCastException here.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The platform calls this when an established connection is lost, for example when the
            // service's process dies, and not after this activity calls unbindService. Clearing
            // the flag makes the next playAudio start and bind again, while player keeps its old
            // reference.
            serviceBound = false;
        }
    };

    /**
     * Sends the StopPlayer broadcast without checking serviceBound, so it reaches whichever
     * receiver listens for that action even when this activity holds no binding; with no listener
     * nothing happens. The catch only logs, so callers never learn that sending failed.
     */
    public void stopAudio(){
        try {
            Intent broadcastIntent = new Intent();
            // This action string, like ResumeAudio and PlayNewAudio below, must match exactly the
            // action the receiving side filters on; a mismatch silently drops the command.
            broadcastIntent.setAction("com.app.slh.audioplayer.StopPlayer");
            sendBroadcast(broadcastIntent);
        }
        catch (Exception e){
            Log.e("Unbind service crash", "Audio player tried to service stopped.");
        }
    }

    /**
     * Ends playback for good rather than pausing it. Unbinding alone would leave a started service
     * running, so stopService follows. When nothing is bound it does nothing, so repeated calls
     * are harmless.
     */
    public void stopAudioService(){
        try {
            if (serviceBound) {
                Intent playerIntent = new Intent(this, MediaPlayerService.class);
                // A service that was both started and bound is destroyed only once it has been
                // stopped and has no bound clients left, so both the unbind and the stopService
                // are needed.
                unbindService(serviceConnection);
                Boolean stopSuccessful = stopService(playerIntent);

                // Reset here directly, because onServiceDisconnected does not run after a
                // deliberate unbindService and the flag would otherwise stay true.
                serviceBound = false;

                Log.i("Services stoped", "Audio player service stopped.");
            }
        }
        catch (Exception e){
            Log.e("Unbind service crash", "Audio player tried to service stopped.");
        }
    }


    /**
     * Shows or plays a song on the audio player. When not yet bound, the song travels as extras on
     * the service's start intent; when already bound, the same extras go out in a ResumeAudio
     * broadcast to the running service. The playSong flag travels with the song in both cases and
     * is read on the service side.
     */
    public void playAudio(long songId, String media, String songName, String artistName, String setlistName, Boolean playSong) {
        // Because serviceBound flips only when onServiceConnected runs later, a second call that
        // arrives before that callback also takes this branch and sends another start intent to
        // the service.
        if (!serviceBound) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            // These six keys plus eventfromapp are repeated in the broadcast branch below, and six
            // of them are repeated in playNewAudio; the service side reads them by these exact
            // names, so a rename has to be made in every place.
            playerIntent.putExtra("songid", songId);
            playerIntent.putExtra("media", media);
            playerIntent.putExtra("songname", songName);
            playerIntent.putExtra("artistname", artistName);
            playerIntent.putExtra("setlistname", setlistName);
            playerIntent.putExtra("playsong", playSong);
            //If the player was already started then do not create the view again
            playerIntent.putExtra("eventfromapp", true);

            // Starting the service before binding lets it keep playing after this activity
            // unbinds, because a started service outlives its bound clients. BIND_AUTO_CREATE
            // creates the service if startService has not done so yet.
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {

            //Display the next song to be played.
            Intent broadcastIntent = new Intent();
            // The extras match the start-intent branch, so the running service gets the same song
            // details whichever path is taken.
            broadcastIntent.putExtra("songid", songId);
            broadcastIntent.putExtra("media", media);
            broadcastIntent.putExtra("songname", songName);
            broadcastIntent.putExtra("artistname", artistName);
            broadcastIntent.putExtra("setlistname", setlistName);
            broadcastIntent.putExtra("playsong", playSong);
            //If the player was already started then do not create the view again
            broadcastIntent.putExtra("eventfromapp", true);

            // ResumeAudio is sent to a service that is already running, so no new start or bind
            // happens; playNewAudio uses PlayNewAudio instead.
            broadcastIntent.setAction("com.app.slh.audioplayer.ResumeAudio");
            sendBroadcast(broadcastIntent);
        }
    }


    /**
     * Switches the player to another song. When bound it sends PlayNewAudio, whose extras do not
     * include eventfromapp, unlike playAudio. When not bound it falls back to playAudio, which
     * starts and binds the service with the song as start extras.
     */
    public void playNewAudio(long songId, String media, String songName, String artistName, String setlistName, Boolean playSong) {
        if (serviceBound) {
            try {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.app.slh.audioplayer.PlayNewAudio");
                broadcastIntent.putExtra("songid", songId);
                broadcastIntent.putExtra("media", media);
                broadcastIntent.putExtra("songname", songName);
                broadcastIntent.putExtra("artistname", artistName);
                broadcastIntent.putExtra("setlistname", setlistName);
                broadcastIntent.putExtra("setlistname", setlistName);
                broadcastIntent.putExtra("playsong", playSong);
                sendBroadcast(broadcastIntent);
            }
            catch (Exception e){
                // A failed broadcast is only printed, so the caller gets no sign that the song did
                // not change.
                e.printStackTrace();
            }
        } else {
            playAudio(songId, media, songName, artistName, setlistName, playSong);
        }
    }


    /**
     * Returns the static field set in onCreate. It is null before any MainActivity has been
     * created and otherwise holds the latest one.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /*
     * Ask the user before exiting the app
     */
    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour without calling super, so back alone never closes
        // the activity; only the dialog's OK button finishes it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(getString(R.string.exit));
        // The dialog is not cancelable, so the back key and outside touches cannot dismiss it and
        // the user must pick a button. Cancel has an empty listener, so it only closes the dialog
        // and leaves the activity running.
        dialogBuilder
                .setMessage(getString(R.string.are_you_sure_exit))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // finish() leads to onDestroy, which stops the audio service if this
                        // activity is still bound to it.
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Save the state of the application
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saved under ServiceState, but onRestoreInstanceState below does not read it back.
        savedInstanceState.putBoolean("ServiceState", serviceBound);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Restore the state of the application
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved binding was the destroyed instance's, which unbound it in onDestroy; this one starts unbound
        serviceBound = false;
    }

    @Override
    protected void onDestroy() {
        // The audio cleanup runs after super.onDestroy and only when this activity still holds a
        // binding; an unbound activity leaves any running player alone.
        super.onDestroy();

        try {
            if (serviceBound && serviceConnection!=null) {

                // stopAudioService unbinds, stops the service and clears serviceBound, so the flag
                // is false by the time stopSelf is called below.
                stopAudioService();

                // player is still null if bindService was called but onServiceConnected never
                // arrived, hence the check before calling stopSelf.
                if(player != null){
                    player.stopSelf();
                }
            }
        }
        catch (Exception e){
            // Any exception from unbinding or stopping is logged and swallowed, so activity
            // teardown continues.
            Log.e("MainActivity", "Error unbinding service");
        }
    }

    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView, so the views are created
        // with it; applying a theme after views exist does not restyle them.
        mApp = (MyApplication) getApplication();
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);
        // Publishes this activity through getInstance as soon as the framework has run its own
        // onCreate steps.
        instance = this;

        // Seeds sample data synchronously on the main thread before any fragment is shown, so the
        // first catalog displayed by displayView(1) already includes the samples.
        createSampleSongs();

        // The layout must provide drawer_layout, list_slidermenu and frame_container, which
        // setupNavigationDrawer and openFragment look up.
        setContentView(R.layout.main_activity);

        // Set up the mobile ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The completion callback is empty, and nothing in this activity waits for the ads SDK
            // to finish initializing.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mTitle = getTitle();

        // Must run before showUpgradeMessageIfNeeded, which needs mVersion, and before
        // displayView, which needs mDrawerList, mDrawerLayout and navMenuTitles.
        setupNavigationDrawer();

        // App message to app users about new features.
        showUpgradeMessageIfNeeded();

        // Select and display the first item on in the navigation drawer
        displayView(1);
        // displayView closes the drawer at its end, so it is opened again here and the app starts
        // with the menu visible over the catalog.
        mDrawerLayout.openDrawer(mDrawerList);

        //Do not listen for Billing Update events if theme
        // has already been purchased
        if(mApp.updatePurchaseInfo() == Consts.PurchasedProduct.NONE) {
            // Check internet connection
            if (OnlineStatus.getInstance(this).isOnline()) {
                // The activity is passed both as the context and as the listener. initialize
                // begins the connection, and the outcome arrives later through
                // onBillingInitialized or onBillingError.
                billingManager = new BillingManager(this, this);
                billingManager.initialize();
            }
        }

        //Permission to read and write files in external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Asks for both storage permissions whenever write access is missing. The user's
            // answer comes back tagged with MY_PERMISSION_READ_WRITE_ACCESS.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSION_READ_WRITE_ACCESS);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("first", "Ada");
        data.put("last", "Lovelace");
        data.put("born", 1815);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);

        // invalidateOptionsMenu calls this again on every drawer open or close and after some item
        // actions, so the menu is cleared first; otherwise the previous fragment's items would
        // remain.
        menu.clear();
        MenuInflater inflater = getMenuInflater();

        // Every fragment stored in mSelectedFragment other than Accounts must implement
        // INavDrawerFragment, or this cast throws ClassCastException. The boolean tells the
        // fragment whether the app's theme equals Consts.THEME_LIGHT.
        if ((mSelectedFragment!=null) && !(mSelectedFragment instanceof Accounts)) {
            Boolean light = mApp.getTheTheme() == Consts.THEME_LIGHT;
            ((INavDrawerFragment) mSelectedFragment).createOptionsMenu(menu, inflater, light);
        }

        super.onCreateOptionsMenu(menu);
        // Returning true keeps the menu displayed even when the fragment added no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The drawer toggle is asked first, so taps on the home or drawer indicator are consumed
        // before any item id is compared.
        int itemId = item.getItemId();

        // Pass the event to ActionBarDrawerToggle
        // If it returns true, then it has handled
        // the nav drawer indicator touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (itemId == R.id.signin) {

            // The login screen is started with request code 0, and its result returns through
            // onActivityResult.
            startActivityForResult(new Intent(getApplicationContext(),
                    UserLoginActivity.class), 0);
            return true;

        } else if (itemId == R.id.menu_logout_sync) {

            // The cast requires the Sync fragment to be the current content; with any other
            // fragment selected it throws ClassCastException.
            SyncFragment syncFragment = (SyncFragment) mSelectedFragment;

            syncFragment.onOptionsItemSelected(item);

            // The menu is rebuilt after the fragment handles logout, so items that depend on the
            // login state are refreshed.
            invalidateOptionsMenu();

            return true;

        } else if (itemId == R.id.menu_accounts) {
            // A new Accounts fragment is built on each selection and replaces whatever is shown.
            // Because onCreateOptionsMenu skips Accounts, the rebuilt menu contains no fragment
            // items while it is displayed.
            mSelectedFragment = new Accounts();
            Accounts accounts = (Accounts) mSelectedFragment;

            accounts.onOptionsItemSelected(item);

            invalidateOptionsMenu();
            mDrawerLayout.closeDrawer(mDrawerList);

            openFragment(mSelectedFragment);

            return true;

        } else {
            // Items not handled above go to the framework default, and its answer is returned.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Run after onCreate and any state restore have finished, so the drawer indicator matches
        // whether the drawer is actually open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passed on so the toggle can refresh its indicator for the new configuration, such as
        // after a rotation that keeps this activity alive.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case R.id.result_buy_full_request_code:
                mApp.updatePurchaseInfo();
            case R.id.result_buy_basic_request_code:
                mApp.updatePurchaseInfo();
                break;
        }
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        /**
         * The clicked position counts the section header as 0 and is passed to displayView
         * unchanged, so the adapter order built in setupNavigationDrawer has to match
         * displayView's cases.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

    private void setupNavigationDrawer() {
        // Both arrays are read at indices 0 through 7, so each resource array needs at least eight
        // entries or the lookups below fail.
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);      // Get an array of strings from the resources
        // getResourceId with a default of -1 yields -1 for an icon slot that holds no resource.
        TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);     // Get an array of images from the resources

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);

        // enabling action bar app icon and behaving it as toggle button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.open, R.string.removeaction) {
            // Invalidating on close and on open makes onCreateOptionsMenu rebuild the action bar
            // items every time the drawer changes state.
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu();
            }
        };

        try {
            // versionName is read here, so mVersion is set before showUpgradeMessageIfNeeded uses
            // it; if the lookup fails, mVersion stays empty and the failure is only printed.
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Registering the toggle as a drawer listener lets it animate the indicator and receive
        // the open and closed callbacks above.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Position in this list is the number displayView switches on: 0 header, 1 catalog, 2
        // setlists, 3 tags, 4 lyric search, 5 sync, 6 preferences, 7 help, 8 purchase.
        ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();


        // Section header at position 0, labelled with the app name and mVersion. displayView does
        // nothing for this position besides re-applying the current selection.
        navDrawerItems.add(new NavDrawerSection("Setlist Helper " + mVersion));

        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        // Title and icon index 7 are placed third, giving drawer position 3, which displayView
        // maps to TagListFragment with navMenuTitles[7].
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[7], navMenuIcons.getResourceId(7, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
        // Eight items follow the header, so clicks arrive as positions 1 to 8.
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));

        // Recycle the typed array
        navMenuIcons.recycle();

        // setting the nav drawer list item click listener
        SlideMenuClickListener listener = new SlideMenuClickListener();
        mDrawerList.setOnItemClickListener(listener);

        // setting the nav drawer list adapter
        NavDrawerListAdapter adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        // The adapter is built with the application context and the ordered item list; displayView
        // depends on that ordering.
        mDrawerList.setAdapter(adapter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the home indicator and makes it tappable, which the drawer toggle uses to open
            // and close the drawer.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Compares the version stored in default preferences with mVersion. On the first run it only
     * stores the version. On a later version change it first applies one-time preference
     * migrations when the stored version has exactly two dot-separated parts, then shows the
     * release notes; the new version is stored only when the user taps OK.
     */
    private void showUpgradeMessageIfNeeded(){
        // Default shared preferences, a different file from the activity-private preferences used
        // by createSampleSongs.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String currentVersion;

        // Get the last stored version
        currentVersion = prefs.getString( "currentVersion", "");

        // Check saved version code
        if(currentVersion.isEmpty())
        {
            // First run: store the current version
            SharedPreferences.Editor editor = prefs.edit();

            // commit writes synchronously, so the first-run version is on disk before startup
            // continues; no dialog is shown on this path.
            editor.putString("currentVersion", mVersion);
            editor.commit();
        }
        else if(!currentVersion.equals(mVersion)) {

            // The dot is escaped because split takes a regular expression. For example, "3.56"
            // gives ["3", "56"], while "4.39.2" gives three parts and skips every migration below.
            String[] version = currentVersion.split("\\.");

            //For version 3.x there are two parts to the version
            if (version.length == 2) {

                // Example: a stored "3.56" gives major 3 and minor 56, so both legacy checks below
                // apply; a stored "4.39" matches neither of them nor the 4.40 check.
                Long major = Long.valueOf(version[0]);
                Long minor = Long.valueOf(version[1]);

                // Upgrades from 3.0 through 3.56 get use_legacy_auto_scroll set to true; 3.57 and
                // later leave it as it is.
                if (major == 3 && minor < 57) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("use_legacy_auto_scroll", true);
                    editor.apply();
                }

                // Upgrades from 3.0 through 3.72 get use_legacy_pinch_zoom set to false.
                if ((major == 3) && (minor < 73)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("use_legacy_pinch_zoom", false);
                    editor.apply();
                }

                // A stored version of 4.40 or later marks the token as already cleared, so the
                // block below does not clear it; for example, "4.45" sets the flag and skips the
                // clear.
                if ((major == 4) && (minor >= 40)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("clear_access_token", true);
                    editor.apply();
                }

                // Clears the access token at most once: the flag is saved before clearAccessToken
                // runs, so later upgrades skip this block. For example, a stored "4.39" finds the
                // flag false, sets it and clears the token.
                if(!prefs.getBoolean("clear_access_token", false)){
                    // Clear the access token only once
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("clear_access_token", true);
                    editor.apply();

                    MyApplication.clearAccessToken(getApplicationContext());
                }
            }

            // The release notes appear after every version change, including changes where the
            // stored version has not two parts and no migration ran.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("What's new");
            // The notes form one literal message. The dialog is not cancelable, so it closes only
            // through OK, which is where the new version gets stored.
            dialogBuilder
                    .setMessage("NOTE! If you have a problem with the app contact support@app-site.example.\r\n"+
                              "If you send a report from your device to Google Play we have no way of contacting you for support. \r\n\r\n\r\n\r\n" +
                            "Version 4.47\r\n" +
                            "- Fixed problem with Dropbox support.\r\n" +
                            "- Fixed edge to edge display on Android 15 and above.\r\n" +
                            "- Fixed issues with in-app purchase.\r\n" +
                            "- Upgraded PDF viewer.\r\n" +
                                    "\r\n" +
                            "Version 4.46\r\n" +
                                    "- Fixed problems with the audio player not playing.\r\n" +
                                    "\r\n" +
                            "Version 4.45\r\n" +
                            "- Fixed dimming screen when you first press the bluetooth pedal.\r\n" +
                            "- Upgraded required Android code for in-app purchase.\r\n" +
                            "- Added support for importing m4a files during import.\r\n" +
                            "- Removed leading and trailing spaces when importing chord pro files.\r\n" +
                                    "\r\n" +
                            "Version 4.44\r\n" +
                            "- Go to a setlist and view the songs. Added 'Lyric Search' under the plus button.\r\n" +
                            "- Go to a setlist and view the songs. Tap the circle next to a song. Added 'Lyric Search' so you can add a song after the selected song.\r\n" +
                                    "\r\n" +
                            "Version 4.43\r\n" +
                            "- Go to a setlist and view the songs. Added 'Lyric Search' under the plus button.\r\n" +
                            "- Go to a setlist and view the songs. Tap the circle next to a song. Added 'Lyric Search' so you can add a song after the selected song.\r\n" +
                            "- Adding mp4 files to the Dropbox import.\r\n" +
                            "- Fixed the screen and text color of the file Import screen when you are using the Dark theme in the app.\r\n" +
                            "- Preventing spell check on the Edit lyrics screen.\r\n" +
                                    "\r\n" +
                            "Version 4.42\r\n" +
                            "- Pressing the bluetooth pedal once will start the pedal action.\r\n" +
                            "- Fixed audio player issue when 'Play audio when the next song is selected' is off.\r\n" +
                                    "\r\n" +
                            "Version 4.41\r\n" +
                            "- Fixing crashes with version Android 14 devices.\r\n" +
                            "- Improving audio player.\r\n" +
                                    "\r\n" +
                            "Version 4.40\r\n" +
                            "- Added reset button to lyric preferences for Background and Font.\r\n" +
                            "- Fixed removing the Song Length after audio import.\r\n" +
                            "- Added support to import FLAC audio files.\r\n" +
                            "- Fixed adding songs to the middle of a Setlist when you select 'From Catalog' from a song.\r\n" +
                            "- Fixed minor horizontal scrolling when zooming in on lyrics. You can move to the next song in one swipe now.\r\n" +
                            "\r\n" +
                            "Version 4.39.2\r\n" +
                            "- Fixing crash with Update Dropbox Files.\r\n" +
                            "- Fixing when opening a song on Android 12 or 13 when opening songs with audio.\r\n" +
                                    "\r\n" +
                            "Version 4.39.1\r\n" +
                            "- Fixing crash on Android 12 and Android 13 devices.\r\n" +
                                    "\r\n" +
                            "Version 4.39\r\n" +
                            "- Fixed problems with Dropbox authentication.\r\n" +
                            "- Added details view when importing and exporting files.\r\n" +
                                    "\r\n" +
                            "Version 4.38\r\n" +
                            "- Fixed bluetooth pedal problems created by the last release.\r\n" +
                            "- Fixed problems playing audio on Android 12 devices.\r\n" +
                            "- Fixed Syncing from the lyrics view menu.- Fixed problems with Syncing tags.\r\n" +
                            "Version 4.37\r\n" +
                            "- When starting auto-scroll with a bluetooth pedal the auto-scroll adjustment controls will show.\r\n" +
                            "- Upgrading Dropbox code to the latest version.\r\n" +
                            "- Bluetooth pedal will trigger the action on the first key down rather than the second.- Fixed crash when adding song to a setlist from the song view.- Added song key to the song catalog selector.\r\n" +
                            "Version 4.36\r\n" +
                            "- Added option \"Stop audio when exiting song.\" in \"Actions\". This will make the audio play work like it did in version 4.33.\r\n" +
                            "- Fixed Dropbox crash when importing songs.\r\n" +
                            "\r\nVersion 4.35\r\n" +
                            "- Final fix for Syncing devices running Android 4.x.\r\n" +
                            "\r\nVersion 4.34\r\n" +
                            "- Fixed crashes with audio play after the song is done playing.\r\n" +
                            "- Fixed crash when adding a song to a setlist from the song catalog.\r\n" +
                            "- Fixed problems with sync and log in on devices with Android 4.4.\r\n" +
                            "\r\nVersion 4.33\r\n" +
                            "- The audio player will allow you to choose another song while it is playing.\r\n" +
                            "- The PDF viewer has been updated. I hope this fixes the crashes with PDF files. I can not reproduce the problem please let me know if it is fixed. \r\n" +
                            "- Fixed problems with double spacing when Syncing.\r\n" +
                            "- Added an unlink button in the Dropbox file browser. This allows you to reconnect to Dropbox or sign into another account..\r\n" +
                            "\r\nVersion 4.32\r\n" +
                            "- Fixed Sync not updating setlist when adding songs from the song list.\r\n" +
                            "- Fixed problem with chords shifting to the left after Sync. \r\n" +
                            "- Using the back button to exit the app will ask before existing. \r\n" +
                            "\r\nVersion 4.31\r\n" +
                            "- Fixed the ability to change the song name.\r\n" +
                            "- Fixed problem with importing backup database. \r\n" +
                            "- Fixed problem with adding Dropbox files. \r\n" +
                            "\r\nVersion 4.30\r\n" +
                            "- Upgraded purchase functionality. Your purchase will be recognized when the app starts.\r\n" +
                            "- Made scroll speed Sync by adding it to the lyrics. You may need to adjust the scroll speed again to make it Sync. \r\n" +
                            "- Improved lyric search. Updates to lyric search can be made without creating a new release. \r\n" +
                            "- Fixed user registration so Sync occurs after a successful registration. \r\n" +
                            "- Fixed crash when loading Dropbox browser. \r\n" +
                            "\r\nVersion 4.26\r\n" +
                            "- Preventing the app from exiting when pressing the back button.\r\n" +
                            "- After account registration the app will Sync. \r\n" +
                            "\r\nVersion 4.25\r\n" +
                            "- Fixed problem with Sync not adding all the songs to a setlist.\r\n" +
                            "- Opening lyrics while in split screen will not stop media playing in another app. \r\n" +
                            "- Starting audio in another app while in split screen will pause auto-scroll.\r\n" +
                            "\r\nVersion 4.24\r\n" +
                            "- Fixed search not working on the song catalog selector.\r\n" +
                            "- Fixed issue with not getting full lyrics on google.com.\r\n" +
                            "- 3 dot menu on Setlist Songs was not visible in dark mode.\r\n" +
                            "\r\nVersion 4.23\r\n" +
                            "- Fix crash when Syncing on some devices.\r\n" +
                            "\r\nVersion 4.22\r\n" +
                            "- Adding Print lyrics and Setlist.\r\n" +
                            "- Fix crashes when audio files are attached and using split screen.\r\n" +
                            "- Fixed issues with lyric search including azlyrics.com. \r\n" +
                            "- Added sort by Last Edit.\r\n" +
                            "- Fixed exporting lyrics. Added transpose to exported file and all lyrics export now.\r\n" +
                            "\r\nVersion 4.21\r\n" +
                            "- Fix crash when opening PDF files.\r\n" +
                            "- Full screen when single tapping a PDF is working. \r\n" +
                            "- Fixed audio starting at the wrong position.\r\n" +
                            "\r\nVersion 4.20\r\n" +
                            "- Audio player runs as a service. This allows the audio to play while that app is in the foreground.\r\n" +
                            "- Updated PDF viewer. This should resolve crashes associate with PDF files. \r\n" +
                            "- Fixed lyric search. Also, the performance of the lyric search should improve.\r\n" +
                            "\r\nVersion 4.19.3\r\n" +
                            "- Fixing performance of the app.\r\n" +
                            "\r\nVersion 4.19.2\r\n" +
                            "- Upgrading required Android features needed for Android 11.\r\n" +
                            "\r\nVersion 4.19.1\r\n" +
                            "- Fixed problem with adding new song and getting an error message.\r\n" +
                            "- Updated lyric search to prevent security message.\r\n" +
                            "\r\nVersion 4.19\r\n" +
                            "- Fixed issues with Sync not completing and not Syncing all the data.\r\n" +
                            "- Fixed auto-scroll speed getting reset when editing the lyrics.\r\n" +
                            "\r\nVersion 4.18\r\n" +
                            "- Fixed problem with opening documents such as PDF files.\r\n" +
                            "\r\nVersion 4.17\r\n" +
                            "- Fixed Google.com lyric search so it takes you to search results.\r\n" +
                            "\r\nVersion 4.16\r\n" +
                            "- Added support for Android 10 for importing and exporting files.\r\n" +
                            "- Improved importing and exporting songs. \r\n" +
                            "\r\nVersion 4.15\r\n" +
                            "- Fixed opening documents in external apps. For example, open Word documents from the song list in your Word viewer.\r\n" +
                            "- We are working on the importing from your internal SD card issue on Android 10 only. Please use import from Dropbox which we recommend over importing from the SD card so you can view the files on multiple devices.\r\n" +
                            "\r\nVersion 4.14\r\n" +
                            "- Fixed Dropbox import after breaking it in 4.13. Previously 500 was the limit to import. You can import the full folder now. \r\n" +
                            "- Fixed Dropbox file explorer to show more than 500 files. \r\n" +
                            "- Fixed issues with transpose.\r\n" +
                            "- Transpose will change German notation H chords. However, Bb = B is not implemented. If this is required by you please email support. \r\n" +
                            "\r\nVersion 4.13\r\n" +
                            "- Fixed issues with pause during auto-scroll not working. \r\n" +
                            "- Fixed issue with logging into Sync where the password would not work with special characters.\r\n" +
                            "- Fixed importing documents with Dropbox on Android 10. Importing from the SD card is still an issue with Android 10 and will be addressed in the next release.\r\n" +
                            "- Fixed lyric search dialog where the save button is not visible.\r\n" +
                            "- Fixed lyric search where videos tab is activated in Google.\r\n" +
                            "\r\nVersion 4.12\r\n" +
                            "- Fixed Dropbox import. Previously 500 was the limit to import. You can import the full folder now. \r\n" +
                            "- Added {sob} and {eob} tags for chord pro. These tags are for “start of bridge” and “end of bridge”.\r\n" +
                            "\r\nVersion 4.11\r\n" +
                            "- Added option in Preferences to turn off Lyric Search prompt. \r\n" +
                            "- If you are having problems with lyrics search find this option at the bottom of the Preferences and turn it off.\r\n" +
                            "\r\nVersion 4.10\r\n" +
                            "- Fixed issue with lyric search on older Android version. This fixes the white screen. \r\n" +
                            "- Fixed issues with lyric search bunching up lyrics from Google lyrics. \r\n" +
                            "- Added convert to chord pro on the lyric edit page. \r\n" +
                            "\r\nVersion 4.09\r\n" +
                            "- Fixed issues with chords bunching up when doing a lyric search. \r\n" +
                            "\r\nVersion 4.08\r\n" +
                            "- Lyric search asks for Song Name and Artist. This will allow you to import lyrics that are found but the Song Name and Artist are not. \r\n" +
                            "- Added 'Add to Setlist' menu option when you tap the circle next to the song. \r\n" +
                            "- Added 'Add to Tag' menu option when you tap the circle next to the song. \r\n" +
                            "\r\nVersion 4.07\r\n" +
                            "- Metronome will not be shown during breaks or if the tempo is 0. \r\n" +
                            "- Fixed problem with the highlight color not saved. \r\n" +
                            "- Added guitarparty.com, pesmarica.rs, cifraclub.com.br and 2akordi.net to the lyrics search. \r\n" +
                            "- Added the other field to the preferences so can be show in the song list. \r\n" +
                            "- Fix pause message not appearing after exiting out of a song. \r\n" +
                            "\r\nVersion 4.06\r\n" +
                            "- Fixed issues with Open Document when document is on the external SD card. \r\n" +
                            "- Fixed issues where Share from the lyrics menu would not work. \r\n" +
                            "Version 4.05\r\n" +
                            "- Added option for the bluetooth pedal to execute the play button actions. This will allow you to do multiple actions at once such as audio and auto-scroll. \r\n" +
                            "- Added support for Airturn 6 pedal Bluetooth device. \r\n" +
                            "- Added a stop button to lyric search in case a page is taking too long to load but you see lyrics. \r\n" +
                            "- Lyric search improvement in finding lyrics. \r\n" +
                            "- Fixed song export. \r\n" +
                            "- Made break note text larger. \r\n" +
                            "- Added original yellow highlight to lyric preferences and set this as the default for highlight.\r\n" +
                            "- Adjusted the audio player controls so Play/Pause button has more room from the seek bar. \r\n" +
                            "\r\nVersion 4.04\r\n" +
                            "- Fixed issues with lyrics search and google.com. Also improved lyric search. \r\n" +
                            "- Fixed several crashes. \r\n" +
                            "\r\nVersion 4.03\r\n" +
                            "- Added more sounds to the metronome and fixed issues with timing. \r\n" +
                            "- Fixed issue with importing backup database not getting restored. \r\n" +
                            "- Added original yellow highlight to lyric preferences and set this as the default for highlight.\r\n" +
                            "\r\nVersion 4.02\r\n" +
                            "- Fixed issue with saved zoom not working. Sorry for the inconvenience. \r\n" +
                            "- Eliminated horizontal scrolling when using change view scale.\r\n" +
                            "\r\nVersion 4.01\r\n" +
                            "- Fixed issue where metronome was not at the bottom right of the screen.\r\n" +
                            "- Made the metronome sound consistent across devices. Email support if you still need it louder. \r\n" +
                            "- Fixed issue with audio player not appearing when swiping to the next song.\r\n" +
                            "\r\nVersion 4.00\r\n" +
                            "- Improved metronome.\r\n" +
                            "- Added Sync view to show the details of Sync.\r\n" +
                            "- Play metronome for X beats when it is started.\r\n" +
                            "- Added automation actions when tapping the play button.\r\n" +
                            "- Added the ability to change the color of a highlight in Lyric Preferences.\r\n" +
                            "- Added the ability to insert a song while you are viewing a setlist song.\r\n" +
                            "- Fixed scrolling by a quarter page with bluetooth devices.\r\n" +
                            "- When your device is rotated the Song Selector view will maintain the checked songs.\r\n" +
                            "- Saved scroll speeds are Sync'ed to the cloud.\r\n" +
                            "- Provided the ability to turn off double tap to start lyrics.\r\n" +
                            "- Sharing the HTML lyrics after transpose didn't have the transposed chords.\r\n" +
                            "- Removing Save from transpose in favor of always saving.\r\n" +
                            "\r\nVersion 3.86\r\n" +
                            "- Removed special system characters on the database backup name. The colon is replaced with a dash.\r\n" +
                            "- Fixed save zoom with PDF files. It didn't open the PDF to the correct scale.\r\n" +
                            "- Fixed pause auto-scroll timer message closing too soon.\r\n" +
                            "\r\nVersion 3.85\r\n" +
                            "- Fixed start auto-scroll when opening lyrics with lyrics in a setlist. \r\n" +
                            "- Prompted for permissions to read and write to the sdcard when you open the app. Fixes several issues on Android 8.0 and greater \r\n" +
                            "- Attempting to fix crashes when opening documents. We can't reproduce but I am getting reports. \r\n" +
                            "- Removed the metronome button from lyrics activity action bar. Add it back in the preferences if you want it. \r\n" +
                            "- Fixed rendering issues with certain PDF files. Updated the PDF viewer so this may fix other issues too. \r\n" +
                            "- When log in expires every 30 days it ask you to log in instead of Sync failure. \r\n" +
                            "\r\nVersion 3.84\r\n" +
                            "- Removing cache to attempt to fix issues with logging in. \r\n" +
                            "- Fixed crash when syncing with lots of data. \r\n" +
                            "\r\nVersion 3.83\r\n" +
                            "- Fixed saving zoom and position with PDF files. \r\n" +
                            "- Fixed single tap to enable full screen with PDF files. \r\n" +
                            "- Fixed crash with Sync. \r\n" +
                            "- Updated German strings. Thanks to Lena for the translations. \r\n" +
                            "\r\nVersion 3.82\r\n" +
                            "- Fixed crash when opening documents that open in another app such as Word documents. \r\n" +
                            "\r\nVersion 3.81\r\n" +
                            "- Upgraded PDF viewer to resolve crashes. \r\n" +
                            "- Fixed other crashes reported in Google Play. \r\n" +
                            "\r\nVersion 3.80\r\n" +
                            "- Upgraded PDF viewer. Some of your Save Zoom and Auto-scroll settings, for PDF files only, will change a little. Sorry for the inconvenience but it was necessary to upgrade. \r\n" +
                            "- Changes needed to authentication to www.app-site.example when you Sync. Everyone will need to log in again when they Sync. After that you will need to log in every 30 days.\r\n" +
                            "- Fixed problems with transpose not keeping extended chords such as Bm7b5. \r\n" +
                            "- Getting songs in batches of 50 from the server to help with server load. \r\n" +
                            "- Updated code to the 'pause' auto-scroll feature. Let me now if you have issues. \r\n" +
                            "- Changed the database backup name to use ISO date format yyyy-MM-dd'T'HH:mm'Z'\r\n" +
                            "- Fixed Bluetooth problem where the page would not turn when scrolled to the bottom\r\n" +
                            "- Fixed issue where all songs didn't export\r\n" +
                            "Version 3.79\r\n" +
                            "- Fixed problem with flat symbol not appearing in the song list. \r\n" +
                            "\r\nVersion 3.78\r\n" +
                            "- Fixed problem with dropbox files not importing. \r\n" +
                            "- Fixed Bluetooth pedal not scrolling to the bottom of the page. \r\n" +
                            "- On smaller devices adjusted the scroll speed to be slower. \r\n" +
                            "\r\nVersion 3.77\r\n" +
                            "- Fixed dropbox crash. However, this change removes saving the last directory with dropbox. \r\n" +
                            "- Bluetooth pedal will scroll single page PDF. \r\n" +
                            "- Bluetooth pedal will adhere to the scroll amount for PDF files. \r\n" +
                            "\r\nVersion 3.76\r\n" +
                            "- Fixed issues with transpose. \r\n" +
                            "- Made Pinch and Zoom the default in the preferences. \r\n" +
                            "- Made ultimate guitar search show loading text correctly. \r\n" +
                            "- Made PDF files adhere to the 'Scroll amount' in the Bluetooth Pedal preferences. \r\n" +
                            "\r\nVersion 3.75\r\n" +
                            "- **Tap the top left or right of the lyrics to change the view scale of the lyrics with word wrap. \r\n" +
                            "- Fixed issues with spaces in lyrics. \r\n" +
                            "- Fixed key and tempo of lyrics getting pushed off screen. \r\n" +
                            "- Added ultimate guitar back to lyrics search. \r\n" +
                            "\r\nVersion 3.74\r\n" +
                            "- Replaced 'Save Zoom' with 'Change Scale'. Go to http://help.app-site.example/changescale for details. \r\n" +
                            "- Fixed bugs with transpose. \r\n" +
                            "- Remove ultimateguitar.com from Lyric Search. You can get ultimate guitar tabs from the google.com search. \r\n" +
                            "\r\nVersion 3.73\r\n" +
                            "- Fixed crash when adding songs from the song catalog. \r\n" +
                            "\r\nVersion 3.72\r\n" +
                            "- Sorted dropbox files and folders alphabetically in the File Chooser. \r\n" +
                            "- Modified Song Catalog Selector to add files in the order you check them. \r\n" +
                            "- Song Import now imports JPEG files. \r\n" +
                            "- Modified User Registration page. \r\n" +
                            "- On lyrics page added option to send lyrics or chord pro in the lyrics menu. \r\n" +
                            "- Remove elyrics as a lyric search option. It will still work with the Google search. \r\n" +
                            "\r\nVersion 3.71\r\n" +
                            "- Fixed problem attaching audio in Lyric view. \r\n" +
                            "- Fixed problem attaching documents in Lyric view. \r\n" +
                            "- Fixed problem attaching picture in song edit. \r\n" +
                            "\r\nVersion 3.70\r\n" +
                            "- Fixed problems with dropbox. \r\n" +
                            "- Fixed issues where dropbox files don't update files. \r\n" +
                            "\r\nVersion 3.69\r\n" +
                            "- Fixed issue with importing or selecting files from the /mnt/sdcard directory. Converted this path to [InternalSDCard].\r\n" +
                            "\r\nVersion 3.68\r\n" +
                            "- Attempting to fix the Sync issues. Changed the name of the server to resolve DNS caching problems.\r\n" +
                            "- Fixing the broken help menu.\r\n" +
                            "\r\nVersion 3.67\r\n" +
                            "- Use this option if you are having trouble Syncing: Added preference to use http for Sync.\r\n" +
                            "- Fixed problem with importing pdf files from the internal sd card.\r\n" +
                            "\r\nVersion 3.66\r\n" +
                            "- Fixed problem with importing lyrics from the internal SD card on some devices.\r\n" +
                            "- Fixed problems with lyric search.\r\n" +
                            "- Added Google music to the lyric search.\r\n" +
                            "\r\nVersion 3.65\r\n" +
                            "- Fixed problem where the first song would always open in the song list.\r\n" +
                            "\r\nVersion 3.64\r\n" +
                            "- Fixed Permission Denied error when browsing for the external SD card.\r\n" +
                            "- Fixed crash with Galaxy Tab 3 device.\r\n" +
                            "- Fixed when opening the app.\r\n" +
                            "\r\nVersion 3.63\r\n" +
                            "- Fixed PDF auto-scroll being in reverse. \r\n" +
                            "- Added more PDF scroll speeds. \r\n" +
                            "- If you want to keep your scroll speeds go to the preferences and check 'Use legacy auto-scroll'. \r\n" +
                            "- Hiding the sequence number removes the space where the sequence number is. \r\n" +
                            "- Added variable for the external SD card so it can be used on multiple devices. Re-import your files to use the variable.\r\n" +
                            "- In the directory browser If you receive a permission denied on a saved directory it will open the root drive. \r\n" +
                            "- Enabled Save button in the directory/file browser when opening a saved directory. \r\n" +
                            "- Added preference to start auto-scroll when the song opens. \r\n" +
                            "- Sequence number is hidden for setlist breaks. \r\n" +
                            "\r\nVersion 3.62\r\n" +
                            "- Fixed problems with swiping lyrics in Songs and Tags view. \r\n" +
                            "- Fixed problem with removing a song from a setlist. \r\n" +
                            "\r\nVersion 3.61\r\n" +
                            "- Removing swipe lyrics feature from Songs and Tags due to problems. It will be in the next release. \r\n" +
                            "\r\nVersion 3.60\r\n" +
                            "- You can swipe lyrics in the Songs and Tags view now. Previously you could only do this in a setlist. \r\n" +
                            "- Added the ability to re-import documents and map them to a different directory without duplicating them. \r\n" +
                            "- Fixed issues that caused Empty Lyrics to appear in a setlist. \r\n" +
                            "- Prepended Capo in the {capo} tag. \r\n" +
                            "- Stopped white flash when paging lyrics in dark mode. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.59\r\n" +
                            "- Fixed problems with lyric formatting. \r\n" +
                            "- Removed seekbar from metronome view. \r\n" +
                            "- Added capo chord pro tag. \r\n" +
                            "- Auto-capitalized song names in the song edit. \r\n" +
                            "- Added faster auto-scroll speeds. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.58\r\n" +
                            "- Adjusted scroll speeds. Upgraded users won't be forced to use new scrolling. If you want to use the new scroll speeds open the main menu, select preferences, and uncheck Use Legacy Scrolling. \r\n" +
                            "- The file/directory browser saves the last directory used. \r\n" +
                            "- Added 'Show' menu item for lyrics. This will show hide chords, lyrics, tempo, key, and title. \r\n" +
                            "- Fixed highlighted text with {soh}{eoh} in dark theme.\r\n" +
                            "- Fixed -505 error when installing this app with some other apps.\r\n" +
                            "- Added option to show/hide the sequence number is the setlist songs view.\r\n" +
                            "- Removed duplicate songs when filtering the Setlist Song selector by tags.\r\n" +
                            "- Browse document and browse image icons are visible on the song edit page while using the dark theme.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.57\r\n" +
                            "-Adjusted scroll speeds to be slower. Please email support@app-site.example if it doesn't work for you. \r\n" +
                            "-Fixed crashes reported to Google. \r\n" +
                            "-Fixed problems with the small/light theme.\r\n \r\n \r\nVersion 3.56\r\n" +
                            "Updated the look of the app. \r\n" +
                            "Fixed problems with auto-scroll stopping in the middle of the song. \r\n" +
                            "Added time counter to the audio player. \r\n" +
                            "Lyrics with chords are converted to chordpro format in the Google Search. \r\n" +
                            "Fixed problems with special characters while importing unicode text lyrics.  \r\n" +
                            "App translated to dutch. Thanks Pieter!  \r\n" +
                            "Fixed an Issue causing dropbox sync to crash the app in android API 19 and earlier.\r\n" +
                            "Fixed an issue causing dropbox file lists to turn up empty when too many files were in there.\r\n \r\n \r\nVersion 3.55\r\n" +
                            "Fixed problems with ultimateguitar.com lyric search option. \r\n \r\n \r\nVersion 3.54\r\n" +
                            "Fixed ordering problem when adding songs to the end of the setlist. \r\n" +
                            "Backup and restore your setlist helper database in the Preferences. \r\n" +
                            "Added option to move to next page after scrolling to the end with a bluetooth pedal. \r\n" +
                            "Fixed importing ultimate guitar from Google search. \r\n" +
                            "Removed boiteachansons.net. Still need to fix this.\r\n \r\n \r\nVersion 3.53\r\n" +
                            "Added Filter by Tags menu item in the Song catalog so you can filter by multiple tags. \r\n" +
                            "Song catalog selector can filter songs by tags when adding songs to a setlist. \r\n" +
                            "Fixed filtering songs already in the setlist when adding songs from your catalog. \r\n" +
                            "Added preference for PDF Theme so you can choose to invert the colors of the PDF. \r\n" +
                            "Added preference for scroll up/down amount with the Airturn pedal. Default is full page.\r\n" +
                            "Limited text in the Setlist songs header. This prevents the header from getting larger than it should.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.52\r\n" +
                            "Fixed crash when adding or updating a song or break. \r\n" +
                            "Several other fixes for stability of the app based on reports to Google. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.51\r\n" +
                            "Fixed crash with lyrics search. \r\n" +
                            "Hide keyboard when the lyric search starts. \r\n" +
                            "Fixed Show/Hide deactivated songs. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.50\r\n" +
                            "Added Tags section that allows you to tag songs for better organization. \r\n" +
                            "Added alphabet fast scroller in the song catalog. \r\n" +
                            "Auto-scroll speed and Save Zoom settings are Sync'ed. \r\n" +
                            "Added new list sizes, Extra small and Extra large.\r\n" +
                            "Fixed problems with single files import and dropbox.\r\n" +
                            "PDF files are black with white text if you are using the Dark theme.\r\n" +
                            "Fixed crash with Android devices running Android 3.0.\r\n" +
                            "Fixed problem with importing lyrics from Ulitmate Guitar. The leading spaces are no longer removed.\r\n" +
                            "Removed complete full screen from lyrics so you can see the time.\r\n" +
                            "Airturn pedal scrolls lyrics by a couple of lines in lyrics only not PDF. Previously it was scrolling a full page.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.36\r\n" +
                            "Added the song title to the top action bar of the lyrics page. It used to say 'Lyrics' not the song name.\r\n" +
                            "Turned off automatic auto-scroll when paged is opened. Let me know if you want this as a feature.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.35\r\n" +
                            "Fixed problem with purchase detection when you are offline.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.34\r\n" +
                            "Fixed paging with setlist songs. Breaks were not counted in the page total.\r\n" +
                            "Added back single tap to go to full screen.\r\n" +
                            "If you are still having a problem with pinch to zoom. Email us at support@app-site.example\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.33\r\n" +
                            "Position of the PDF is saved when you Save Zoom.\r\n" +
                            "Position and scale of Saved Zoom Sync'ed to app-site.example\r\n" +
                            "Fixed the Airturn pedal preferences. You will need to adjust Pedal 1.\r\n" +
                            "Fixed lyrics spacing problems in chordpro files.\r\n" +
                            "Added more lyric search options in the google.com search.\r\n" +
                            "Removed double tap event on PDF so it doesn't zoom. \r\n" +
                            "Removed full screen on single tap. \r\n" +
                            "Fixed setlist count on the setlist page.\r\n" +
                            "Alphabet index shown when moving scroll bar with your finger on Songs activity.\r\n" +
                            "Accent beat of the metronome is saved.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.32\r\n" +
                            "Fixed auto-scroll crash.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.31\r\n" +
                            "Fixed save zoom for PDF files.\r\n" +
                            "Fixed problem with PDF files opening scrolled down in landscape.\r\n" +
                            "Made Airturn pedal start and stop autoscroll if the option is selected in the preferences.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.30\r\n" +
                            "Added dropbox support.\r\n" +
                            "Added save zoom for PDF files\r\n" +
                            "Fixed crash when logging into different accounts\r\n" +
                            "Document and audio location are stored in the exported files so they can be backed up.\r\n" +
                            "Lyrics are always exported to your documents directory before Sync so they are backed up.\r\n" +
                            "Fixed highlight font color in dark mode.\r\n" +
                            "Fixed toolbar jumping when auto-scroll is finished.\r\n" +
                            "Audio starts playing if auto-scroll is started with Airturn pedal.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.20\r\n" +
                            "Fixed scrolling problems editing lyrics, songs, and setlists when the keyboard appears.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.19\r\n" +
                            "Fixed issues with transpose and using flats.\r\n" +
                            "Fixed issue with transpose and using flats when switching songs in a setlist.\r\n" +
                            "Removed title bar from Songs. Use {title} instead.\r\n" +
                            "Added previous/next songs to the title bar in setlists.\r\n" +
                            "Added lyric highlight tag to lyrics {soh}{eoh}.\r\n" +
                            "Improved full screen. Single tap lyric goes to full screen. Removed full screen button.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.18\r\n" +
                            "Fixed page up with PDF files using a bluetooth pedal.\r\n" +
                            "Lyrics page down and page up with bluetooth pedal.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.17\r\n" +
                            "Fixed crash on Lyrics Search page.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.16\r\n" +
                            "Fixed crash on Android 5.0 when selecting setlist songs. \r\n" +
                            "Fixed crash with lyric search.\r\n" +
                            "Fixed PDF render problems. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.15\r\n" +
                            "Crash when opening large image files fixed. Email support@app-site.example if you continue to have problems. \r\n" +
                            "Added b or # option when transposing lyrics.\r\n" +
                            "Resolved issues with lyrics search crashing.\r\n" +
                            "Fixed Android 3.2 crash when the app is opened.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.14\r\n" +
                            "Upgraded PDF viewer. \r\n" +
                            "Fixed crash when opening song with Android 4.0.4 devices.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.13\r\n" +
                            "Fixed documents such as doc and ppt not opening in external viewer. \r\n" +
                            "Fixed another crash with Android 3.x devices.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.12\r\n" +
                            "Fixing importing lyrics with with uppercase file extensions.\r\n" +
                            "Fixed crash with Android 3.x devices\r\n" +
                            "Fixed documents not opening if the file name contained apostrophe.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.11\r\n" +
                            "Fixed importing lyrics when the song title contains an apostrophe. For example, Don't Stop.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.10\r\n" +
                            "New app navigation using sliding drawer list. Slide left-to-right (open), right-to-left (close), or tap the top left button.\r\n" +
                            "Auto-scroll PDF supported.\r\n" +
                            "Image files are supported in the app. They can be paged in the setlist view.\r\n" +
                            "Improved lyric search. Search more sites with Google.\r\n" +
                            "Upgraded PDF viewer to resolve bugs.\r\n" +
                            "Duplicate songs are not created when re-importing lyrics.\r\n" +
                            "Metronome changes tempo when paging.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.09\r\n" +
                            "Fixing issues with chord spacing when using {sot}{eot}.\r\n" +
                            "Fixing problems when a lyric starts with a keyword such as \"society\":\"soc\".\r\n" +
                            "Adjusted default font settings.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.08\r\n" +
                            "Fixing issues with chord spacing in lyrics.\r\n" +
                            "Fixed pause not working in the dark theme.\r\n" +
                            "Made Airturn pedal work with PDF files.\r\n" +
                            "Fix problems with Airturn pedal and sections.\r\n" +
                            "Made lyric navigation sections work with {soc}{eoc}\r\n" +
                            "Updated French and German translations.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.07\r\n" +
                            "Allow external SD card when browsing for Audio Files or Documents. \r\n" +
                            "Added Small, Medium, and Large font sizes in the preferences for Songs and Setlists. \r\n" +
                            "Improved navigation of lyrics. Tapping the top or bottom of lyrics will take you to sections. \r\n" +
                            "Added paging for lyric sections. \r\n" +
                            "Added full screen button to the lyrics page. \r\n" +
                            "Using File Browser when adding audio files \r\n" +
                            "App is translated to French. Thanks Remy Lafont!\r\n" +
                            "Added French lyric site for Remy Lafont. http://www.boiteachansons.net/\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.06\r\n" +
                            "Fixed importing of PDF files after song containing PDF is deleted. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.05\r\n" +
                            "Added support for the {pause:10} tag to lyrics to pause the auto-scroll \r\n" +
                            "Turned off word wrap when editing lyrics. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.04\r\n" +
                            "Fixed problems displaying PDF files. \r\n" +
                            "Fixed problems with import where the {title:} became the artist name. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.03\r\n" +
                            "Fixed chord alignment problems in lyrics with tablature. \r\n" +
                            "Added {key:} and {tempo:} when exporting songs. {key:} and {tempo:} tags are supported when importing songs. \r\n" +
                            "Fixed duplicate song problem when Syncing songs.\r\n" +
                            "\r\n" +
                            "\r\nVersion 3.02\r\n" +
                            "Added option in Preferences to open PDF documents in your external PDF viewer. \r\n" +
                            "Fixed issues reported on to Google. \r\n" +
                            "Made Lucida Console (monospace font) the default font for tablature.\r\n" +
                            "Added Artist name to the Song Catalog selector. \r\n" +
                            "\r\n" +
                            "\r\nVersion 3.01\r\n" +
                            "Fixed playing audio during lyric double tap. \r\n" +
                            "Lyric full screen is with double tap only. Not the Play button. \r\n" +
                            "Fixed Play button autoscroll.\r\n" +
                            "Fixed several problems that users reported to Google Play.\r\n" +
                            "Fixed problems with changing tablature font size\r\n" +
                            "\r\n" +
                            "Version 3.00\r\n" +
                            "View PDF files inside the app. Added ability to use Metronome and Audio player with PDF files.\r\n" +
                            "Double tap lyric screen to start autoscroll. Includes full screen mode.Translation to portuguese (Thanks to Rafael Souza!). \r\n" +
                            "Lyric Preferences can adjust the size of tablature.\r\n" +
                            "Added more chord pro tags for Key, Tempo, and Tablature when editing lyrics.\r\n" +
                            "Added the ability to edit Title, Tempo, and Song Key when saving lyrics.\r\n" +
                            "Added template for new lyrics.\r\n" +
                            "Added Key and Tempo in the lyrics.\r\n" +
                            "Fix crash when selecting song in a setlist.\r\n" +
                            "Start autoscroll with the airturn pedal.\r\n" +
                            "Support for more airturn pedal configurations in the Preferences. You may need to adjust your existing settings.\r\n" +
                            "Import song {key:} and {tempo:} tags.\r\n" +
                            "\r\n" +
                            "Version 2.28\r\n" +
                            "Improved file and directory browser.  \r\n" +
                            "\r\n" +
                            "Version 2.27\r\n" +
                            "If songs are deleted from the app or web site they will not come back after Sync.  \r\n" +
                            "Added directory browser for documents in place of document list.  \r\n" +
                            "Added the ability of change the import and export directory in the Preferences.  \r\n" +
                            "The lyrics title will show the ':' character if it is similar to this {title:John 3:16}.  \r\n" +
                            "Lyrics will start from the beginning after reaching the end when using the Airturn pedal.  \r\n" +
                            "Fixed problems with Lyric Preferences \r\n" +
                            "Deleting songs on the website is easier.  \r\n" +
                            "\r\n" +
                            "Version 2.26\r\n" +
                            "Fixed lyrics search in elyrics.net.  \r\n" +
                            "Added sort by Name, Gig Date, and Location in Setlists.  \r\n" +
                            "\r\n" +
                            "Version 2.25\r\n" +
                            "Fixed crash when browsing for a document.  \r\n" +
                            "Added font types in the Lyric Preferences.  \r\n" +
                            "\r\n" +
                            "Version 2.24\r\n" +
                            "Added new Lyrics Search option.  \r\n" +
                            "Added Danish language. Thanks Mads!  \r\n" +
                            "Added check for the Google Play Store to prevent crash on start up.  \r\n" +
                            "Fixed menus when tapping Song or Setlist details on a larger device.  \r\n" +
                            "Added Notes to Sort and Filter function.  \r\n" +
                            "Added Show All option to the Song Catalog Select form. This allows you to add the same song twice.  \r\n" +
                            "\r\n" +
                            "Version 2.23\r\n" +
                            "- Fixed crash when selecting a song in a setlist that contained audio.\r\n" +
                            "- Changed font type in the Dark Theme to match the light theme.\r\n" +
                            "Version 2.22\r\n" +
                            "- Added time signature to metronome.  \r\n" +
                            "- Added play metronome button in lyrics toolbar.\r\n" +
                            "- Added edit metronome dialog.\r\n" +
                            "- Fixed transpose when in the dark theme.\r\n" +
                            "- Fixed Maxilyrics.com search.\r\n" +
                            "\r\n" +
                            "Version 2.21\r\n" +
                            "- Fixed problems with text overlap in the list views.  \r\n" +
                            "\r\n" +
                            "Version 2.20\r\n" +
                            "- Add preference to open document after clicking a song.  \r\n" +
                            "- Fixed Maxilyrics.com lyric search import.\r\n" +
                            "- Add picture browse to the edit song form.\r\n" +
                            "- Sorted setlists by gig date.\r\n" +
                            "- Fixed transpose issue when transposing to Ab.\r\n" +
                            "- Made the size of the text in the setlist and song views larger on a tablet.\r\n" +
                            "- The home page will verify app purchase.\r\n" +
                            "- Air turn pedal scrolls lyrics down more.\r\n" +
                            "\r\n" +
                            "Version 2.19\r\n" +
                            "- Added Greek translations, thanks Yannis!  \r\n" +
                            "- Added flashing beat to the metronome.\r\n" +
                            "- Added mute button to the metronome.\r\n" +
                            "- Fixed saved transpose value. There was a problem in the Setlist-Songs.\r\n" +
                            "\r\n" +
                            "Version 2.18\r\n" +
                            "- Fixed issue with saving transpose.  \r\n" +
                            "- Fixed import document. There was problem with filenames containing single quotes.\r\n" +
                            "\r\nVersion 2.17\r\n" +
                            "- Added basic metronome to the lyrics page.  \r\n" +
                            "- Fixed import document so it will not import documents already added.\r\n" +
                            "\r\nVersion 2.16\r\n" +
                            "- Fixed issue with adding a document to a new song. \r\n" +
                            "- Fixed transposing bass chords. For example, A/G. \r\n" +
                            "- Fixed audio browse when attaching audio on the lyrics page.\r\n" +
                            "\r\nVersion 2.15\r\n" +
                            "- Fixed issue with app upgrade. \r\n" +
                            "\r\nVersion 2.14\r\n" +
                            "- Added the ability to attach documents (PDF, DOC, and RTF) and open them in a external viewer. \r\n" +
                            "- Added Transpose to a different key in the lyrics view. \r\n" +
                            "- The scroll speed is now displayed when you edit it. \r\n" +
                            "- Increased the number of lines the Airturn pedal scrolls down or up.\r\n" +
                            "\r\n" +
                            "Version 2.13 \r\n" +
                            "- Add ability to play YouTube videos. \r\n" +
                            "- Added new lyric search engine maxilyrics.com. This will add the YouTube video from the lyrics.  \r\n" +
                            "- Made Audio Path editable so it can be deleted.\r\n" +
                            "- Fixed crash during in-app purchase.\r\n" +
                            "\r\n" +
                            "Version 2.12 \r\n" +
                            "- Font settings for comments are now saved. \r\n" +
                            "- Audio selector dialog clipped songs at the bottom. All songs are now shown.  \r\n" +
                            "- Other song attribute is now shown in the Setlist Songs.\r\n" +
                            "- Added back button to lyric search.\r\n" +
                            "\r\n" +
                            "-Version 2.11 \r\n" +
                            "- Added the ability to adjust font color, size, weight, and more in the Lyric Preferences. \r\n" +
                            "- Fixed chord pro bugs:  \r\n" +
                            "- Better spacing if a chord is in the middle of a word\r\n" +
                            "- Retain spacing if the line only has chords. \r\n" +
                            "\r\n" +
                            "Version 2.10 \r\n" +
                            "- Added the ability to adjust font sizes in the Lyric Preferences. \r\n" +
                            "- Added option to not word wrap when zooming in the Lyric Preferences. \r\n" +
                            "\r\n" +
                            "Version 2.9 \r\n" +
                            "- Fixed crash with auto-scroll on devices not using Android 4.0 or above. \r\n" +
                            "- Fixed issue when playing audio on songs without audio attached. \r\n" +
                            "Song tempo is sync'ed correctly with www.app-site.example. \r\n" +
                            "\r\n" +
                            "- Version 2.8 \r\n" +
                            "- Fixed crashes when viewing lyrics. \r\n" +
                            "- Lyric font sizes are back to the 2.6 version. Working on allowing you to set the font. \r\n" +
                            "- Preferences show up for Setlist only users. \r\n" +
                            "\r\n" +
                            "Version 2.7 \r\n" +
                            "- Added the ability to attach and play audio loaded on the device. \r\n" +
                            "- Main screen icons are bigger on a tablet. \r\n" +
                            "- Lyric text is larger on a tablet. \r\n" +
                            "- Fix lyric zoom. On some devices the view would snap back. \r\n" +
                            "- Search for lyrics did not work on Android 4.2 devices. \r\n" +
                            "- Notes and Other song attributes get updated in the list after they are modified. \r\n" +
                            "- Auto-scroll crashes fixed.  \r\n" +
                            "- Fixed issues with Airturn pedal not responding correctly.  \r\n" +
                            "\r\n" +
                            "Version 2.6 \r\n" +
                            "- Added Sort to the Song Catalog. \r\n" +
                            "- Added Filter to the Song Catalog. \r\n" +
                            "- Adjusted the height and width of the Lyric edit screen. \r\n" +
                            "- Editing tab is aligned better with fixed width font.")
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        // If the activity goes away before OK is tapped, currentVersion keeps the
                        // old value and the same dialog, with the same migrations except the
                        // already-flagged token clear, comes back on the next launch.
                        public void onClick(DialogInterface dialog, int id) {
                            // Remember that the notes for this version were seen
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("currentVersion", mVersion);
                            // apply writes in the background; the in-memory preferences already
                            // hold the new value for any later read.
                            editor.apply();
                            // cancel dismisses the dialog.
                            dialog.cancel();
                        }
                    });
            dialogBuilder.show();
        }
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     * */
    private void displayView(int position) {
        // update the main content by replacing fragments

        String title;
        // For the header and for entries that launch another activity, selectedPosition keeps this
        // initial value from getSelectedItemId and title keeps the current action bar title, so
        // the highlight and title stay unchanged.
        long selectedPosition;

        // Falls back to an empty string when the action bar has no title yet.
        title = (getSupportActionBar().getTitle() != null) ?
                getSupportActionBar().getTitle().toString() : "";

        selectedPosition = mDrawerList.getSelectedItemId();

        // Positions match the order built in setupNavigationDrawer. Cases 1 to 5 replace
        // mSelectedFragment; cases 6 to 8 start another activity and leave the current fragment in
        // place.
        switch (position) {
            case 0: // this a section header

                break;

            case 1:
                    // A new fragment instance is created on every selection, so choosing the
                    // current screen again rebuilds it from scratch.
                    mSelectedFragment = new SongCatalogFragment();
                    title = navMenuTitles[0];

                    selectedPosition = position;

                break;

            case 2:

                    mSelectedFragment = new SetlistFragment();
                    title = navMenuTitles[1];

                    selectedPosition = position;
                break;

            case 3:
                    mSelectedFragment = new TagListFragment();
                    // Index 7 is read for drawer position 3, matching the third item added in
                    // setupNavigationDrawer.
                    title = navMenuTitles[7];

                    selectedPosition = position;

                break;

            case 4:

                    mSelectedFragment = new LyricSearchFragment();
                    title = navMenuTitles[2];

                    selectedPosition = position;

                break;

            case 5:

                    mSelectedFragment = new SyncFragment();
                    title = navMenuTitles[3];

                    selectedPosition = position;

                break;

            case 6:
                    // close this activity and open the preferences
                    finish();

                    // Preferences open with request code 0, after finish() has been called on this
                    // activity.
                    Intent preferencesIntent = new Intent(this,
                            PreferencesActivity.class);

                    startActivityForResult(preferencesIntent, 0);

                break;

            case 7:

                    String helpUrl = "http://help.app-site.example/";

                    // ACTION_VIEW on an http URI lets the system choose a browser; startActivity
                    // throws ActivityNotFoundException when no app can handle it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));

                    startActivity(browserIntent);

                break;

            case 8:

                    Intent purchaseIntent = new Intent(getApplicationContext(),
                            PurchaseActivity.class);

                    // The purchase screen starts with request code 0, and its result returns
                    // through onActivityResult.
                    startActivityForResult(purchaseIntent, 0);

                break;

            default:
                break;
        }

        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked((int)selectedPosition, true);
        // The int cast is needed because setItemChecked and setSelection take int positions while
        // the value comes from a long.
        mDrawerList.setSelection((int)selectedPosition);
        setTitle(title);

        // Closing happens before the fragment swap so the new content is not hidden behind the
        // drawer.
        mDrawerLayout.closeDrawer(mDrawerList);

        // Called for every position, so the header and the launching entries re-apply the current
        // mSelectedFragment; if it is still null, openFragment only logs.
        openFragment(mSelectedFragment);
    }

    /**
     * Package-private so both displayView and the Accounts menu item can use it. A null fragment
     * is logged instead of committed, and any exception during the transaction is caught and
     * logged.
     */
    void openFragment(Fragment selectedFragment) {

        try {
            // replace removes whatever fragment the container holds and adds this one. commit
            // schedules the change rather than running it at once.
            if (selectedFragment != null) {
                // Place the fragment view in the container.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, selectedFragment)
                        .commit();

                // Closes the drawer again for callers, such as the Accounts menu path, that reach
                // here without going through displayView.
                mDrawerLayout.closeDrawer(mDrawerList);

            } else {
                // error in creating fragment
                Log.e("MainActivity", "Error in creating fragment");
            }
        }
        catch (Exception e){
            // Also catches the IllegalStateException that commit throws when called after the
            // activity's state has been saved, so the fragment is simply not shown.
            Log.e("MainActivity", "Error opening fragment");
        }
    }

    /**
     * Overridden to set the title on the support action bar and keep it in mTitle; the framework
     * setTitle is not called. Without an action bar only mTitle changes.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }
    }

    /**
     * Seeds one genre, four artists, four songs, a break and a sample setlist linking them. It
     * runs while the activity-private createsamples preference is "no" and no song named Amazing
     * Grace exists. The preference is set to "yes" afterwards either way, so the check runs at
     * most once per install as long as the write succeeds.
     */
    private void createSampleSongs(){

        //***************************************************************
        //Create sample songs if it has not been done yet.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        // Use a key, "createsamples" , to inform the app your sample songs have been added.
        if(preferences.getString("createsamples", "no").equals("no")){

            // For this to work if the sample songs are deleted, the preferences string "createsamples" must be changed to "no"

            Song song = SongDBAdapter.getSongFromName(getContentResolver(), "Amazing Grace");

            // The name lookup stops duplicates when the samples already exist but the preference
            // was lost or reset.
            if(song == null){
                long sampleGenreId;

                long sampleArtistId;

                long sampleArtistId2;
                long sampleArtistId3;
                long sampleArtistId4;

                long songId;
                long songId2;
                long songId3;

                // The genre and the first artist are inserted before the try block, so they stay
                // in the database even when reading a lyric resource fails.
                sampleGenreId = GenreDBAdapter.insertGenre(getContentResolver(), "Blues", -1);

                sampleArtistId = ArtistDBAdapter.insertArtist(getContentResolver(), "Eddie Green", -1, true);

                // The try covers the raw resource reads, which throw IOException. A failure
                // partway through leaves every row inserted so far and skips the rest.
                try {

                    // Create songs with lyrics
                    String eddie_green_song_lyrics = FileUtilities.getStringFromRawResource(this, R.raw.sample_good_man);

                    // Each song is given a fresh UTC date taken just before it is built.
                    Date system_date = DateConverter.getCurrentUTCDate();

                    // Songs are only built here. They are inserted later, in setlist order,
                    // because each setlist link needs the id insertSong returns rather than this
                    // -1L.
                    Song sampleEddieGreenSong = new Song(-1L, "A Good Man Is Hard to Find", 0, sampleArtistId, sampleGenreId, 90, 230, "", 0, eddie_green_song_lyrics, "sample_user", 0, "A", -1, system_date);

                    sampleArtistId2 = ArtistDBAdapter.insertArtist(getContentResolver(), "A. A. Chapman", -1, true);

                    String a_a_chapman_song_lyrics = FileUtilities.getStringFromRawResource(this, R.raw.sample_got_the_blues);

                    system_date = DateConverter.getCurrentUTCDate();

                    Song sampleAAChapmanSong = new Song(-1L, "Oh Aint I Got the Blues!", 0, sampleArtistId2, sampleGenreId, 100, 260, "", 0, a_a_chapman_song_lyrics, "sample_user", 0, "G", -1, system_date);

                    sampleArtistId3 = ArtistDBAdapter.insertArtist(getContentResolver(), "Al Bernard", -1, true);

                    String read_em_and_weep_song_lyrics = FileUtilities.getStringFromRawResource(this, R.raw.sample_read_em_weep);

                    system_date = DateConverter.getCurrentUTCDate();

                    Song readEmAndWeepSong = new Song(-1L, "Read 'Em and Weep", 0, sampleArtistId3, sampleGenreId, 100, 260, "", 0, read_em_and_weep_song_lyrics, "sample_user", 0, "C", -1, system_date);

                    sampleArtistId4 = ArtistDBAdapter.insertArtist(getContentResolver(), "John Newton", -1, true);

                    String amazing_grace_song_lyrics = FileUtilities.getStringFromRawResource(this, R.raw.sample_amazing_grace);

                    system_date = DateConverter.getCurrentUTCDate();

                    Song amazingGraceSong = new Song(-1L, "Amazing Grace", 0, sampleArtistId4, sampleGenreId, 100, 260, "", 0, amazing_grace_song_lyrics, "sample_user", 0, "F", -1, system_date);

                    // Create a break to display in the sample Setlist
                    system_date = DateConverter.getCurrentUTCDate();

                    // The break differs from the songs: its third argument is 1, artist and genre
                    // are -1, and both lyrics and key are empty.
                    Song breakSong = new Song(-1L, "End of set 1", 1, -1, -1, 0, 0, "", 0, "", "sample_user", 0, "", -1, system_date);

                    // Create the sample setlist
                    SetlistItem sampleSetlist = new SetlistItem(-1L, "Sample Setlist");

                    // The returned setlist id ties every SetlistSong row below to this setlist.
                    long sampleSetlistId = SetlistDBAdapter.insertSetlist(getContentResolver(), sampleSetlist, true);

                    // Create SetlistSongs which tie songs to setlists
                    SetlistSong sampleSetlistSong;

                    // After inserting songs add them to the setlist in the correct order
                    songId = SongDBAdapter.insertSong(getContentResolver(), amazingGraceSong, true);
                    // The fourth argument runs 1 to 5 over all five rows. The fifth runs 1, 2,
                    // then -1 for the break, then continues 3 and 4, so the break is left out of
                    // that count.
                    sampleSetlistSong = new SetlistSong(-1L, sampleSetlistId, songId, 1, 1);
                    SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), sampleSetlistSong);

                    songId2 = SongDBAdapter.insertSong(getContentResolver(), sampleAAChapmanSong, true);
                    sampleSetlistSong = new SetlistSong(-1L, sampleSetlistId, songId2, 2, 2);
                    SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), sampleSetlistSong);

                    songId3 = SongDBAdapter.insertSong(getContentResolver(), breakSong, true);
                    // The break takes slot 3 in the fourth argument and -1 in the fifth.
                    sampleSetlistSong = new SetlistSong(-1L, sampleSetlistId, songId3, 3, -1);
                    SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), sampleSetlistSong);

                    // Each insert reassigns songId3 before use, so reusing it after the break is
                    // harmless.
                    songId3 = SongDBAdapter.insertSong(getContentResolver(), sampleEddieGreenSong, true);
                    sampleSetlistSong = new SetlistSong(-1L, sampleSetlistId, songId3, 4, 3);
                    SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), sampleSetlistSong);

                    songId = SongDBAdapter.insertSong(getContentResolver(), readEmAndWeepSong, true);
                    sampleSetlistSong = new SetlistSong(-1L, sampleSetlistId, songId, 5, 4);
                    SetlistSongDBAdapter.insertSetlistSong(getContentResolver(), sampleSetlistSong);

                } catch (IOException e) {
                    // The failure is only printed; the code after the catch still marks the
                    // samples as created.
                    e.printStackTrace();
                }
            }

            //*****************************************************************************
            //Sample creation done or has been created in the past

            // Get SharedPreferences
            SharedPreferences.Editor editor = preferences.edit();

            //Inform the app that we have created the sample songs, to prevent duplicating them
            editor.putString("createsamples", "yes");
            // commit writes synchronously, so the flag is saved before onCreate goes on; it is set
            // even when the song already existed or a read failed.
            editor.commit();
        }

        //***************************************************************

    }

    /**
     * Reads this device's log, keeps its tail and offers it through a share chooser with a fixed
     * subject. Any failure in reading or sending is printed and swallowed.
     */
    protected void onSendDiagnostics() {

        try
        {
            ArrayList<String> commandLine = new ArrayList<>();

            // -d to dump and exit.
            commandLine.add("logcat");
            // With -d, logcat writes what is currently buffered and exits, which makes the read
            // loop below end.
            commandLine.add("-d");

            // Id of application.
            commandLine.add("com.app.slh");

            // Get the log of the application.
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));

            // Passing an argument array to exec runs logcat directly without a shell, so no
            // quoting is needed.
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();

            String line;

            // readLine drops the line endings, so LOG_LINE_SEPARATOR is appended after each line
            // to keep the log's line breaks.
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(LOG_LINE_SEPARATOR);
            }

            String mailText = "";

            // Get only the last 10000 characters
            if (log.length() > 10000) {
                // Keeps only the last 10000 characters, the newest entries. A 25000-character log
                // becomes substring(15000), so characters 15000 through 24999 are kept; a
                // 9000-character log is kept whole.
                mailText = mailText
                        .concat(log.substring(log.length() - 10000));
            } else {
                mailText = mailText.concat(log.toString());
            }

            // ACTION_SEND with the text as EXTRA_TEXT lets the user pick any app that accepts
            // shared content.
            Intent sendEmail = new Intent(Intent.ACTION_SEND);

            sendEmail.setType("plain/text");

            // shown as the chooser title
            String to = "dev@app-site.example";

            //enter subject
            sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Setlist Helper Logs");

            sendEmail.putExtra(Intent.EXTRA_TEXT, mailText);

            // createChooser always shows the picker, with the string as its title; the subject was
            // set above.
            startActivity(Intent.createChooser(sendEmail, to));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Only logged; restored history is not turned into a purchase state here.
        Log.d("MainActivity", "onPurchaseHistoryRestored: " );
    }

    @Override
    public void onBillingError(int errorCode, String errorMessage) {
        // Only logged. The user sees nothing, and purchase state stays as onCreate found it.
        Log.d("MainActivity", "onBillingError: " + errorCode + " - " + errorMessage );
    }

    @Override
    public void onBillingInitialized() {

        // Runs once the billing client is ready. It records at most one product, with
        // lyricandsetlist checked before setlist, and then reopens the catalog so the screen
        // reflects the new purchase state.
        Log.d("MainActivity", "onBillingInitialized: " );
        if(billingManager!=null) {
            // Both ownership flags are read first; when both are true the else-if means only
            // lyricandsetlist is recorded.
            boolean lyricSetlistPurchased = billingManager.hasPurchase("lyricandsetlist");
            boolean setlistPurchased = billingManager.hasPurchase("setlist");

            if (lyricSetlistPurchased) {
                Purchase purchase = billingManager.getPurchase("lyricandsetlist");
                if (purchase != null) {
                    // The purchase is written through the content resolver, mApp then reloads its
                    // purchase info, and displayView(1) rebuilds the catalog fragment with the
                    // updated state.
                    PurchaseActivity.updateAppPurchaseState(this.getContentResolver(), "lyricandsetlist", purchase);
                    mApp.updatePurchaseInfo();
                    displayView(1);
                }
            } else if (setlistPurchased) {
                Purchase purchase = billingManager.getPurchase("setlist");
                if (purchase != null) {
                    PurchaseActivity.updateAppPurchaseState(this.getContentResolver(), "setlist", purchase);
                    mApp.updatePurchaseInfo();
                    displayView(1);
                }
            }
        }
    }

    @Override
    public void onProductPurchased(String productId, Purchase purchase) {
        Log.d("MainActivity", "onProductPurchased: " + productId);
        // The product id comes straight from the billing callback, so any product id is recorded,
        // not only the two checked in onBillingInitialized.
        PurchaseActivity.updateAppPurchaseState(this.getContentResolver(), productId, purchase);

        mApp.updatePurchaseInfo();
        // Reopening position 1 replaces the current screen with a fresh catalog, so unlocked
        // content shows up without restarting the app.
        displayView(1);
    }

    // Shows the Sync result as a toast
    private static class SyncHandler extends Handler {

        /**
         * The activity is held through a WeakReference, so a message still waiting in the queue
         * does not keep a destroyed activity in memory.
         */
        private final WeakReference<Activity> mActivity;

        SyncHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been garbage collected, and the message is
            // then ignored.
            Activity activity = mActivity.get();

            if (activity != null) {
                // Success needs both arg1 equal to RESULT_OK and a non-null obj; any other
                // combination shows the failure toast.
                if((msg.arg1 == Activity.RESULT_OK) && (msg.obj != null)) {
                    Toast.makeText(activity, activity.getString(R.string.goodsync), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Built during field initialization, before onCreate. The no-argument Handler constructor
     * binds to the looper of the thread creating the activity, the main thread, so handleMessage
     * runs there.
     */
    private final SyncHandler mSyncHandler = new SyncHandler(this);

    private boolean isNetworkConnected() {
        // getActiveNetworkInfo is called twice, and the result is true only when there is an
        // active network and it reports itself connected; with no active network it returns false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isConnected());
    }
}
