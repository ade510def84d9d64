/*
 * Hosts FileChooserFragment full screen, with a back arrow in the action bar. onCreate reads the
 * mode flags from the intent extras, builds the fragment with them and swaps it into
 * fragment_content, then asks for storage permission if write access is missing. When the user
 * grants it, onRequestPermissionsResult calls the fragment's doLoad, so the fragment can load once
 * it is allowed to read storage.
 */
package com.app.slh.fileExplorer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.MyApplication;
import com.app.slh.R;

public class FileChooserActivity extends AppCompatActivity {

    public static final int MY_PERMISSION_READ_WRITE_ACCESS = 1;
    FileChooserFragment mFileChooserFragment;
    MyApplication mApp;
    boolean isDirectory = false;
    /**
     * Stays true only when the intent carries no extras at all; if any extras are present, a
     * missing key reads as false.
     */
    boolean mSDCardOnly = true;
    boolean mDropBoxOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mApp = (MyApplication) getApplication();
        mApp.initTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_chooser_parent);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isDirectory = extras.getBoolean("isDirectory", false);
            mSDCardOnly = extras.getBoolean("sdCardOnly", false);
            mDropBoxOnly = extras.getBoolean("dropBoxOnly", false);
        }
        // support back arrow
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mFileChooserFragment = FileChooserFragment.newInstance(isDirectory, mSDCardOnly, mDropBoxOnly);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment is already in fragment_content, including one restored
        // after the activity is recreated.
        fragmentTransaction.replace(R.id.fragment_content,mFileChooserFragment);
        fragmentTransaction.commit();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // FLAG_FORCE_NOT_FULLSCREEN is cleared first because it would otherwise override
        // FLAG_FULLSCREEN and keep the screen decorations visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only write access is checked, but read and write are requested together in one prompt.
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSION_READ_WRITE_ACCESS);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar back arrow closes this activity instead of navigating to a parent
                // screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // If permission was already granted in onCreate, no request is made and doLoad is not
            // called from here.
            case MY_PERMISSION_READ_WRITE_ACCESS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result, for write access, decides this; mFileChooserFragment
                    // is set in onCreate before the request, so it is non-null here.
                    mFileChooserFragment.doLoad();
                }
            }
        }
    }
}
