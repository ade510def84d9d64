/*
 * Creates or edits one setlist row through the content resolver. The launching intent supplies the
 * row URI and id. populateFields copies that row into the text fields, checkbox and date/time
 * pickers. The save button builds ContentValues in saveState and then either inserts or updates,
 * depending on whether a URI is known. The URI and id are kept in the saved instance state so they
 * survive the activity being recreated.
 */
package com.app.slh;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.app.slh.contentprovider.SetlistProvider;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.SetlistItem;

import java.util.Calendar;
import java.util.Date;

public class SetlistEdit extends Activity {

    private EditText mSetlistNameText;
    private EditText mGiglocationText;
    private DatePicker mGigDate;
    private TimePicker mGigTime;
    private Long mRowId;
    private CheckBox mDepreciated;
    private MyApplication mApp = null;
    /**
     * Null means a new setlist. saveState then inserts a row and keeps the returned URI, so any
     * later save in this instance updates that same row.
     */
    private Uri mSetlistUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Initialize application class
        mApp = ((MyApplication) getApplication());
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setlist_edit);
        setTitle(R.string.editsetlist);

        mSetlistNameText = (EditText) findViewById(R.id.edit_setlistname);
        mGiglocationText = (EditText) findViewById(R.id.edit_giglocation);
        mGigDate = (DatePicker) findViewById(R.id.edit_gigdate);
        mGigTime = (TimePicker) findViewById(R.id.edit_gigtime);
        mDepreciated = (CheckBox) findViewById(R.id.depreciated);

        Button confirmButton = (Button) findViewById(R.id.btnsave);
        Button cancelButton = (Button) findViewById(R.id.btncancel);

        // Values restored from saved state are used only when the intent has no extras. When
        // extras exist they replace both values, and the row is read again from the provider.
        mRowId = savedInstanceState == null ? null : (Long) savedInstanceState.getSerializable("_id");
        mSetlistUri = savedInstanceState == null ? null : (Uri) savedInstanceState.getParcelable("vnd.android.cursor.item/setlist");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSetlistUri = extras.getParcelable("vnd.android.cursor.item/setlist");
            // getLong returns 0 when the _id key is absent.
            mRowId = extras != null ? extras.getLong("_id") : null;
            populateFields(mSetlistUri);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveState();
                setResult(RESULT_OK);
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void populateFields(Uri setlistUri) {
        String[] projection = SetlistDBAdapter.allColumsProjection;
        Cursor cursor = getContentResolver().query(setlistUri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // Any exception while reading the row or filling the widgets is caught and ignored.
            // Widgets filled before the failure keep their new values, the rest keep their layout
            // defaults, and the cursor is still closed afterwards.
            try {
                SetlistItem setlist = SetlistDBAdapter.getSetlistItemFromCursor(cursor);
                String name = setlist.getName();
                mSetlistNameText.setText(name);
                // The row id is stored as the name field's tag.
                mSetlistNameText.setTag(mRowId);
                mDepreciated.setChecked(setlist.getDeprecated() != 0);
                mGiglocationText.setText(setlist.getGigLocation());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(setlist.getGigDate());
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                day = day != 0 ? day : 1;
                // Calendar.MONTH and DatePicker both count months from 0, so the month is passed
                // through unchanged.
                mGigDate.updateDate(year, month, day);
                // Only SDK levels above M use setHour and setMinute. Level M itself takes the else
                // branch with the older setters.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    mGigTime.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    mGigTime.setMinute(calendar.get(Calendar.MINUTE));
                } else {
                    mGigTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    mGigTime.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
            } catch (Exception exp) {
            }
            cursor.close();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mRowId may be null for a new setlist, and putSerializable stores the null as it is.
        outState.putParcelable("vnd.android.cursor.item/setlist", mSetlistUri);
        outState.putSerializable("_id", mRowId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void saveState() {
        String name = mSetlistNameText.getText().toString();
        String giglocation = mGiglocationText.getText().toString();
        Long deprecated = mDepreciated.isChecked() ? 1L : 0L;
        Calendar gigDate = Calendar.getInstance();
        // Calendar.getInstance starts from the current time, so the second and millisecond fields
        // keep their current values; only the date, hour and minute come from the pickers.
        gigDate.set(Calendar.YEAR, mGigDate.getYear());
        gigDate.set(Calendar.MONTH, mGigDate.getMonth());
        gigDate.set(Calendar.DAY_OF_MONTH, mGigDate.getDayOfMonth());
        // getCurrentHour returns 0 to 23 whatever the picker's 12- or 24-hour display, which
        // matches HOUR_OF_DAY.
        gigDate.set(Calendar.HOUR_OF_DAY, mGigTime.getCurrentHour());
        gigDate.set(Calendar.MINUTE, mGigTime.getCurrentMinute());
        Date currentDate = DateConverter.getCurrentUTCDate();
        // The current UTC date is stored along with the picker date converted to a Date.
        ContentValues setlistValues = SetlistDBAdapter.getSetlistContentValues(name, currentDate, 0L, "", giglocation, gigDate.getTime(), deprecated, 0L);
        if (mSetlistUri == null) {
            mSetlistUri = getContentResolver().insert(SetlistProvider.CONTENT_URI, setlistValues);
        } else {
            getContentResolver().update(mSetlistUri, setlistValues, null, null);
        }
    }
}
