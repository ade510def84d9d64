/*
 * Shows one song on the lyric screen. The song row is loaded by the id in the fragment arguments.
 * Its ChordPro text is turned into HTML by ChordProParser and shown in an AutoScrollWebView, or an
 * attached PDF or image is shown instead, or a break card is shown for non-zero song types.
 * Auto-scroll, pedal scrolling, zoom, transpose and per-part font styles work by injecting
 * window.* JavaScript into the loaded page, and their values are saved through SongDBAdapter or
 * default SharedPreferences. Action modes started on the host LyricActivity drive speed, zoom,
 * transpose and font editing. Many paths cast getActivity() to LyricActivity, so the fragment must
 * be hosted there.
 */
package com.app.slh.Fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.print.PrintHelper;

import com.app.slh.Adapter.ColorPickerAdapter;
import com.app.slh.ChordProParser;
import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.LyricEdit;
import com.app.slh.LyricSearchActivity;
import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.SongEdit;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.controls.AutoScrollWebView;
import com.app.slh.controls.TouchImageView;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.fileExplorer.DbxFile;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.DropboxFileDownloader;
import com.app.slh.fileExplorer.FileChooserActivity;
import com.app.slh.fileExplorer.UriHelpers;
import com.app.slh.helpers.PdfDocumentAdapter;
import com.app.slh.model.Artist;
import com.app.slh.model.PrintSettings;
import com.app.slh.model.PrintSettingsLyricHelper;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.services.SyncService;
import com.app.slh.supertoasts.library.SuperActivityToast;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.FileUtilities;
import com.app.slh.utility.OnSwipeTouchListener;
import com.app.slh.utility.SystemUtil;
import com.app.slh.utility.TimeUtil;
import com.app.slh.utility.UserInterfaceUtil;
import com.app.slh.utility.Utilities;
import com.dropbox.core.v2.DbxClientV2;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.IPDFLayoutView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements several callback interfaces so one object can receive web-view scroll events, Radaee
 * PDF view events, Dropbox download completion, the file-source choice from FileUtilities and the
 * lyric-visibility dialog result. Of the PDF callbacks, only blank tap and double tap do anything;
 * they route into the same full-screen and play-toggle logic as taps on the web view.
 */
public class LyricFragment extends Fragment implements AutoScrollWebView.IScrollFinish, IPDFLayoutView.PDFLayoutListener, DropboxFileDownloader.IDropboxDownloader, FileUtilities.IFileSelector, LyricActivity.LyricVisibilityListener {

	/**
	 * Container for the break card, which replaces the lyric area when the song type is not 0. It
	 * shows the name, length and notes.
	 */
	View mBreakView;
	public Song mSong;
	TextView mSongNameView;
	TextView mSongLengthView;
	TextView mSongNotesView;
	/**
	 * Request code shared by the lyric editor and the lyric search screen. When either returns,
	 * onActivityResult reloads the song row and rebuilds the page.
	 */
	public static final int UPDATE_LYRICS = 3;
    public static final int INSERT_SEARCH_LYRICS = 4;

    /**
     * Stops the timer-driven scroll when the "com.app.slh.lyrics.StopAutoscroll" action is
     * broadcast. It is registered at the end of onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver stopAutoscrollReceiver;

    /**
     * Pause toast and countdown. Both are set together by LyricScrollManager.pauseScrolling and
     * exist only while a pause requested by the page is counting down.
     */
    SuperActivityToast mPauseToast = null;
	CountDownTimer mPauseTimer;
	/**
	 * Scroll timer. Non-null exactly while auto-scroll runs, which is all that isAutoScrolling
	 * checks. It is cancelled and cleared by stopAutoScroll, onStop and onDestroy.
	 */
	private Timer mTimer;

	/**
	 * Handles the "continue" button on the pause toast. It cancels the countdown so onFinish will
	 * not start a second scroll timer, then resumes scrolling at once.
	 */
	private final SuperActivityToast.OnButtonClickListener onButtonClickListener = new SuperActivityToast.OnButtonClickListener() {

		@Override
		public void onClick(View view, Parcelable token) {
			if (mPauseTimer != null) {
				mPauseTimer.cancel();
			}
			startAutoScroll();
			mPauseTimer = null;
		}

	};

    TextView mFontName;
    ImageButton mBtnChangeFont;
    ImageView mFontColor;
    ImageView mFontBackgroundColor;
    Button mFontColorButton;
    TextView mFontColorResetLink;
    Button mFontBackgroundColorButton;
    TextView mFontBackgroundColorResetLink;

    CheckBox mBoldCheckbox;
    CheckBox mItalicCheckbox;
    SeekBar mSeekbar;
    Spinner mLyricPartSpinner = null;
    TextView mFontSizeText;
    /**
     * Index of the song part picked in the spinner. getSelectedPrintSetting maps it to one
     * PrintSettings entry, so the order here must match the spinner labels built in
     * populateLyricPreferences.
     */
    int mSelectedSongPart = 0;
    /**
     * Working copy of the font settings while the font-preferences action mode is open; null at
     * all other times. getSelectedPrintSetting returns null when this is null, and most edit
     * handlers then do nothing.
     */
    PrintSettingsLyricHelper mTempPrintSettings = null;
    /**
     * Committed font settings. processLyrics replaces them from preferences on every render, and
     * the action mode copies the working copy back into them when it ends.
     */
    PrintSettingsLyricHelper mPrintSettings = new PrintSettingsLyricHelper();

	AutoScrollWebView mLyricView = null;
	PostItNotePopup mPostItNote = null;
	TouchImageView mImageView = null;

	/**
	 * Radaee PDF view and document. The document is created in onCreateView. IsOpened() on it
	 * decides PDF mode for the menu, pedal scrolling, scroll speeds and each auto-scroll tick.
	 */
	private PDFLayoutView m_vPDF = null;
	private Document m_doc = null;
	/**
	 * Used to poll every 100 ms until the PDF view is on screen, so a saved zoom and position can
	 * be applied. onDestroy removes any pending post.
	 */
	private Handler m_handlerPDFShown = new Handler();
	private Runnable m_runnablePDFShown = null;

	View mNoLyricLayout = null;
	Button mNoLyricEditButton = null;
    Button mSearchButton = null;
    Button mDocumentButton = null;
    TextView mNoLyricText = null;

	View mLyricLayout = null;
	View mLyricPreferences = null;
	
	/**
	 * True only when the fragment was opened from a setlist (see updateSetlistSongInfo). It gates
	 * every show or hide of the song info bar.
	 */
	Boolean mShowSongInfo = false;
	View mViewSongInfo = null;
	TextView mTextSongName = null;
	TextView mSongCount = null;
	TextView mTextNextSongName = null;

	/**
	 * Options read from preferences. mUseLegacyZoom is set inside processLyrics, so code that runs
	 * before the first processLyrics call sees its initial false.
	 */
	Boolean mZoomWithWordWrap = true;
	Boolean mPageSections = false;
    boolean mUseLegacyScrolling = false;
    boolean mStartAutoScroll = false;
	boolean mUseLegacyZoom = false;
	
	/**
	 * Ids and positions passed in newInstance. A value of -1 for the setlist fields means the song
	 * is not being shown from a setlist.
	 */
	long mSongID = -1;
	long mSetlistSongID = -1;
	long mSetlistID = -1;
	long mSequenceNum = -1;
	long mDisplaySequenceNum = -1;
	/**
	 * Index into the array from getScrollSpeeds, not a delay. startAutoScroll reloads it from the
	 * database and brings out-of-range values back inside the array.
	 */
	int mAutoScrollSpeed = 6;
	/**
	 * Transpose step count. It is shown as the transpose action mode title and passed as the first
	 * argument of window.convert.
	 */
	long mTranspose = 0;
	/**
	 * Zoom step for the non-legacy zoom, kept between 1 and 27 by incrementScale and
	 * decrementScale. A stored 0 means the default of 7 is used.
	 */
	long mLyricsScale = 7;
	String mTransposeSign = "#"; // # or b

	boolean mShowRemoveSavedZoom = false;
    boolean mShowMetronome = false;
	int mAnchorCount = 1;
	int mDeviceWidth = 0;
	/**
	 * Chooses whether a color picked in ColorDialogFragment becomes the font color (true) or the
	 * background color (false). It is set by showColorDialog before the dialog opens.
	 */
	boolean mChangeFontColor = true;

    MyApplication mApp;

    private DbxClientV2 mDbxClient;

    /**
     * Sharp or flat marker for transpose. It starts as "#" and is not changed in this class.
     */
    public String getTransposeSign() {
		return mTransposeSign;
	}

    public long getSongID() {
        return mSongID;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @SuppressWarnings("NullableProblems")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view;

        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		try {
			view = inflater.inflate(R.layout.lyric_view, container, false);
		} catch (Exception e) {
			return null;
		}

		// Creating the PDF document is wrapped so that a failure in the PDF library only logs and
		// the text view still works. m_doc or m_vPDF can then stay null.
		try {
			m_doc = new Document();
			m_vPDF = view.findViewById(R.id.pdfview);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), String.format("Could not load radee PDF viewer. Error:%s", e.getMessage()));
		}
		mImageView = view.findViewById(R.id.imageview);
		mLyricView = view.findViewById(R.id.lyricsview);
		mNoLyricLayout = view.findViewById(R.id.nolyricssection);
		mNoLyricEditButton = view.findViewById(R.id.editlyricsbutton);
		mSearchButton = view.findViewById(R.id.searchbutton);
		mDocumentButton = view.findViewById(R.id.documentbutton);
		mNoLyricText = view.findViewById(R.id.nolycirstext);
		mLyricLayout = view.findViewById(R.id.lyriclayout);
		mLyricPreferences = view.findViewById(R.id.lyric_preferences_section);

		mViewSongInfo = view.findViewById(R.id.songinfo);
		mSongCount = view.findViewById(R.id.songcount);
		mTextSongName = view.findViewById(R.id.songtitle);
		mTextNextSongName = view.findViewById(R.id.nextsongtitle);
		
		mBreakView = view.findViewById(R.id.breakview);
		mSongNameView = view.findViewById(R.id.breakname);
		mSongLengthView = view.findViewById(R.id.songlength);
		mSongNotesView = view.findViewById(R.id.notes);
		
		// Makes LyricScrollManager callable from page script as SCROLLMANAGER, which lets the page
		// ask for a timed pause in auto-scroll.
		mLyricView.addJavascriptInterface(new LyricScrollManager(), "SCROLLMANAGER");
		
		// onTouch passes every event to the gesture detector and returns its result. The swipe
		// overrides below only return true.
		mLyricView.setOnTouchListener(new OnSwipeTouchListener() {

			private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					SystemUtil.isTablet(getActivity());
					
					// On a single tap, the top-left hot spot zooms out, the top-right hot spot
					// zooms in, and a tap anywhere else shows or hides the action bar and song
					// info bar.
					int isHotspotTapped = isHotSpotTapped(e);
					if( isHotspotTapped == 0 ) {
						decrementScale();
						return false;
					}
					else if( isHotspotTapped == 1 ) {
						incrementScale();
						return false;
					}
					else {
						toggleFullScreen();
					}

					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent event) {
					// A double tap toggles play only outside the hot spots, so tapping a zoom
					// corner twice quickly changes zoom twice and does not start scrolling.
					int hotSpot = isHotSpotTapped(event);
					if (hotSpot == -1) {
						handleDoubleTap();
					}
					return false;
				}

			});

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

		    public boolean onSwipeRight() {
		    	return true;
		    }

		    public boolean onSwipeLeft() {
		    	
		    	return true;
		    }

		    public boolean onSwipeBottom() {
		    	return true;
		    }

		    public boolean onSwipeTop() {
		    	return true;
		    }

		});

		mApp = (MyApplication) getActivity().getApplication();

		// Display options are read once when the view is created. Toggling page sections from the
		// menu later writes the "page_sections" key and updates mPageSections directly.
		mUseLegacyScrolling = mainPrefs.getBoolean("use_legacy_auto_scroll", false);
        mStartAutoScroll = mainPrefs.getBoolean("start_auto_scroll_on_open", false);
		mZoomWithWordWrap = mainPrefs.getBoolean("zoom_with_word_wrap", true);
		mPageSections = mainPrefs.getBoolean("page_sections",false);

        mFontName = view.findViewById(R.id.font_name);
		mBtnChangeFont = view.findViewById(R.id.btn_change_font);
		mFontColor = view.findViewById(R.id.font_color);
        mFontBackgroundColor = view.findViewById(R.id.font_background_color);
		mFontColorButton = view.findViewById(R.id.font_color_button);
		mFontColorResetLink = view.findViewById(R.id.reset_font_color);
        mFontBackgroundColorButton = view.findViewById(R.id.font_background_color_button);
        mFontBackgroundColorResetLink = view.findViewById(R.id.reset_font_background_color);
        mBoldCheckbox = view.findViewById(R.id.checkbox_bold);
        mItalicCheckbox = view.findViewById(R.id.checkbox_italic);
        mSeekbar = view.findViewById(R.id.seekbar);
        mLyricPartSpinner = view.findViewById(R.id.lyric_part);
        mFontSizeText = view.findViewById(R.id.fontsize);

		// Selecting a song part changes which PrintSettings entry the font controls edit.
		// initLyricPreferencesUI then reloads the checkboxes, seek bar, font name and color
		// swatches from that entry.
		mLyricPartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Log.i(getClass().getName(), String.format("Lyric Spinner Item selected. arg2=%d arg3=%d", arg2, arg3));
				mSelectedSongPart = arg2;
				
				initLyricPreferencesUI();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		mBtnChangeFont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The font chosen here is applied to the live page with changeFontName for the
                // selected part's HTML class. It is only written into the working copy, which is
                // saved when the action mode ends.
                final CharSequence[] items = {"serif", "Arial", "Lucida Console", "Times New Roman", "Verdana", "Sans Serif"};

			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Change the font");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						CharSequence item = items[i];
						mFontName.setText(item);
						PrintSettings printSettings = getSelectedPrintSetting();
						if( printSettings == null ) {
							return;
						}

						mLyricView.loadUrl("javascript:window.changeFontName('" + printSettings.htmlClassName + "','" + item + "');");
						printSettings.FontName = item.toString();
					}
				}).create().show();
			}
		});

		mFontColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showColorDialog(true);
			}
		});

        mFontBackgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColorDialog(false);
            }
        });

		// Clearing a color sets it to the empty string, which initLyricPreferencesUI treats as no
		// custom color. The page is then rebuilt with refreshLyrics, and that rebuild takes its
		// styles from the saved preferences loaded in processLyrics.
		mFontColorResetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrintSettings printSettings = getSelectedPrintSetting();
                if (printSettings == null) {
                    return;
                }

                printSettings.fontColor = "";
                refreshLyrics();
				mFontColorResetLink.setVisibility(View.INVISIBLE);
                mFontColor.setBackgroundColor(0);
            }
        });

        mFontBackgroundColorResetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrintSettings printSettings = getSelectedPrintSetting();
                if (printSettings == null) {
                    return;
                }

                printSettings.fontBackgroundColor = "";
                refreshLyrics();
                mFontBackgroundColorResetLink.setVisibility(View.INVISIBLE);
                mFontBackgroundColor.setBackgroundColor(0);
            }
        });

		// changeFontWeight takes both bold and italic, so the current italic flag is sent with the
		// new bold state. The italic handler below does the same in reverse.
		mBoldCheckbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                PrintSettings printSettings = getSelectedPrintSetting();
                String isItalic = printSettings.IsItalic ? "true" : "false";
				if (((CheckBox) v).isChecked()) {
					printSettings.IsBold = true;
					mLyricView.loadUrl("javascript:window.changeFontWeight('" + printSettings.htmlClassName + "',true," + isItalic + ");");
				} else {
					printSettings.IsBold = false;
					mLyricView.loadUrl("javascript:window.changeFontWeight('" + printSettings.htmlClassName + "',false," + isItalic + ");");
				}
			}
		});

        mItalicCheckbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrintSettings printSettings = getSelectedPrintSetting();
                if (printSettings == null) {
                    return;
                }

                String isBold = printSettings.IsBold ? "true" : "false";

                if (((CheckBox) v).isChecked()) {
                    printSettings.IsItalic = true;
                    mLyricView.loadUrl("javascript:window.changeFontWeight('" + printSettings.htmlClassName + "'," + isBold + ",true);");
                } else {
                    printSettings.IsItalic = false;
                    mLyricView.loadUrl("javascript:window.changeFontWeight('" + printSettings.htmlClassName + "'," + isBold + ",false);");
                }
            }
        });

        // Maps seek bar positions 0 to 6 to CSS size keywords; getFontSizeSeekbarProgress is the
        // reverse mapping. For example, position 4 becomes "large", which is stored in the working
        // copy and sent to changeFontSize for the selected part's class.
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                PrintSettings printSettings = getSelectedPrintSetting();
                if( printSettings == null ) {
                    return;
                }

                String fontSize = "medium";

                // A position outside 0 to 6 keeps the default "medium".
                switch (i) {
                    case 0:
                        fontSize = "xx-small";
                        break;
                    case 1:
                        fontSize = "x-small";
                        break;
                    case 2:
                        fontSize = "small";
                        break;
                    case 3:
                        fontSize = "medium";
                        break;
                    case 4:
                        fontSize = "large";
                        break;
                    case 5:
                        fontSize = "x-large";
                        break;
                    case 6:
                        fontSize = "xx-large";
                        break;
                }

                printSettings.FontSize = fontSize;
                mLyricView.loadUrl("javascript:window.changeFontSize('" + printSettings.htmlClassName + "','" + printSettings.FontSize + "');");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

		// Keeping the web view unfocusable leaves key events, such as those from page-turn pedals,
		// to the activity.
		mLyricView.setFocusable(false); 
		mLyricView.setFocusableInTouchMode(false);

		// JavaScript must be enabled for the injected window.changeFontName, changeViewScale,
		// convert and scrollBy calls to run.
		mLyricView.getSettings().setJavaScriptEnabled(true);
		mLyricView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mLyricView.getSettings().setBuiltInZoomControls(false);
		mLyricView.getSettings().setLoadWithOverviewMode(true);
		
		// Without legacy zoom, sizing is done by the page's changeViewScale. With legacy zoom and
		// word wrap, the wide viewport is turned off so text reflows on pinch.
		if (!mUseLegacyZoom) {
            mLyricView.getSettings().setSupportZoom(false);
            mLyricView.getSettings().setUseWideViewPort(true);
		} else {
			mLyricView.getSettings().setSupportZoom(true);
			if (mZoomWithWordWrap) {
				mLyricView.getSettings().setUseWideViewPort(false);
			} else {
				mLyricView.getSettings().setUseWideViewPort(true);
			}
		}
		mLyricView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// These settings run after the block above. Built-in zoom therefore ends up enabled with
		// its on-screen controls hidden, and setSupportZoom(true) below leaves zoom support on in
		// both branches.
		WebSettings webSettings = mLyricView.getSettings();
		webSettings.setBuiltInZoomControls(true); 
		webSettings.setDisplayZoomControls(false);

		mDeviceWidth = getDeviceWidthInPixels();
		
		// The keys match those written in newInstance. Without arguments, the ids keep -1.
		Bundle args = this.getArguments();
		if (args != null) {
			mSongID = args.getLong("songid");
			mSetlistID = args.getLong("setlistid");
			mSetlistSongID = args.getLong("setlistsongid");
			mSequenceNum = args.getLong("sequencenumber");
			mDisplaySequenceNum = args.getLong("displaysequencenumber");
		}

		webSettings.setSupportZoom(true);

		mNoLyricEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editLyrics();
            }
        });

		// A document whose path resolves to empty opens the picker to attach one. Otherwise the
		// file is handed to an external viewer through openDocument.
		mDocumentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String documentLocation = SongDBAdapter.getDocumentLocation(getActivity()
                        .getContentResolver(), mSongID, mApp.getAllStorageLocations());

				String dropboxPath = DropboxUtil.getDropboxPath(getActivity(), documentLocation);
				if(dropboxPath.isEmpty()) {
					showDocumentPickerDialog();
				}
				else {
					openDocument(getActivity(), dropboxPath);
				}
            }
        });

		mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                searchForLyrics();
			}
		});

		ContentResolver cr = getActivity().getContentResolver();
		
		mLyricView.setScrollFinish(this);
		// A missing row is replaced by a placeholder song with id -1 so later calls on mSong do
		// not fail. Setlist navigation and the saved zoom step are loaded only for a real row.
		mSong = SongDBAdapter.getSongFromID(cr, mSongID);
		if (mSong == null) {
			mSong = new Song(-1l, "Empty Song");
		} else {
                updateSetlistSongInfo(cr);
			mLyricsScale = mSong.getLyricsScale() != 0l ? mSong.getLyricsScale() : 7;
		}

        // The label reflects whether a document path is stored, using the raw location before any
        // path replacement.
        if (mSong.getDocumentLocation().isEmpty()) {
            mDocumentButton.setText(getActivity().getString(R.string.attach_document));
        } else {
            mDocumentButton.setText(getActivity().getString(R.string.open_document));
        }

		// processLyrics also sets which of the lyric, PDF, image, no-lyrics and break views is
		// visible, and opens the PDF or image when one is attached.
		StringBuilder lyricsStringBuffer = processLyrics(mSong);
		
        setPinchAndZoomScale();

		// Loaded with an empty base URL, so the page can only use inline content and the injected
		// script calls.
		mLyricView.loadDataWithBaseURL("",lyricsStringBuffer.toString(), "text/html", "utf-8", "");

		mTranspose = mSong.getTranspose();
		
		// After each page load, auto-scroll starts only when the "start_auto_scroll_on_open"
		// option is on, lyric features are unlocked, and the host activity's current song id is
		// this fragment's song. Fragments built for other songs therefore stay still.
		mLyricView.setWebViewClient(new WebViewClient() {
			private int mIsLoading = 0;
			private boolean mIsRunning = false;
			private float mZoomScale = 0f;
			private final static String REFLOW_TEXT = 
					"javascript:document.getElementsByTagName(\'body\')[0].style.width=window.innerWidth+\'px\';";

			@Override
			public void onPageFinished(WebView view, String url) {
				LyricActivity activity = (LyricActivity) getActivity();
				if (activity != null) {
				    if( mStartAutoScroll && mApp.getIsLyricsFeaturesEnabled() ) {
                        if (activity.mSongID == mSongID) {
                            startAutoScroll();
                        }
                    }
				}
			}
		});

        // Any component that broadcasts this action stops the timer-driven scroll. A registration
        // error is logged, and the view is still returned.
        IntentFilter intentFilter = new IntentFilter("com.app.slh.lyrics.StopAutoscroll");
        stopAutoscrollReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               stopAutoScroll();
            }
        };

        try {
            ContextCompat.registerReceiver(getContext(), stopAutoscrollReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        }
        catch(Exception ex) {
            Log.e("LyricFragment", "Error registering autoscroll receiver");
        }

		return view;
	}

    /**
     * Applies only with legacy zoom. A scale stored in the song's blob takes priority over the
     * plain web view scale. A non-zero result such as 150 becomes setInitialScale(150), a 150
     * percent start, and also enables the "remove zoom" menu item.
     */
    public void setPinchAndZoomScale() {
        if (mUseLegacyZoom) {
            long webScale = SongDBAdapter.getWebViewScale(getActivity().getContentResolver(), mSongID);
            Map<String, String> scales = SongDBAdapter.getBlob(getActivity().getContentResolver(), mSongID);

            if (scales.size() > 0) {
                webScale = (int) Long.parseLong(scales.get("scale"));
                mShowRemoveSavedZoom = true;
            }

            if (webScale != 0l) {
                mLyricView.setInitialScale(new BigDecimal(webScale).intValueExact());
                mShowRemoveSavedZoom = true;
            }
        }
    }

    /**
     * Fills the setlist bar. The previous song goes on the left as "< name" and the next on the
     * right as "name >"; a neighbour that exists but whose song row is missing blanks its label.
     * The position counter, such as "3/12", is shown only for type-0 songs. Outside a setlist the
     * bar is hidden and mShowSongInfo is cleared.
     */
    public void updateSetlistSongInfo(ContentResolver cr) {
        if (mSetlistID != -1 && mSequenceNum != -1) {
            SetlistSong nextSong = SetlistSongDBAdapter.getNextSetlistSong(cr, mSequenceNum, mSetlistID);
            SetlistSong prevSong = SetlistSongDBAdapter.getPrevSetlistSong(cr, mSequenceNum, mSetlistID);

            if (nextSong != null) {
                Song nextSongObj = SongDBAdapter.getSongFromID(cr, nextSong.getSongID());
                if (nextSongObj != null) {
                    mTextNextSongName.setText(String.format("%s >", nextSongObj.getName()));
                } else {
                    mTextNextSongName.setText("");
                }
            }

            if (prevSong != null) {
                Song prevSongObj = SongDBAdapter.getSongFromID(cr, prevSong.getSongID());
                if (prevSongObj != null) {
                    mTextSongName.setText(String.format("< %s", prevSongObj.getName()));
                } else {
                    mTextSongName.setText("");
                }
            }

            if (mSong.getSongType() == 0) {
                long setlistSongCt = SetlistSongDBAdapter.getSetlistSongCount(getActivity(), mSetlistID, false);
                mSongCount.setText(String.format("%d/%d", mDisplaySequenceNum, setlistSongCt));
            } else {
                mSongCount.setText("");
            }

            mShowSongInfo = true;
        } else {
            mViewSongInfo.setVisibility(View.GONE);
            mShowSongInfo = false;
        }
    }

	/**
	 * Returns 0 for the top-left hot spot, a 250 by 250 pixel square, and 1 for the top-right
	 * strip, the last 200 pixels of width within the top 250 pixels; otherwise it returns -1. For
	 * example, on a 1080 pixel wide display a tap at x=900, y=100 returns 1 because 900 > 880.
	 */
	private int isHotSpotTapped(MotionEvent e) {
		SystemUtil.isTablet(getActivity());
		DisplayMetrics dm = new DisplayMetrics();
	    ((Activity)getContext()).getWindowManager()
				.getDefaultDisplay()
				.getMetrics(dm);

	    int TOP_LEFT_HOT_SPOT_HEIGHT = 250; 
	    int TOP_RIGHT_HOT_SPOT_WIDTH = 200;
	    int displayWidth = dm.widthPixels - TOP_RIGHT_HOT_SPOT_WIDTH;

        // hot spots are always in the top corners
		// 0 = top left; 1 = top right; -1 = not a hot spot
		if (e.getX() < TOP_LEFT_HOT_SPOT_HEIGHT && e.getY() < TOP_LEFT_HOT_SPOT_HEIGHT) {
			return 0;
		}

		if (e.getX() > displayWidth && e.getY() < TOP_LEFT_HOT_SPOT_HEIGHT) {
			return 1;
		}

		return -1;

	}
	
	/**
	 * Keeps the song info bar in step with the action bar when the fragment resumes: if the
	 * platform action bar is hidden, the bar is hidden too. Errors are only logged.
	 */
	public void hideSongNameBarIfNeeded() {
		try {
			Activity activity = getActivity();
			if (activity != null) {
				ActionBar ab = activity.getActionBar(); 
				if (ab != null) {
				    if (!ab.isShowing()) {
				    	if (mShowSongInfo) {
				    	    mViewSongInfo.setVisibility(View.GONE);
				    	}
				    }
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Could not hide the song name bar");
		}
	}

	/**
	 * Does nothing unless the "double_tap_to_start_actions" option is on. In both branches the
	 * activity's play-button actions run with false. If scrolling was active, the action bar is
	 * shown again; otherwise any pending pause countdown and its toast are cleared first and the
	 * screen goes full.
	 */
	private void handleDoubleTap() {
		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean isDoubleTapToPlayEnabled = mainPrefs.getBoolean("double_tap_to_start_actions", true);

		// Start auto-scroll if it's not going and stop if it is.
		boolean isCurrentlyScrolling = isAutoScrolling();
		if (isCurrentlyScrolling) {
			if (isDoubleTapToPlayEnabled) {
				FragmentActivity fragmentActivity = getActivity();
				if (fragmentActivity instanceof LyricActivity) {
					((LyricActivity) fragmentActivity).executePlayButtonActions(false);
				}
				showFullScreen(true);
			}
		} else {
			if (isDoubleTapToPlayEnabled) {
				// The toast is created together with the countdown, so it is dismissed here
				// whenever a countdown is pending.
				if (mPauseTimer != null) {
					mPauseTimer.cancel();
					mPauseTimer = null;
					mPauseToast.dismiss();
					mPauseToast = null;
				}
				FragmentActivity fragmentActivity = getActivity();
				if (fragmentActivity instanceof LyricActivity) {
					((LyricActivity) fragmentActivity).executePlayButtonActions(false);
				}
				showFullScreen(false);
			}
		}
	}

	/**
	 * true brings back the support action bar and, inside a setlist, the song info bar; false
	 * hides both. Errors from a missing action bar are only logged.
	 */
	private void showFullScreen(Boolean showFullScreen) {
		try {
            if (showFullScreen) {
                if (mShowSongInfo) {
                    mViewSongInfo.setVisibility(View.VISIBLE);
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            } else {
				if (mShowSongInfo) {
					mViewSongInfo.setVisibility(View.GONE);
				}
				((AppCompatActivity) getActivity()).getSupportActionBar().hide();
			}
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), "Could not toggle full screen");
		}
	}

	/**
	 * Shows or hides the action bar and song info bar based on the action bar's current state.
	 * Page-section mode turns this off so taps do not change the layout.
	 */
	private void toggleFullScreen() {
        if (mPageSections) {
            return;
        }

        try {
            if (!((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
                if (mShowSongInfo) {
                    mViewSongInfo.setVisibility(View.VISIBLE);
                }
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            } else {
				if (mShowSongInfo) {
					mViewSongInfo.setVisibility(View.GONE);
				}
				((AppCompatActivity) getActivity()).getSupportActionBar().hide();
			}
		} catch(Exception e) {
			Log.e(getClass().getSimpleName(), "Could not toggle full screen");
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        hideSongNameBarIfNeeded();
    }

	 /**
	  * Stops the web view's own scrolling. The timer-driven scroll held in mTimer is cancelled in
	  * onStop.
	  */
	 @Override
	 public void onPause() {
	 	super.onPause();

		if (mLyricView != null) {
			mLyricView.stopAutoScroll();
		}
	 }

	/**
	 * Loads the controls from the selected part's settings. The highlight part only has colors, so
	 * its font, size, bold and italic controls are made invisible, which keeps the layout in
	 * place. An empty color string shows a blank swatch and hides the reset link.
	 */
	private void initLyricPreferencesUI() {
        PrintSettings printSettings = getSelectedPrintSetting();

        if( printSettings == null ) {
            return;
        }

        if( printSettings.htmlClassName.equals("highlight")) {
            mBoldCheckbox.setVisibility(View.INVISIBLE);
            mFontName.setVisibility(View.INVISIBLE);
            mItalicCheckbox.setVisibility(View.INVISIBLE);
            mSeekbar.setVisibility(View.INVISIBLE);
            mBtnChangeFont.setVisibility(View.INVISIBLE);
            mFontSizeText.setVisibility(View.INVISIBLE);
        }
        else {
            mBoldCheckbox.setVisibility(View.VISIBLE);
            mFontName.setVisibility(View.VISIBLE);
            mItalicCheckbox.setVisibility(View.VISIBLE);
            mSeekbar.setVisibility(View.VISIBLE);
            mBtnChangeFont.setVisibility(View.VISIBLE);
            mFontSizeText.setVisibility(View.VISIBLE);
        }

        mBoldCheckbox.setChecked(printSettings.IsBold);
        mFontName.setText(printSettings.FontName);
        mItalicCheckbox.setChecked(printSettings.IsItalic);

        int progressValue = getFontSizeSeekbarProgress(printSettings.FontSize);
        mSeekbar.setProgress(progressValue);

        if( !printSettings.fontColor.isEmpty()){
            // Color.parseColor throws on a string it cannot parse, so stored colors must be in a
            // form it accepts, such as the picker values.
            mFontColor.setBackgroundColor(Color.parseColor(printSettings.fontColor));
            mFontColorResetLink.setVisibility(View.VISIBLE);
        }
        else {
            mFontColor.setBackgroundColor(0);
			mFontColorResetLink.setVisibility(View.INVISIBLE);
        }

        if( !printSettings.fontBackgroundColor.isEmpty()){
            mFontBackgroundColor.setBackgroundColor(Color.parseColor(printSettings.fontBackgroundColor));
            mFontBackgroundColorResetLink.setVisibility(View.VISIBLE);
        }
        else {
            mFontBackgroundColor.setBackgroundColor(0);
            mFontBackgroundColorResetLink.setVisibility(View.INVISIBLE);
        }
	}

    /**
     * Reverse of the seek bar mapping: a CSS size keyword gives a position from 0 to 6. Any other
     * string falls back to 3 ("medium").
     */
    private int getFontSizeSeekbarProgress(final String fontSize) {
        if(fontSize.equals("xx-small")) {
            return 0;
        }
        else if(fontSize.equals("x-small")) {
            return 1;
        }
        else if(fontSize.equals("small")) {
            return 2;
        }
        else if(fontSize.equals("medium")) {
            return 3;
        }
        else if(fontSize.equals("large")) {
            return 4;
        }
        else if(fontSize.equals("x-large")) {
            return 5;
        }
        else if(fontSize.equals("xx-large")) {
            return 6;
        }

        return 3;
    }

    /**
     * Index order: 0 lyric text, 1 chords, 2 section headers, 3 title, 4 subtitle, 5 comments, 6
     * tablature, 7 highlights. This matches the spinner labels. Any other index gives lyric text,
     * and null is returned outside the preferences mode.
     */
    private PrintSettings getSelectedPrintSetting() {
        if( mTempPrintSettings == null ) {
            return null;
        }

        switch (mSelectedSongPart) {
            case 0:
                return mTempPrintSettings.lyrictext;
            case 1:
                return mTempPrintSettings.songchords;
            case 2:
                return mTempPrintSettings.songpart;
            case 3:
                return mTempPrintSettings.songtitle;
            case 4:
                return  mTempPrintSettings.songSubTitle;
            case 5:
                return  mTempPrintSettings.comments;
            case 6:
                return  mTempPrintSettings.tablatureText;
            case 7:
                return mTempPrintSettings.highlights;
            default:
                return mTempPrintSettings.lyrictext;
        }
    }
	
	@SuppressWarnings("unchecked")
	public void populateLyricPreferences() {
		Activity activity = getActivity();
		CharSequence[] dialogPrefer = {
                activity.getString(R.string.lyricfont),
                activity.getString(R.string.chordfont),
                activity.getString(R.string.sectionheaderfont),
                activity.getString(R.string.songtitlefont),
                activity.getString(R.string.songsubtitlefont),
                activity.getString(R.string.comment),
                activity.getString(R.string.tablaturefont),
                activity.getString(R.string.highlight_texts)};

        ArrayAdapter<CharSequence> s1Adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, dialogPrefer);
        mLyricPartSpinner.setAdapter(s1Adapter);
	}
	
	/**
	 * Rebuilds the page from mSong. A non-zero stored transpose is then reapplied with
	 * window.convert, passing the step count and whether sharps are preferred.
	 */
	private void refreshLyrics() {
		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean isTransposeSharp = mainPrefs.getBoolean("is_transpose_sharp", true);
		StringBuilder lyricsStringBuffer;
		
		lyricsStringBuffer = processLyrics(mSong);
		mLyricView.loadDataWithBaseURL("", lyricsStringBuffer.toString(), "text/html", "UTF-8", "");
		long songTranspose = mSong.getTranspose();
		if (songTranspose != 0l) {
			String transpose = String.format("%d", songTranspose);
			String isSharp = "false";
			if (isTransposeSharp) {
				isSharp = "true";
			}
			mLyricView.loadUrl("javascript:window.convert('" + transpose + "'," + isSharp + ");");
		}
	}
	
	/**
	 * Chooses how the song is shown and returns its HTML. Side effects: view visibility, opening
	 * the PDF or image, reloading mPrintSettings and mUseLegacyZoom, setting a dark background,
	 * and creating the post-it popup. A null song shows a toast and returns an empty builder. HTML
	 * is built for every song type, even when a document or break card is what is visible.
	 */
	public StringBuilder processLyrics(Song song) {
		StringBuilder lyricsStringBuffer = new StringBuilder();
		
		mAnchorCount = 1;
		if (song == null) {
			Toast.makeText(getActivity(), "Could not process the lyrics. Please contact us at support@lyricsapp.example and tell us what this message says", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(), String.format("No song when trying to process the lyrics after activity result. SongId:%d", mSongID));
			return lyricsStringBuffer;
		}
		if (song.getSongType() == 0) {
			// A type-0 song with no lyric text and no document shows the no-lyrics panel with its
			// edit, search and attach buttons.
			if (song.getLyrics().equals("") && song.getDocumentLocation().isEmpty()) {
			    mNoLyricLayout.setVisibility(View.VISIBLE);
				mLyricLayout.setVisibility(View.GONE);
				mLyricView.setVisibility(View.GONE);

				String noLyricsText = String.format(getResources().getString(R.string.nolyrics), song.getName());
				mNoLyricText.setText(noLyricsText);
			} else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean shouldLoadDocument = prefs.getBoolean("document_display", true);
				// The stored location is first mapped onto the current storage locations and then
				// through the Dropbox path mapping. The image, PDF and URI checks all use that
				// final path.
				String documentLocation = SongDBAdapter.getReplacementFilePath(song.getDocumentLocation(), mApp.getAllStorageLocations());
                String tmpDocumentLocation = DropboxUtil.getDropboxPath(getActivity(), documentLocation);
				boolean isImage = FileUtilities.isFileAnImage(getContext(), tmpDocumentLocation);
				boolean isPDF = FileUtilities.isFileAPDF(getContext(), tmpDocumentLocation);
				boolean isUri = UriHelpers.isPathUri(tmpDocumentLocation);

				// PDFs are embedded only when the "document_display" option is on; images are
				// always shown. A PDF with the option off falls through to the text view.
				if (((isPDF && shouldLoadDocument) || isImage)) {
					try {
						if (isPDF) {
							try {
								// A content URI is read fully into memory and opened with OpenMem.
								// A file path is opened directly. If reading the URI fails, the
								// byte array stays null.
								if (isUri) {
									m_vPDF.setVisibility(View.VISIBLE);
									ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
									Uri pdfUri = Uri.parse(documentLocation);
									byte[] docData = null;
									try (InputStream stream = cr.openInputStream(pdfUri)) {
										docData = IOUtils.toByteArray(stream);
									} catch (FileNotFoundException f) {
										Log.i("Error", "File not found exception");
									} catch (IOException e) {
										Log.i("Error", "IO exception");
									}

									m_doc.OpenMem(docData, null);
								} else {
									m_doc.Open(tmpDocumentLocation, null);
								}

								m_vPDF.PDFOpen(m_doc, this);
								if (m_vPDF != null) {
									// wait until the PDF view is shown, then restore the saved zoom and position
									m_runnablePDFShown = new Runnable() {
										public void run() {
											if (m_vPDF.isShown()) {
												ContentResolver cr = getActivity()
														.getContentResolver();
												Map<String, String> scales = SongDBAdapter.getBlob(cr, mSongID);
												int scrollX = 0;
												int scrollY = 0;
												float scale = 0.0f;
												if (scales != null && scales.size() > 0) {
													String scaleStr = scales.get("scale");
													String scrollXstr = scales.get("x");
													String scrollYstr = scales.get("y");

													if (scaleStr != null) {
                                                        long scaleLong = Long.parseLong(scaleStr);
                                                        scale = (int) scaleLong / 10000.0f;
                                                    }

                                                    if (scrollXstr != null) {
                                                        scrollX = (int) Float.parseFloat(scrollXstr);
                                                    }

                                                    if (scrollYstr != null) {
                                                        scrollY = (int) Float.parseFloat(scrollYstr);
                                                    }
												}

												if (scale != 0.0f) {
													m_vPDF.PDFSetZoom(scale, 0, 0);
													m_vPDF.vScrollBy(scrollX, scrollY);
													m_handlerPDFShown.removeCallbacks(this);
													return;
												}
											} else
												m_handlerPDFShown.postDelayed(
														m_runnablePDFShown, 100);
										}
									};

									m_handlerPDFShown.postDelayed(m_runnablePDFShown, 100);
								}

								// The PDF view lives inside the lyric layout, so that layout stays
								// visible while the web view is hidden.
								mLyricLayout.setVisibility(View.VISIBLE);
								mLyricView.setVisibility(View.GONE);
								mNoLyricLayout.setVisibility(View.GONE);
								mBreakView.setVisibility(View.GONE);
							} catch (Exception e) {
								Log.e(getClass().getSimpleName(), String.format("Could not load radee PDF document. Error:%s", e.getMessage()));
							}

						} else if (isImage) {
                            try {
                                // A local file is decoded downsampled to the screen size and then
                                // rotated according to its EXIF orientation tag. A content URI is
                                // passed straight to the image view without either step.
                                if (!isUri) {
                                    // Get device display dimensions
                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    int screenWidth = size.x;
                                    int screenHeight = size.y;

                                    Bitmap bitmap = ShrinkBitmap(tmpDocumentLocation, screenWidth, screenHeight);

                                    Bitmap orientedBitmap = getRotatedBitmap(tmpDocumentLocation, bitmap);
                                    mImageView.setImageBitmap(orientedBitmap);
                                } else {
                                    mImageView.setImageURI(Uri.parse(tmpDocumentLocation));
                                }

                                mImageView.setVisibility(View.VISIBLE);

                                // set the size
                                float currentScale = SongDBAdapter.getWebViewScale(getActivity().getContentResolver(), mSongID);
                                currentScale /= 100;

                                if (currentScale != 0) {
                                    mImageView.setZoom(currentScale);
                                }
                            } catch (OutOfMemoryError exc) {
                                Log.e(getClass().toString(), String.format("The bitmap is too large contact support for help: %s", exc.getMessage()));
                            }
                        }
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(), String.format("Could not load document. Error:%s", e.getMessage()));
						e.printStackTrace();
					}
				} else {

					// Text mode: the web view shows the generated HTML.
					mLyricView.setVisibility(View.VISIBLE);
                    mLyricLayout.setVisibility(View.VISIBLE);
					mNoLyricLayout.setVisibility(View.GONE);
					mBreakView.setVisibility(View.GONE);
				}
			}
		} else {
			// Break card for songs whose type is not 0. The fields are filled from the mSong
			// field, not from the song parameter.
			mBreakView.setVisibility(View.VISIBLE);
			mNoLyricLayout.setVisibility(View.GONE);
			mLyricLayout.setVisibility(View.GONE);
			mLyricView.setVisibility(View.GONE);
			mSongNameView.setText(mSong.getName());
			mSongLengthView.setText(TimeUtil.convertTimeToString(mSong.getSongLength()));
			mSongNotesView.setText(mSong.getNotes());
		}
		
		mPrintSettings = getPrintSettingsFromPreferences(getActivity());
		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		boolean isTransposeSharp = mainPrefs.getBoolean("is_transpose_sharp", true);
		mUseLegacyZoom = mainPrefs.getBoolean("use_legacy_pinch_zoom", false);
		boolean isShowLyricsEnabled = mainPrefs.getBoolean("show_lyric_chords", true);
		boolean isShowTitleEnabled = mainPrefs.getBoolean("show_title", true);
		boolean isShowSongKeyEnabled = mainPrefs.getBoolean("show_key", true);
		boolean isShowTempoEnabled = mainPrefs.getBoolean("show_tempo", true);

		boolean isShowLyrics = false;
		boolean isShowChords = false;

		// When "show_lyric_chords" is on, both lyrics and chords are forced on. Only when it is
		// off are the separate "show_lyrics" and "show_chords" options read.
		if (isShowLyricsEnabled) {
			isShowLyrics = isShowLyricsEnabled;
		} else {
			isShowLyrics = mainPrefs.getBoolean("show_lyrics", true);
		}
		
		if (isShowLyricsEnabled) {
			isShowChords = isShowLyricsEnabled;
		} else {
			isShowChords = mainPrefs.getBoolean("show_chords", true);
		}
			
		// The parser is given the theme, the sharp preference, the current font settings,
		// page-section mode, legacy zoom and the device width, so all of these affect the
		// generated HTML.
		boolean isUsingLightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT ? true : false;
		ChordProParser parser = new ChordProParser(getActivity(), isUsingLightTheme, isTransposeSharp, mPrintSettings, mPageSections, mUseLegacyZoom);
		lyricsStringBuffer = parser.processLyrics(song, isShowTitleEnabled , isShowLyrics, isShowChords, isShowSongKeyEnabled, isShowTempoEnabled, mDeviceWidth);

        if (!isUsingLightTheme) {
            mLyricView.setBackgroundColor(Color.BLACK);
        }
		
		// Only the first popup note the parser found is turned into a PostItNotePopup.
		if (parser.PopupList.size() > 0) {
			FragmentActivity activity = getActivity();
			mPostItNote = new PostItNotePopup(activity, mLyricView, parser.PopupList.get(0));
		}
		return lyricsStringBuffer;
	}

    /**
     * Two-pass decode: the first stream is read only for the image bounds, which set the sample
     * size; a second stream then decodes the scaled bitmap. A failed decode shows a toast and
     * returns null.
     */
    private Bitmap getBitmapFromUri(Uri imageUri, int screenWidth, int screenHeight) {
		Bitmap bitmap = null;
		try {
			InputStream stream1 = getActivity().getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream1, null, options);
			options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);
			options.inJustDecodeBounds = false;
			InputStream stream2 = getActivity().getContentResolver().openInputStream(imageUri);
			bitmap = BitmapFactory.decodeStream(stream2, null, options);
			if (bitmap == null) {
				Toast.makeText(getActivity().getBaseContext(), "Image is not Loaded", Toast.LENGTH_SHORT).show();
				return null;
			}
			stream2.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException nU) {
			nU.printStackTrace();
		}

		return bitmap;
	}

    /**
     * Returns the sampling factor needed to bring the image near the requested size. Each
     * dimension's ratio is rounded and the smaller one is used. For example, a 4000 by 3000 image
     * for 1080 by 1920 gives round(3000/1920)=2 and round(4000/1080)=4, so 2. Images already
     * within bounds give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                               int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(halfHeight, halfWidth);
        }

        return inSampleSize;
    }
	
	/**
	 * Downsamples a file so it fits the given size. Each ratio is rounded up, and the larger one
	 * is used. For example, a 4000 by 3000 image on a 1080 by 1920 screen gives ceil(1.56)=2 and
	 * ceil(3.70)=4, so inSampleSize is 4, which the decoder may round down to a power of two.
	 */
	Bitmap ShrinkBitmap(String file, int width, int height){

		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bmpFactoryOptions);

		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight/(float)height);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth/(float)width);

		if (heightRatio > 1 || widthRatio > 1){
			if (heightRatio > widthRatio){
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, bmpFactoryOptions);
	}
	
	/**
	 * Returns a copy of the bitmap rotated by 90, 180 or 270 degrees according to the EXIF
	 * orientation tag; other tags give an unrotated copy. It returns null for a null path or when
	 * the EXIF data cannot be read.
	 */
	private Bitmap getRotatedBitmap(String UriPath, Bitmap bitmap) {
		Matrix matrix = new Matrix();
        ExifInterface ei;
        Bitmap rotatedBitmap = null;
        try {
			if (UriPath != null) {
                ei = new ExifInterface(UriPath);
			} else {
				ei = null;
			}
            if(ei != null) {
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.preRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.preRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.preRotate(270);
                        break;
                }
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        return rotatedBitmap;
	}
	
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        setHasOptionsMenu(true);
        if (mApp != null) {
            mApp.updatePurchaseInfo();
        }
    }
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean isTransposeSharp = mainPrefs.getBoolean("is_transpose_sharp", true);
	    switch(requestCode) {
		    case UPDATE_LYRICS:
				try {
					ContentResolver cr = getActivity().getContentResolver();
					mSong = SongDBAdapter.getSongFromID(cr, mSongID);
					if (mSong != null) {
						refreshLyrics();

					}
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Could not process the lyrics. Please contact us at support@lyricsapp.example and tell us what this message says", Toast.LENGTH_LONG).show();
					Log.e(getClass().getSimpleName(), String.format("No song when trying to proces the lyrics after activity result. SongId:%d, Error:%s", mSongID, e.getMessage()));
				}
				break;

			// Request code 101, document attach. On success the file is stored on the song and the
			// button switches to "open". The menu is rebuilt even when the user cancels.
			case 101:
				try {
				    if (resultCode == Activity.RESULT_OK) {
						AttachFileToSong(data, false);

                        mDocumentButton.setText(getActivity().getString(R.string.open_document));
					}

                    // Show or Hide the action menu item "Open Document", "Attach Document"
                    getActivity().invalidateOptionsMenu();
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Could not select file. Please contact us at support@lyricsapp.example and tell us what this message says", Toast.LENGTH_LONG).show();
					Log.e(getClass().getSimpleName(), String.format("Problem selecting file. Error:%s", mSongID, e.getMessage()));
				}
				break;
				
			// Request code 102, audio attach. Playback starts at once only for files not marked
			// "[DROPBOX"; those are downloaded first by AttachFileToSong. The audio player option
			// is switched on and the player is shown either way.
			case 102:
                if (resultCode == Activity.RESULT_OK) {
                    String audioLocation = AttachFileToSong(data, true);

                    SharedPreferences.Editor editor = mainPrefs.edit();
                    editor.putBoolean("showaudioplayer", true);
                    editor.apply();

                    // show the audio player
                    LyricActivity activity = (LyricActivity) getActivity();
                    activity.showAudioPlayer(true);

					String audioPath = SongDBAdapter.getReplacementFilePath(audioLocation, mApp.getAllStorageLocations());
					String audioFileLocation = DropboxUtil.getDropboxPath(getActivity(), audioPath);

					// play the audio
					Artist artist = ArtistDBAdapter.getArtistByID(activity.getContentResolver(), mSong.getArtistID());
					String artistName = artist != null ? artist.getName() : "";
					if (!StringUtils.contains(audioLocation, "[DROPBOX")) {
						activity.playNewSong(mSongID, audioFileLocation, mSong.getName(), artistName, "", false);
					}

                    // Show or Hide the action menu item "Open Audio", "Attach Audio"
                    getActivity().invalidateOptionsMenu();
                }
				break;
	    }

	    // If one of the services is purchased this will refresh all of the purchases for the app
        mApp.updatePurchaseInfo();
	}
	 
	/**
	 * Saves a picked file as the song's document or audio. On Android 10 and later, a returned URI
	 * is copied into the app's directory and has no revision. Otherwise the path and Dropbox
	 * revision come from the chooser's extras. An empty path, or any exception, returns "".
	 * Otherwise the raw path is returned.
	 */
	private String AttachFileToSong(Intent data, Boolean changeAudio) {
        try {
			Uri uri = data.getData();
            String fileName = "";
			String filePath;
			String revision;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
                fileName = UriHelpers.getFileName(getContext(), uri);
                filePath = FileUtilities.copyFileToSetlistHelperDirectory(getContext(), uri);
                revision = "";
            } else {
                Bundle bundle = data.getExtras();
                filePath = bundle.getString("filepath", "");
                revision = bundle.getString("dbx_file_revision", "");
            }

            if (filePath.length() != 0) {
                ArrayList<DbxFile> files = new ArrayList<>();
                // Paths marked "[DROPBOX" are queued for download. The redraw then happens in
                // onFinishDownloading rather than here.
                if (filePath.contains("[DROPBOX")) {
					files.add(new DbxFile(filePath, revision, mSongID, changeAudio ? DbxFile.AUDIO_FILE : DbxFile.DOCUMENT_FILE));
                }

				if (changeAudio) {
					// Stored paths go through setReplacementFilePath, the reverse of the
					// getReplacementFilePath lookup used when reading.
					mSong.setaudioLocation(SongDBAdapter.setReplacementFilePath(filePath, mApp.getAllStorageLocations()));
					mSong.setAudioFileName(fileName);
					mSong.setDbxAudioRev(revision);
                } else {
					mSong.setDocumentLocation(SongDBAdapter.setReplacementFilePath(filePath, mApp.getAllStorageLocations()));
					mSong.setDbxDocumentRev(revision);
					mSong.setDocumentFileName(fileName);
				}

				// The lyric text produced by updateLyricsFromSong is put back on mSong before the
				// row is written, so the saved song carries that text.
				String lyrics = SongDBAdapter.updateLyricsFromSong(getActivity().getContentResolver(), mSong);
				mSong.setLyrics(lyrics);

				SongDBAdapter.updateSong(getActivity().getContentResolver(), getSongID(), mSong, true, true);

                if (files.size() > 0) {
                    // The download starts only if a Dropbox access token exists. Without one, the
                    // page is not redrawn here.
                    if (MyApplication.getAccessToken(getContext()) != null) {
                        DropboxFileDownloader downloader = new DropboxFileDownloader(getActivity(),
                                DropboxClientFactory.getClient(), files);
                        downloader.delegate = LyricFragment.this;
                        downloader.execute();
                    }
                } else {
					processLyrics(mSong);
				}


                return filePath;
            }
		} catch (Exception e) {
			Toast.makeText(getActivity(), "Could not select file. Please contact us at support@lyricsapp.example and tell us what this message says", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(), String.format("Problem selecting file. Error:%s", mSongID, e.getMessage()));
		}

		return "";
	}
			
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    
	}
		
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mApp = (MyApplication)getActivity().getApplication();
		menu.clear();

		// Icons for backgrounds with different themes
        boolean isLightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT;

		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean showAudioPlayer = mainPrefs.getBoolean("showaudioplayer", true);
		boolean showMetronome = mainPrefs.getBoolean("showmetronome", false);
		boolean showMetronomeButton = mainPrefs.getBoolean("show_metronome_button", false);
		boolean show_insert_song_button = mainPrefs.getBoolean("show_insert_song_button", true);

		// Scroll, metronome and insert song icons in the action bar
		menu.add(Menu.NONE, R.id.autoscroll, Menu.NONE, R.string.scroll).
				setIcon(isLightTheme ? R.drawable.ic_play : R.drawable.ic_play_dark).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (showMetronomeButton) {
			if (showMetronome) {
				menu.add(Menu.NONE, R.id.menu_hide_metronome, Menu.NONE, R.string.metronome).
						setIcon(isLightTheme ? R.drawable.ic_metronome : R.drawable.ic_metronome_dark).
						setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				menu.add(Menu.NONE, R.id.menu_metronome, Menu.NONE, R.string.metronome).
						setIcon(isLightTheme ? R.drawable.ic_metronome : R.drawable.ic_metronome_dark).
						setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		// The insert-song icon appears only inside a setlist and when the
		// "show_insert_song_button" option is on.
		if (show_insert_song_button && mSetlistID != -1l) {
			menu.add(Menu.NONE, R.id.insert_song, Menu.NONE, R.string.song).
					setIcon(isLightTheme ? R.drawable.ic_insert_song : R.drawable.ic_insert_song_dark).
					setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

        // Add items to the overflow menu
		SubMenu overflowSubMenu = menu.addSubMenu(2, R.id.menu_overflow, 2, "Overflow");

		MenuItem overflowMenuItem;
		overflowSubMenu.add(1, R.id.edit_lyric, 1, R.string.edit);
		overflowSubMenu.add(1, R.id.menu_print, 1, R.string.print);
		if (mSetlistID > -1) {
			overflowSubMenu.add(1, R.id.insert_song, 1, R.string.insert_song);
		}

        // Font, visibility and scale items apply only to generated HTML, so they are left out
        // while a PDF is open. Inside this block the PDF check in the inner condition is always
        // false, so the scale item depends only on legacy zoom being off.
        if (m_doc == null || !m_doc.IsOpened()) {
			overflowSubMenu.add(1, R.id.menu_show, 2, R.string.show_lyric_items);
			overflowSubMenu.add(1, R.id.menu_font_size, 3, R.string.font_sizes);
			if (!mUseLegacyZoom || (m_doc != null && m_doc.IsOpened())) {
				overflowSubMenu.add(1, R.id.change_scale, 4, R.string.changescale);
			}
		}

		// Saving zoom is offered for legacy web zoom and for PDFs. The non-legacy text zoom is
		// saved on every step by incrementScale and decrementScale instead.
		if (mUseLegacyZoom || (m_doc != null && m_doc.IsOpened())) {
			overflowSubMenu.add(1, R.id.menu_save_webview_scale, 4, R.string.savezoom);
			if (mShowRemoveSavedZoom) {
				overflowSubMenu.add(1, R.id.menu_remove_webview_scale, 4, R.string.remove_zoom);
			}
		}

		overflowSubMenu.add(1, R.id.menu_sync, 5, R.string.sync);

        if (m_doc == null || !m_doc.IsOpened()) {
			overflowSubMenu.add(1, R.id.menu_transpose, 6, R.string.transpose);
			overflowSubMenu.add(1, R.id.send_lyrics, 7, R.string.send_lyrics);
		}

		// The audio player toggle appears only when an audio path resolves to a non-empty value.
		String audioLocation = SongDBAdapter.getAudioLocation(getActivity().getContentResolver(), mSongID, mApp.getAllStorageLocations());
		String tmpAudioLocation = DropboxUtil.getDropboxPath(getActivity(), audioLocation);
		if( !tmpAudioLocation.isEmpty() ) {
			if (showAudioPlayer) {
				overflowSubMenu.add(1, R.id.menu_hide_audio_player, 8, R.string.hide_audio_player);
			} else {
				overflowSubMenu.add(1, R.id.menu_show_audio_player, 8, R.string.show_audio_player);
			}
		}

		if (showMetronome) {
			overflowSubMenu.add(1, R.id.menu_hide_metronome, 9, R.string.hide_metronome);
		} else {
			overflowSubMenu.add(1, R.id.menu_metronome, 9, R.string.metronome);
		}

		if (mSong != null && !mSong.getDocumentLocation().isEmpty()) {
			overflowSubMenu.add(1, R.id.menu_open_document, 10 ,R.string.open_document);
		}
		else {
			overflowSubMenu.add(1, R.id.menu_add_document, 10, R.string.attach_document);
		}

		overflowSubMenu.add(1, R.id.menu_add_audio, 11, R.string.attach_audio);
		overflowSubMenu.add(1, R.id.menu_audio_player_pref, 12, R.string.show_audio_player_pref);

		if (mSong != null && !mSong.getYouTubeUrl().isEmpty()) {
			overflowSubMenu.add(1, R.id.menu_play_youtube, 14, R.string.play_youtube);
		}

		overflowMenuItem = overflowSubMenu.getItem();
		overflowMenuItem.setIcon(isLightTheme ? R.drawable.ic_overflow : R.drawable.ic_overflow_dark);
		overflowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Page-section mode is a checkable item whose checkmark mirrors mPageSections. It is
		// hidden while a PDF is open.
		if (m_doc == null || !m_doc.IsOpened()) {
			MenuItem item;
            item = overflowSubMenu.add(Menu.NONE, R.id.menu_page_sections, 15, getString(R.string.page_sections));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			item.setCheckable(true);
			item.setChecked(mPageSections);
        }
	}
	 
	/**
	 * Opens the editor with a lyric template. The UPDATE_LYRICS result reloads the song and
	 * redraws the page.
	 */
	private void editLyrics() {
		Intent intent = new Intent(getActivity(), LyricEdit.class);
		intent.putExtra("_id", mSongID);
		intent.putExtra("vnd.android.cursor.item/setlist", Uri.parse(SongProvider.CONTENT_URI+"/"+ mSongID));
		intent.putExtra("createlyrictemplate", true);
		startActivityForResult(intent, UPDATE_LYRICS);
	}

	public void searchForLyrics() {
        Intent intent = new Intent(getActivity(), LyricSearchActivity.class);
        intent.putExtra("songid", mSongID);
        intent.putExtra("setlistsongid", mSetlistSongID);
        startActivityForResult(intent, UPDATE_LYRICS);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        switch (item.getItemId()) {
          case R.id.edit_lyric:
			editLyrics();
			break;
          // Shows the font panel and starts the font action mode. The mode copies the current
          // settings into a working copy, and the panel is hidden again when the mode ends.
          case R.id.menu_font_size: {
			LyricActivity activity = (LyricActivity)getActivity();
			activity.mLyricPreferencesMode = activity.startSupportActionMode(new ActionModeLyricPreferences());
			mLyricPreferences.setVisibility(View.VISIBLE);
			break;
          }
          case R.id.menu_print:
			createWebPrintJob(mLyricView);
			break;
          // The zoom mode title shows the percentage that ChordProParser gives for the current
          // zoom step.
          case R.id.change_scale: {
			LyricActivity activity = (LyricActivity)getActivity();
			activity.mScrollMode = activity.startSupportActionMode(new ActionModeZoom());
            activity.mScrollMode.setTitle(String.format("%s", ChordProParser.getZoomPercentageValueFrom((int)mLyricsScale)));
			break;
          }
		  case R.id.menu_play_youtube:
			try {
                String mYtUrl = mSong.getYouTubeUrl();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mYtUrl)));
            } catch (Exception e) {
			    Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_youtube_url), Toast.LENGTH_LONG).show();
			}
          	break;
          // A sync starts only when the login token is still valid and no sync service is already
          // running. The result is shown by SyncHandler.
          case R.id.menu_sync:
		    try {
                Boolean isSyncExpired = SyncService.isTokenExpired(getContext());
                if (!isSyncExpired) {
                    if (!SyncService.isMyServiceRunning(getActivity())) {
                        SyncService.syncSetlist(getActivity(), false, new SyncHandler((LyricActivity) getActivity()));
                        Toast.makeText(getContext(), getContext().getString(R.string.startsync), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getContext(), getContext().getString(R.string.could_not_login), Toast.LENGTH_LONG).show();
                }
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@lyricsapp.example if you continue to have problems.", Toast.LENGTH_LONG).show();
				Log.e("syncSetlist", String.format("Could not get prefernces. Error:%s", e.getMessage()));
			}

			break;
          case R.id.send_lyrics:
				showShareLyricsDialog();
				break;
          case R.id.menu_add_document:
			showDocumentPickerDialog();
			break;
          case R.id.menu_open_document:
		  	String documentLocation = SongDBAdapter.getDocumentLocation(getActivity().getContentResolver(), mSongID, mApp.getAllStorageLocations());
			String tmpDocumentLocation = DropboxUtil.getDropboxPath(getActivity(), documentLocation);

			    openDocument(getActivity(), tmpDocumentLocation);
			break;
          case R.id.menu_add_audio:
			showAudioPickerDialog();
			break;
          case R.id.menu_audio_player_pref:
			showAudioPreferencesDialog();
			break;
          case R.id.menu_show_popup_note:
			mPostItNote.show();
			getActivity().invalidateOptionsMenu();
			break;
          case R.id.menu_hide_popup_note:
			mPostItNote.dismissAndSaveVisibility();
			getActivity().invalidateOptionsMenu();
			break;
          // Saves the view's current zoom. For a PDF this is the zoom and scroll position, for an
          // image its zoom, and otherwise the web view scale. This makes the "remove zoom" item
          // appear.
          case R.id.menu_save_webview_scale:
				if (mApp.getIsLyricsFeaturesEnabled()) {
					if (m_doc.IsOpened()) {
						float pdfScale = m_vPDF.PDFGetZoom();
						float pdfX = m_vPDF.PDFGetX();
						float pdfY = m_vPDF.PDFGetY();
						SongDBAdapter.updatePDFImgScale(getActivity().getContentResolver(), mSongID, pdfScale, pdfX, pdfY);
					} else if (mImageView.isShown()) {
						// The image zoom is read twice into the same variable; the second read is
						// the value saved.
						float scale = mImageView.getCurrentZoom();
						scale = mImageView.getCurrentZoom();
						SongDBAdapter.updateWebViewScale(getActivity().getContentResolver(), mSongID, scale);
					} else {
						float scale = mLyricView.getScale();
						SongDBAdapter.updateWebViewScale(getActivity().getContentResolver(), mSongID, scale);
					}

                    mShowRemoveSavedZoom = true;
                    getActivity().invalidateOptionsMenu();
                } else {
                    String title = getActivity().getString(R.string.purchase);
                    String feature = getActivity().getString(R.string.savezoom);
                    String message = String.format(getActivity().getString(R.string.purchase_alert_message), feature);
                    UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
                }

				break;
            // Toggles page-section mode, saves it, rebuilds and reloads the page, and refreshes
            // the menu so the checkmark follows.
            case R.id.menu_page_sections:
					if (mPageSections == false){
						mPageSections = true;
	                  } else {
	                	  mPageSections = false;
	                  }
					SharedPreferences.Editor editor = mainPrefs.edit();
					editor.putBoolean("page_sections", mPageSections);
					editor.apply();
					
					StringBuilder lyricsStringBuffer;
					lyricsStringBuffer = processLyrics(mSong);
					mLyricView.loadDataWithBaseURL("", lyricsStringBuffer.toString(), "text/html", "UTF-8", "");
					
					getActivity().invalidateOptionsMenu();
	                  break;
            // Clears the saved PDF and image scale by writing zeros, then recreates the activity
            // so every view reloads without it.
            case R.id.menu_remove_webview_scale:
				mShowRemoveSavedZoom = false;
				ContentResolver cr = getActivity().getContentResolver();
				if (cr != null) {
					SongDBAdapter.updatePDFImgScale(cr, mSongID, 0.0f, 0.0f, 0.0f);
					// restart the activity
					getActivity().recreate();
				}
            	break;
            // The transpose value is reloaded from the database before the mode opens, so the
            // title starts from the stored step count.
            case R.id.menu_transpose:
				if (mApp.getIsLyricsFeaturesEnabled()) {
					mTranspose = SongDBAdapter.getTransposeValue(getActivity().getContentResolver(), mSong.getID());
					LyricActivity activity = (LyricActivity)getActivity();
					activity.mScrollMode = activity.startSupportActionMode(new ActionModeTranspose());
					activity.mScrollMode.setTitle(String.format("%d", mTranspose));
				} else {
					String title = getActivity().getString(R.string.purchase);
					String feature = getActivity().getString(R.string.transpose);
					String message = String.format(getActivity().getString(R.string.purchase_alert_message), feature);
					UserInterfaceUtil.createPurchaseAlert(getActivity(), title, message);
				}
            	break;
            case R.id.menu_show:
				showLyricItemsDialog();
            	break;
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
                break;
          default:
				break;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Pedal scroll up. Returns false when already at the top so the caller can act on it. For a
	 * PDF, "quarter" and "half" scroll 200 and 500 pixels, and the default goes back one page. For
	 * the web view, they scroll 120 and 240 pixels, and the default pages up.
	 */
	public boolean scrollUp() {
		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String scrollValue = mainPrefs.getString("pedal_scroll_amount", "full page");
		Boolean returnValue = true;

		if (m_doc.IsOpened()) {
			returnValue = true;
			if (scrollValue.equals("quarter")) {
				returnValue = m_vPDF.vScrollBy(0, -200);
			} else if (scrollValue.equals("half")) {
				returnValue = m_vPDF.vScrollBy(0, -500);
			} else {
				int currPage = m_vPDF.PDFGetCurrPage();
				// In full-page mode, a PDF counts as at the top only on page 0 with a vertical
				// offset of 0.
				if (m_vPDF.PDFGetCurrPage() == 0 && m_vPDF.PDFGetY() == 0) {
					returnValue = false;
				} else {
					m_vPDF.PDFGotoPage(currPage - 1);
				}
			}

			return returnValue;
		}

		View v = getView();

		if (v != null) {
		    // This is the same view held in mLyricView. It is looked up again only to call pageUp
		    // on it.
		    AutoScrollWebView wv = (AutoScrollWebView) v.findViewById(R.id.lyricsview);
		    returnValue = true;
		    if (!mLyricView.canScrollVertically(-1)) {
		    	returnValue = false;
		    } else {
		    	if (scrollValue.equals("quarter")) {
		    		mLyricView.scrollBy(0, -120);
		        } else if (scrollValue.equals("half")) {
		        	mLyricView.scrollBy(0, -240);
		        } else {
		        	wv.pageUp(false);
		        }
		    }
		}

		return returnValue;
    }
        
    /**
     * Pedal scroll down. It mirrors scrollUp, returning false once nothing is left to scroll. For
     * a PDF in full-page mode, that means the current page is the last one (page count minus 1).
     */
    public boolean scrollDown() {
    	SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	String scrollValue = mainPrefs.getString("pedal_scroll_amount", "full page");
    	Boolean returnValue = true;

		if (m_doc.IsOpened()) {
			returnValue = true;
			if (scrollValue.equals("quarter")) {
				returnValue = m_vPDF.vScrollBy(0, 200);
			} else if (scrollValue.equals("half")) {
				returnValue = m_vPDF.vScrollBy(0, 500);
			} else {
				int currPage = m_vPDF.PDFGetCurrPage();
				if (m_vPDF.PDFGetCurrPage() == m_vPDF.PDFGetDoc().GetPageCount() - 1) {
					returnValue = false;
				} else {
					m_vPDF.PDFGotoPage(currPage + 1);
				}
			}

			return returnValue;
		}

    	
		View v = getView();

		if (v != null) {
        	AutoScrollWebView wv = (AutoScrollWebView) v.findViewById(R.id.lyricsview);
            returnValue = true;
            
        	if (!mLyricView.compatCanScrollVertically(1)) {
        		returnValue = false;
        	} else {
	        	if (scrollValue.equals("quarter")) {
	        		mLyricView.scrollBy(0, 120);
	        	} else if (scrollValue.equals("half")) {
	        		mLyricView.scrollBy(0, 240);
	        	} else {
	        		wv.pageDown(false);
	        	}
        	}
        }
        
		return returnValue;
    }
	
    /**
     * Starts the scroll action mode and shows the current speed index as its title. The mode's
     * onCreateActionMode also calls startAutoScroll, and each call first cancels the previous
     * timer, so only one timer remains.
     */
    public void startAutoScrollWithActionBar() {
    	LyricActivity activity = (LyricActivity)getActivity();
		activity.mScrollMode = activity.startSupportActionMode(new ActionModeScrollLyric());
		activity.mScrollMode.setTitle(String.format("%d", mAutoScrollSpeed));
		startAutoScroll();
    }
    
    /**
     * Restarts timer-driven scrolling. The speed index is reloaded from the database, and an index
     * outside 1 to length-1 is replaced by length/2+1; with 11 entries, that is 6. The entry at
     * that index is the timer period in milliseconds. Each tick runs AutoScrollTimer_Tick on the
     * UI thread, which moves the content by one pixel.
     */
    public void startAutoScroll() {
		// turn off old timer
		if (isAutoScrolling()) {
			stopAutoScroll(false);
		}
		
		if (getActivity() != null && getActivity().getContentResolver() != null) {
			mAutoScrollSpeed = SongDBAdapter.getAutoScrollSpeed(getActivity().getContentResolver(), mSongID);

			int[] scrollSpeeds = getScrollSpeeds();
			
	        if (mAutoScrollSpeed >= scrollSpeeds.length || mAutoScrollSpeed < 1) {
	        	mAutoScrollSpeed = (scrollSpeeds.length/2) + 1;
	        }
	        
	        int timerDelay = scrollSpeeds[mAutoScrollSpeed];
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					getActivity().runOnUiThread(AutoScrollTimer_Tick);
				}
			}, 0, timerDelay);
		}
    }

	/**
	 * Chooses the delay table. PDFs use the PDF tables, in their legacy or new form; phones
	 * showing text use the small table. Tablets showing text use the legacy or new table depending
	 * on "use_legacy_auto_scroll".
	 */
	private int[] getScrollSpeeds() {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean isTablet = SystemUtil.isTablet(getActivity());
        boolean useLegacyScrollSpeeds = mainPrefs.getBoolean("use_legacy_auto_scroll", false);

        int[] scrollSpeeds = Consts.NEW_SCROLL_SPEEDS;

        if (useLegacyScrollSpeeds) {
            scrollSpeeds = Consts.SCROLL_SPEEDS;
        }

        if (m_doc != null && m_doc.IsOpened()) {
        	if (useLegacyScrollSpeeds) {
        	    scrollSpeeds = Consts.LEGACY_PDF_SCROLL_SPEEDS;
			}
			else {
                scrollSpeeds = Consts.PDF_SCROLL_SPEEDS;
            }
        } else if (!isTablet) {
            scrollSpeeds = Consts.SMALL_SCROLL_SPEEDS;
        }
        return scrollSpeeds;
    }

    public boolean isAutoScrolling() {
    	return mTimer != null;
    }
    
    /**
     * Zooms in one step, up to step 27. A value of 27 or more is first set to 26, so after the
     * increment it stays at 27. The new step updates mSong, is sent to changeViewScale with the
     * device width, and is saved at once. It does nothing under legacy zoom.
     */
    public void incrementScale() {
    	if (mUseLegacyZoom) {
    		return;
		}

		int deviceWidth = getDeviceWidthInPixels();
        if( mLyricsScale >= 27 ) {
            mLyricsScale = 26;
        }

		LyricActivity activity = (LyricActivity)getActivity();
		mLyricsScale += 1;
        if (activity.mScrollMode != null) {
            activity.mScrollMode.setTitle(String.format("%s", ChordProParser.getZoomPercentageValueFrom((int) mLyricsScale)));
        }
		mSong.setLyricsScale(mLyricsScale);
		String cssScaleValue = ChordProParser.getZoomValueFrom((int)mLyricsScale);
		String loadUrlValue = "javascript:window.changeViewScale('" + cssScaleValue + "'," + deviceWidth + ");";
        mLyricView.loadUrl(loadUrlValue);
		SongDBAdapter.updateNewViewScale(getActivity().getContentResolver(), mSongID, mLyricsScale);
	}

	public int getDeviceWidthInPixels() {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)getContext()).getWindowManager()
				.getDefaultDisplay()
				.getMetrics(dm);

		return dm.widthPixels;
	}
	
	/**
	 * Zooms out one step, down to step 1. When the step is 1 or less it is first set to 2, so
	 * after the decrement it is 1; for example, 5 becomes 4. Otherwise it works like
	 * incrementScale.
	 */
	public void decrementScale() {
    	if (mUseLegacyZoom) {
    		return;
		}

		if (mLyricsScale - 1 < 1) {
			mLyricsScale = 2;
		}

		int deviceWidth = getDeviceWidthInPixels();

		LyricActivity activity = (LyricActivity)getActivity();
		mLyricsScale -= 1;
		if (activity.mScrollMode != null) {
			activity.mScrollMode.setTitle(String.format("%s", ChordProParser.getZoomPercentageValueFrom((int)mLyricsScale)));
		}
		mSong.setLyricsScale(mLyricsScale);
		String cssScaleValue = ChordProParser.getZoomValueFrom((int)mLyricsScale);
		String loadUrlValue = "javascript:window.changeViewScale('" + cssScaleValue + "'," + deviceWidth + ");";
		mLyricView.loadUrl(loadUrlValue);
		SongDBAdapter.updateNewViewScale(getActivity().getContentResolver(), mSongID, mLyricsScale);
	}

    /**
     * Raises the speed index by one, up to length-1 of the current table. The new index is saved
     * before startAutoScroll, which reloads it from the database and restarts the timer with the
     * new period.
     */
    public void incrementScroll() {
    	int newScroll = mAutoScrollSpeed + 1;
    	int[] scrollSpeeds = getScrollSpeeds();
    	
    	if (newScroll >= scrollSpeeds.length) {
    		return;
    	}
        
        LyricActivity activity = (LyricActivity)getActivity();
        activity.mScrollMode.setTitle(String.format("%d", newScroll));
        mAutoScrollSpeed = newScroll;
        SongDBAdapter.updateAutoScrollSpeed(getActivity().getContentResolver(), mSongID, mAutoScrollSpeed);
    	
		startAutoScroll();
    }
    
    /**
     * Lowers the speed index by one, down to 1. Index 0 of a speed table is never used.
     */
    public void decrementScroll() {
    	int newScroll = mAutoScrollSpeed - 1;
    	
    	if (newScroll < 1) {
    		return;
    	}
    	
    	LyricActivity activity = (LyricActivity)getActivity();
        activity.mScrollMode.setTitle(String.format("%d", newScroll));
        mAutoScrollSpeed = newScroll;
        SongDBAdapter.updateAutoScrollSpeed(getActivity().getContentResolver(), mSongID, mAutoScrollSpeed);
        
		startAutoScroll();
    }

	public void stopAutoScroll() {
		stopAutoScroll(true);
	}
 	
 	/**
 	 * Cancels and clears the scroll timer. The flag is not read, so both overloads do the same
 	 * thing.
 	 */
 	public void stopAutoScroll(boolean resetScroll) {
 		if (mTimer != null) {
 			mTimer.cancel();
 			mTimer = null;
 		}
 	}
 	
 	@Override
	public void onStop() {
 		super.onStop();
 		if( mPauseTimer != null ) {
 			mPauseTimer.cancel();
 			mPauseTimer = null;
 		}

	 	if (mTimer != null) {
	 		mTimer.cancel();
	 		mTimer = null;
	 	}
 	}

	@Override
	public void onDestroy() {
		try {
			if (mPauseToast != null) {
				mPauseToast.dismiss();
				mPauseToast = null;
			}

			if (m_vPDF != null) {
			    m_vPDF.PDFClose();
            }

			if (m_doc != null) {
                m_doc.Close();
            }
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), String.format("Could not close radee PDF viewer. Error:%s", e.getMessage()));
		}
		getContext().unregisterReceiver(stopAutoscrollReceiver);
		m_handlerPDFShown.removeCallbacks(m_runnablePDFShown);
		super.onDestroy();
		if( mPauseTimer != null ) {
			mPauseTimer.cancel();
			mPauseTimer = null;
		}

		if( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}

		// clean up the image
        BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
        if( drawable != null ) {
            Bitmap bitmap = drawable.getBitmap();
            if( bitmap != null ) {
                bitmap.recycle();
                mImageView.setImageBitmap(null);
            }
        }

		if (mPostItNote != null) {
			mPostItNote.dismiss();
		}
    }
 	
    /**
     * Holds the activity through a weak reference, so a sync result arriving after the activity is
     * gone is dropped instead of keeping it alive. Success means arg1 is RESULT_OK and obj is
     * non-null; anything else shows the failure toast.
     */
    private static class SyncHandler extends Handler {
        private final WeakReference<Activity> mActivity;
        SyncHandler(LyricActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity != null) {
                if (msg.arg1 == Activity.RESULT_OK && msg.obj != null) {
                    Toast.makeText(activity, activity.getString(R.string.goodsync), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Picks the legacy or new position-to-speed table, based on the legacy flag read in
     * onCreateView.
     */
    private int getAutoScrollSpeed(int scrollPosition) {
        if (mUseLegacyScrolling) {
            return getLegacyAutoScrollSpeed(scrollPosition);
        } else {
            return getNewAutoScrollSpeed(scrollPosition);
        }
    }
	public interface ColorDialogListener {
		void userSelectedAValue(String color);
	}
	
	/**
	 * The argument keys must match those read in onCreateView.
	 */
	public static LyricFragment newInstance(long songID, long setlistID, long setlistSongID, long sequenceNumber, long displaySequenceNumber) {
        LyricFragment lyricFrag = new LyricFragment();
        Bundle args = new Bundle();
        args.putLong("songid", songID);
        args.putLong("setlistsongid", setlistSongID);
        args.putLong("sequencenumber", sequenceNumber);
        args.putLong("displaysequencenumber", displaySequenceNumber);
        args.putLong("setlistid", setlistID);

        lyricFrag.setArguments(args);
        return lyricFrag;
    }

	/**
	 * Opens a document in an external app. For a URI, the file counts as found when the string is
	 * non-empty, and the MIME type comes from the URI. For a path, the text after the last dot
	 * gives the type (for example "song.PDF" gives "pdf", then application/pdf), the file must
	 * exist, and a FileProvider URI is used. A missing file shows a toast containing the path.
	 */
	public static void openDocument(Activity activity, String tmpDocumentLocation) {
		Boolean foundFile = false;
		Uri documentUri = Uri.EMPTY;
		String mimeType = "";

		Boolean isUri = UriHelpers.isPathUri(tmpDocumentLocation);

        if (isUri) {
			foundFile = !tmpDocumentLocation.isEmpty();

			documentUri = Uri.parse(tmpDocumentLocation);
			mimeType = UriHelpers.getMimeType(activity, documentUri);
		} else {
			try {
				File f = new File(tmpDocumentLocation);
				String[] filePathData = f.getName().split("\\.");
				String extension = filePathData[filePathData.length - 1];

				MimeTypeMap mime = MimeTypeMap.getSingleton();
				mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());

				foundFile = f.exists();
				documentUri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.app.slh.FileProvider", f);
			} catch (Exception e) {
				Toast.makeText(activity, activity.getString(R.string.no_document_app), Toast.LENGTH_LONG).show();
			}
		}

		if (foundFile) {
			Intent targetShareIntent = new Intent(Intent.ACTION_VIEW);
			targetShareIntent.setDataAndType(documentUri, mimeType);
			targetShareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				// Grants read access so the receiving app can open the FileProvider or content
				// URI.
				targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(targetShareIntent);
			} catch (Exception e) {
				Toast.makeText(activity, activity.getString(R.string.no_document_app), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(activity, String.format(activity.getString(R.string.nodocumentlocation), tmpDocumentLocation), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Request codes 101 and 102 are carried through onSelect into startActivityForResult, and
     * onActivityResult uses them to tell a document from audio.
     */
    void showDocumentPickerDialog() {
        FileUtilities.promptForSelectFile(getActivity(), 101, this);
    }

    void showAudioPickerDialog() {
        FileUtilities.promptForSelectFile(getActivity(), 102, this);
    }

    @Override
    public void onSelect(int source, int selectionCode) {
        if (source == FileUtilities.SOURCE_SYSTEM_PICKER) {
			Intent intent;
			if (selectionCode == 102) {
				intent = FileUtilities.selectAudio(getActivity());
			} else {
                intent = FileUtilities.selectDocument(getActivity());
			}
			startActivityForResult(intent, selectionCode);
        } else {
            Intent intent = new Intent(getActivity(), FileChooserActivity.class);

            // For opening a file, set the extra property isDirectory to false.
            intent.putExtra("isDirectory", false);
			intent.putExtra("sdCardOnly", false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				intent.putExtra("dropBoxOnly", true);
			} else {
				intent.putExtra("dropBoxOnly", false);
			}

			startActivityForResult(intent, selectionCode);
        }
    }

    private void showAudioPreferencesDialog() {
        DialogFragment dialogFragment = LyricActivity.AudioPlayerPrefDialogFragment.newInstance();
        dialogFragment.show(getActivity().getSupportFragmentManager(), "audio_preferences_dialog");
    }

	/**
	 * Emails the song as an attachment. Index 0 regenerates the HTML through processLyrics, which
	 * also re-renders the views; index 1 saves the raw ChordPro text with a "pro" extension. Files
	 * go to the "documents_directory" option or the app's SetlistHelper folder. From Android 7 a
	 * FileProvider URI is attached; before that, a file URI is used. Errors are only printed.
	 */
	protected void shareLyrics(int index) {
		try {
			SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String mFileLoc = mainPrefs.getString("documents_directory", getContext().getFilesDir().getAbsolutePath() + "/SetlistHelper/");
			String mailToAddress = "";
			String savedFilePath;

			if (index == 0) {
				// generate file
				StringBuilder stringBuffer = processLyrics(mSong);
				savedFilePath = Utilities.saveStringToFile(mSong.getName(), "html", mFileLoc, stringBuffer.toString());
			} else {
				savedFilePath = Utilities.saveStringToFile(mSong.getName(), "pro", mFileLoc, mSong.getLyrics().toString());
			}

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			File attachmentFile = new File(savedFilePath);

			// set the type to 'email'
			emailIntent.setType("vnd.android.cursor.dir/email");
			String to[] = {mailToAddress};
			emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

			// the attachment
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.app.slh.FileProvider", attachmentFile);
				emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			} else {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachmentFile));
			}

			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSong.getName()); 
			startActivity(Intent.createChooser(emailIntent, "Sharing lyrics for song " + mSong.getName()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    PrintJob mPrintJob;
    /**
     * Prints after a 500 ms delay. A PDF is printed from the file with PdfDocumentAdapter, and an
     * image is decoded and scaled to fit the page. Anything else is printed from the web view, so
     * the output matches the page as it is shown.
     */
    private void createWebPrintJob(WebView webView) {
        try {
            PrintManager printManager = (PrintManager) getActivity()
                    .getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.app_name) + " Document";
            String documentLocation = SongDBAdapter.getReplacementFilePath(mSong.getDocumentLocation(), mApp.getAllStorageLocations());
			String tmpDocumentLocation = DropboxUtil.getDropboxPath(getActivity(), documentLocation);
            boolean isImage = FileUtilities.isFileAnImage(getContext(), tmpDocumentLocation);
            boolean isPDF = FileUtilities.isFileAPDF(getContext(), tmpDocumentLocation);

            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isPDF) {
                                            PdfDocumentAdapter printAdapter = new PdfDocumentAdapter(getContext(), tmpDocumentLocation);

                                            // Create a print job with name and adapter instance
                                            PrintAttributes jobAttributes = new PrintAttributes.Builder().build();
                                            mPrintJob = printManager.print(jobName, printAdapter, jobAttributes);
                                        } else if (isImage) {
                                            // Use icons and bitmaps
                                            PrintHelper printHelper = new PrintHelper(getActivity());

                                            // Sets the scale mode to matching the print content.
                                            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);

                                            Bitmap bitmap = BitmapFactory.decodeFile(tmpDocumentLocation);
                                            printHelper.printBitmap(mSong.getName(), bitmap);
                                        } else {
                                            // Get a print adapter instance
                                            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

                                            // Create a print job with name and adapter instance
                                            PrintAttributes attributes = new PrintAttributes.Builder().build();
                                            mPrintJob = printManager.print(jobName, printAdapter, attributes);
                                        }
                                    }
                                }
                    , 500);

        }
        catch(Exception ex) {
            Log.e("createWebPrintJob", ex.getLocalizedMessage());
        }
    }

    @Override
    public void onFinishDownloading(Boolean success, String localPath) {
        refreshLyrics();
    }

    @Override
    public void OnPDFBlankTapped(int pageNo) {
        toggleFullScreen();
    }

    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        handleDoubleTap();
        return false;
    }

    @Override
    public void OnPDFAnnotTapped(int pageNo, Page.Annotation annotation) {
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {
    }

    @Override
    public void OnPDFOpen3D(String path) {
    }

    @Override
    public void OnPDFOpenAttachment(String path) {
    }

    @Override
    public void OnPDFOpenJS(String js) {
    }

    @Override
    public void OnPDFOpenMovie(String path) {
    }

    @Override
    public void OnPDFOpenRendition(String path) {
    }

    @Override
    public void OnPDFOpenSound(int[] paras, String path) {
    }

    @Override
    public void OnPDFOpenURI(String uri) {
    }

    @Override
    public void OnPDFPageChanged(int pageNo) {
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, IPDFLayoutView.IVPage page) {
    }

    @Override
    public void OnPDFPageModified(int pageNo) {
    }

    @Override
    public void OnPDFPageRendered(IPDFLayoutView.IVPage page) {
    }

    @Override
    public void OnPDFSearchFinished(boolean found) {
    }

    @Override
    public void OnPDFSelectEnd() {
    }

    @Override
    public void OnPDFTextSelected(String text, float x, float y) {
    }

    @Override
    public void OnPDFZoomEnd() {
    }

    @Override
    public void OnPDFZoomStart() {
    }

    @Override
    public void execute() {
    }

    /**
     * Choosing HTML or ChordPro starts sharing at once and closes the dialog.
     */
    void showShareLyricsDialog() {
		final CharSequence[] items = { getString(R.string.send_lyrics_html), getString(R.string.send_lyrics_chordpro)};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon);

		builder.setTitle(getActivity().getString(R.string.share_lyrics_title));
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				shareLyrics(item);
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	@Override
	public void userChangedLyricVisibility() {
		refreshLyrics();
	}

	/**
	 * One tick of the auto-scroll timer. A PDF is advanced one pixel. Text is scrolled one pixel
	 * natively, or by page script in legacy mode. When no further scrolling is possible, scrolling
	 * stops, the action bar and info bar return, and the scroll action mode is finished.
	 */
	private Runnable AutoScrollTimer_Tick = new Runnable() {
		@Override
		public void run() {
			if (m_doc.IsOpened()) {
				// computeScroll settles any fling in progress before the one-pixel step. A false
				// result from vScrollBy means the end of the document was reached.
				m_vPDF.computeScroll();
				if (!m_vPDF.vScrollBy(0, 1)) {
					stopAutoScroll();
					LyricActivity activity = (LyricActivity)getActivity();
					if (!((AppCompatActivity)getActivity()).getSupportActionBar().isShowing()) {
						if (mShowSongInfo) {
							mViewSongInfo.setVisibility(View.VISIBLE);
						}
                        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                    }
					if (activity.mScrollMode != null) {
						activity.mScrollMode.finish();
					}
				}
				return;
			} else if (!mUseLegacyScrolling) {
				mLyricView.scrollBy(0, 1);
			} else {
				mLyricView.loadUrl("javascript:window.scrollBy(0,1);");
			}

			try {
				if (!mLyricView.canScrollVertically(1)) {
					stopAutoScroll();
					if (!((AppCompatActivity)getActivity()).getSupportActionBar().isShowing()) {
						if (mShowSongInfo) {
							mViewSongInfo.setVisibility(View.VISIBLE);
						}
						((AppCompatActivity)getActivity()).getSupportActionBar().show();
					}
					LyricActivity activity = (LyricActivity)getActivity();
					if (activity.mScrollMode != null) {
						activity.mScrollMode.finish();
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error occured during auto-scroll. Details:" + e.getMessage());
			}
		}
	};
	
	/**
	 * Resumes auto-scroll when it runs.
	 */
	private Runnable PauseTimer_Tick = new Runnable() {
		 
        public void run() {
        	startAutoScroll();
		}
     
	};

	/**
	 * Stores a chosen document path on the song row and in memory, and switches the button and
	 * menu to "open".
	 */
	private SongEdit.DocumentPickerDialogListener mDocumentPickerDialogListener = new SongEdit.DocumentPickerDialogListener() {
		@Override
		public void userSelectedAValue(String filePath) {
			SongDBAdapter.updateDocumentLocation(getActivity().getContentResolver(), getSongID(), filePath, "", "", mApp.getAllStorageLocations());
			mDocumentButton.setText(getActivity().getString(R.string.open_document));
			mSong.setDocumentLocation(filePath);
			getActivity().invalidateOptionsMenu();
		}
	};
	
	/**
	 * Maps speed positions to speed values. Position 1 gives 30 and position 30 gives 1, falling
	 * by one per step, except that positions 8 and 9 both give 23. Any other position gives 0.
	 */
	private int getNewAutoScrollSpeed(int position) {
		int scrollSpeed = 0;

		switch(position) {
		case 1: scrollSpeed = 30; break;
		case 2: scrollSpeed = 29; break;
		case 3: scrollSpeed = 28; break;
		case 4: scrollSpeed = 27; break;
		case 5: scrollSpeed = 26; break;
		case 6: scrollSpeed = 25; break;
		case 7: scrollSpeed = 24; break;
		case 8: scrollSpeed = 23; break;
		case 9: scrollSpeed = 23; break;
		case 10: scrollSpeed = 21; break;
		case 11: scrollSpeed = 20; break;
		case 12: scrollSpeed = 19; break;
		case 13: scrollSpeed = 18; break;
		case 14: scrollSpeed = 17; break;
		case 15: scrollSpeed = 16; break;
		case 16: scrollSpeed = 15; break;
		case 17: scrollSpeed = 14; break;
		case 18: scrollSpeed = 13; break;
		case 19: scrollSpeed = 12; break;
		case 20: scrollSpeed = 11; break;
		case 21: scrollSpeed = 10; break;
		case 22: scrollSpeed = 9; break;
		case 23: scrollSpeed = 8; break;
		case 24: scrollSpeed = 7; break;
		case 25: scrollSpeed = 6; break;
		case 26: scrollSpeed = 5; break;
		case 27: scrollSpeed = 4; break;
		case 28: scrollSpeed = 3; break;
		case 29: scrollSpeed = 2; break;
		case 30: scrollSpeed = 1; break;
		}

		return scrollSpeed;
	}


	/**
	 * Legacy mapping: position 1 gives 11 and position 11 gives 1. Any other position gives 0.
	 */
	private int getLegacyAutoScrollSpeed(int position) {
		int scrollSpeed = 0;

		switch(position) {
		case 1: scrollSpeed = 11; break;
		case 2: scrollSpeed = 10; break;
		case 3: scrollSpeed = 9; break;
		case 4: scrollSpeed = 8; break;
		case 5: scrollSpeed = 7; break;
		case 6: scrollSpeed = 6; break;
		case 7: scrollSpeed = 5; break;
		case 8: scrollSpeed = 4; break;
		case 9: scrollSpeed = 3; break;
		case 10: scrollSpeed = 2; break;
		case 11: scrollSpeed = 1; break;
		}

		return scrollSpeed;
	}
	
	/**
	 * Color grid dialog. The grid is wired only when the fragment is shown as a dialog, because it
	 * needs getDialog() for the context. A tap passes the adapter's color string to mListener,
	 * when one is set, and then closes the dialog.
	 */
	static public class ColorDialogFragment extends DialogFragment implements View.OnClickListener {
	    GridView mGridViewColors;
	    Context mContext;
	    public ColorDialogFragment() {
	    	
		}
	    
	    public ColorDialogListener mListener;

	    public void setColorDialogListener(ColorDialogListener callback) {
	        this.mListener = callback;
	    }
	    
	    static ColorDialogFragment newInstance() {
	    	ColorDialogFragment fragment = new ColorDialogFragment();
	        return fragment;
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View rootView = inflater.inflate(
	                R.layout.dialog_color_picker, container, false);

	        final Dialog dialog = getDialog();
	        if (dialog != null) {
	        	mContext = dialog.getContext();
	        	
	        	if (mContext != null) {
		        	// The title uses the font sizes string resource.
		        	dialog.setTitle(mContext.getString(R.string.font_sizes));
	
		        	final GridView gridview = (GridView) rootView.findViewById(R.id.color_grid);
			        
			        gridview.setAdapter(new ColorPickerAdapter(mContext));
		
			        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			                // Send the selected color to the listener
			            	  if (mListener != null) {
			                      ColorPickerAdapter adapter = (ColorPickerAdapter)parent.getAdapter();
			            		  String value = adapter.getItem(position);
			            		  mListener.userSelectedAValue(value);
			                  }
			            	dismiss();
			            }
			            
			        });
	        	}
	        }

	        return rootView;
	    }

	    public void onClick ( View v ) {
	    	
	    }
	}

	
	private void printLyricsForDebug(StringBuilder lyricsStringBuffer) {
	}
	
	/**
	 * Records whether the picked color is for the text or its background before opening the grid.
	 * The result comes back through mColorDialogListener.
	 */
	void showColorDialog(boolean isFontColor) {
	    FragmentManager fm = getActivity().getSupportFragmentManager();
	    
	    mChangeFontColor = isFontColor;

	    ColorDialogFragment colorDialogFragment = ColorDialogFragment.newInstance();
	    colorDialogFragment.setColorDialogListener(mColorDialogListener);
	    colorDialogFragment.show(fm, "font_dialog");
	}
	
	/**
	 * Applies a picked color at once: it is stored in the selected part's working settings, shown
	 * in its swatch, and pushed to the page by class name. The matching reset link then becomes
	 * visible.
	 */
	private ColorDialogListener mColorDialogListener = new ColorDialogListener() {
		
		@Override
		public void userSelectedAValue(String color) {
			PrintSettings printSettings = getSelectedPrintSetting();
			if( printSettings == null ) {
				return;
			}

            if( mChangeFontColor ) {
                printSettings.fontColor = color;
                mFontColor.setBackgroundColor(Color.parseColor(color));
                Log.i("Font color change", String.format("The font color is %s", printSettings.fontColor));
                mLyricView.loadUrl("javascript:window.changeColorOfElements('" + printSettings.htmlClassName + "','" + printSettings.fontColor + "');");
                mFontColorResetLink.setVisibility(View.VISIBLE);
            }
            else {
                printSettings.fontBackgroundColor = color;
                mFontBackgroundColor.setBackgroundColor(Color.parseColor(color));
                mLyricView.loadUrl("javascript:window.changeBackGroundColorOfElements('" + printSettings.htmlClassName + "','" + printSettings.fontBackgroundColor + "');");
                mFontBackgroundColorResetLink.setVisibility(View.VISIBLE);
            }
		}
	}; 
	
	/**
	 * Stores one global "lyricfontsize" value, separate from the per-part size keys. The
	 * preference is committed by ProcessFontSizeDialogResult and again here before the page is
	 * rebuilt.
	 */
	void showFontSizeDialog1() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.icon);
		
		builder.setTitle(getActivity().getString(R.string.font_sizes));
		int listSelection = getSelectedFontSizeValue(getActivity());

		builder.setSingleChoiceItems(getFontSizeDailogValues(getActivity()), listSelection, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int item) {
    		String selectedValue = ProcessFontSizeDialogResult(getActivity(), item);
	        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        SharedPreferences.Editor editor = mainPrefs.edit();
			editor.putString("lyricfontsize", selectedValue);
			editor.commit();
			refreshLyrics();
	        dialog.dismiss();
	    }
	});

	builder.create().show();
	}
	
	/**
	 * Labels run from smallest to largest, in the same order as the CSS keywords in
	 * ProcessFontSizeDialogResult.
	 */
	public static CharSequence[] getFontSizeDailogValues(Context c) {
		CharSequence[] dialogValues = {	 c.getString(R.string.xxsmall),
				c.getString(R.string.xsmall),
				c.getString(R.string.small),
				c.getString(R.string.medium),
				c.getString(R.string.large),
				c.getString(R.string.xlarge),
				c.getString(R.string.xxlarge)};
		return dialogValues;
	}

	/**
	 * Turns a list position into a CSS size keyword by comparing its label with each size string;
	 * an unmatched label gives "medium". Each call also commits the result to "lyricfontsize".
	 */
	public static String ProcessFontSizeDialogResult(Context c, int item) {
		String selectedValue = getFontSizeDailogValues(c)[item].toString();
		String dialogValue = "medium";
		
		if (selectedValue.equals(c.getString(R.string.xxsmall))) {
			dialogValue = "xx-small";
		} else if (selectedValue.equals(c.getString(R.string.xsmall))) {
			dialogValue = "x-small";
		} else if (selectedValue.equals(c.getString(R.string.small))) {
			dialogValue = "small";
		} else if (selectedValue.equals(c.getString(R.string.medium))) {
			dialogValue = "medium";
		} else if (selectedValue.equals(c.getString(R.string.large))) {
			dialogValue = "large";
		} else if (selectedValue.equals(c.getString(R.string.xlarge))) {
			dialogValue = "x-large";
		} else if (selectedValue.equals(c.getString(R.string.xxlarge))) {
			dialogValue = "xx-large";
		}

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.putString("lyricfontsize", dialogValue);
        editor.commit();

        return dialogValue;
	}
	
	/**
	 * Saves every part's settings under a part prefix plus a field suffix. Highlights save only
	 * their two colors. The keys must match getPrintSettingsFromPreferences, and commit writes
	 * them before returning.
	 */
	public static void setPrintSettings(PrintSettingsLyricHelper printSettings, Context c) {
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = mainPrefs.edit();
		editor.putString("lyrictext_lyricfontsize", printSettings.lyrictext.FontSize);
        editor.putString("lyrictext_lyricfontcolor", printSettings.lyrictext.fontColor);
        editor.putString("lyrictext_lyricfontbgcolor", printSettings.lyrictext.fontBackgroundColor);
		editor.putString("lyrictext_lyricfontname", printSettings.lyrictext.FontName);
		editor.putBoolean("lyrictext_isbold", printSettings.lyrictext.IsBold);
		editor.putBoolean("lyrictext_isitalic", printSettings.lyrictext.IsItalic);
		editor.putBoolean("lyrictext_isunderlined", printSettings.lyrictext.IsUnderlined);

		editor.putString("songchords_lyricfontsize", printSettings.songchords.FontSize);
        editor.putString("songchords_lyricfontcolor", printSettings.songchords.fontColor);
        editor.putString("songchords_lyricfontbgcolor", printSettings.songchords.fontBackgroundColor);
		editor.putString("songchords_lyricfontname", printSettings.songchords.FontName);
		editor.putBoolean("songchords_isbold", printSettings.songchords.IsBold);
		editor.putBoolean("songchords_isitalic", printSettings.songchords.IsItalic);
		editor.putBoolean("songchords_isunderlined", printSettings.songchords.IsUnderlined);

		editor.putString( "songtitle_lyricfontsize", printSettings.songtitle.FontSize);
        editor.putString("songtitle_lyricfontcolor", printSettings.songtitle.fontColor);
        editor.putString("songtitle_lyricfontbgcolor", printSettings.songtitle.fontBackgroundColor);
		editor.putString("songtitle_lyricfontname", printSettings.songtitle.FontName);
		editor.putBoolean("songtitle_isbold", printSettings.songtitle.IsBold);
		editor.putBoolean("songtitle_isitalic", printSettings.songtitle.IsItalic);
		editor.putBoolean("songtitle_isunderlined", printSettings.songtitle.IsUnderlined);

        editor.putString( "songSubTitle_lyricfontsize", printSettings.songSubTitle.FontSize);
        editor.putString("songSubTitle_lyricfontcolor", printSettings.songSubTitle.fontColor);
        editor.putString("songSubTitle_lyricfontbgcolor", printSettings.songSubTitle.fontBackgroundColor);
		editor.putString("songSubTitle_lyricfontname", printSettings.songSubTitle.FontName);
		editor.putBoolean("songSubTitle_isbold", printSettings.songSubTitle.IsBold);
		editor.putBoolean("songSubTitle_isitalic", printSettings.songSubTitle.IsItalic);
		editor.putBoolean("songSubTitle_isunderlined", printSettings.songSubTitle.IsUnderlined);

		editor.putString( "songpart_lyricfontsize", printSettings.songpart.FontSize);
        editor.putString("songpart_lyricfontcolor", printSettings.songpart.fontColor);
        editor.putString("songpart_lyricfontbgcolor", printSettings.songpart.fontBackgroundColor);
		editor.putString("songpart_lyricfontname", printSettings.songpart.FontName);
		editor.putBoolean("songpart_isbold", printSettings.songpart.IsBold);
		editor.putBoolean("songpart_isitalic", printSettings.songpart.IsItalic);
		editor.putBoolean("songpart_isunderlined", printSettings.songpart.IsUnderlined);

		editor.putString("comments_lyricfontsize", printSettings.comments.FontSize);
        editor.putString("comments_lyricfontcolor", printSettings.comments.fontColor);
        editor.putString("comments_lyricfontbgcolor", printSettings.comments.fontBackgroundColor);
		editor.putString("comments_lyricfontname", printSettings.comments.FontName);
		editor.putBoolean("comments_isbold", printSettings.comments.IsBold);
		editor.putBoolean("comments_isitalic", printSettings.comments.IsItalic);
		editor.putBoolean("comments_isunderlined", printSettings.comments.IsUnderlined);

        editor.putString("tab_lyricfontsize", printSettings.tablatureText.FontSize);
        editor.putString("tab_lyricfontcolor", printSettings.tablatureText.fontColor);
        editor.putString("tab_lyricfontbgcolor", printSettings.tablatureText.fontBackgroundColor);
        editor.putString("tab_lyricfontname", printSettings.tablatureText.FontName);
        editor.putBoolean("tab_isbold", printSettings.tablatureText.IsBold);
        editor.putBoolean("tab_isitalic", printSettings.tablatureText.IsItalic);
        editor.putBoolean("tab_isunderlined", printSettings.tablatureText.IsUnderlined);

        editor.putString("highlight_lyricfontcolor", printSettings.highlights.fontColor);
        editor.putString("highlight_lyricfontbgcolor", printSettings.highlights.fontBackgroundColor);

		editor.commit();
	}
	
	/**
	 * Loads every part's settings, using defaults for keys never saved. Tablets get larger default
	 * sizes; for example, lyric text is "x-large" on a tablet and "medium" on a phone. Chords,
	 * section headers, titles, subtitles and comments default to bold, tablature defaults to
	 * Lucida Console, and highlights default to black text on a yellow background.
	 */
	public static PrintSettingsLyricHelper getPrintSettingsFromPreferences(Context c) {
		PrintSettingsLyricHelper pInfo = new PrintSettingsLyricHelper();
		String mediumSize = "medium";
		String largeSize = "large";
		String extraLargeSize = "x-large";
		
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        
        boolean isTablet = SystemUtil.isTablet(c);
		pInfo.lyrictext.FontSize = mainPrefs.getString("lyrictext_lyricfontsize", isTablet ? extraLargeSize : mediumSize);
        pInfo.lyrictext.fontColor = mainPrefs.getString("lyrictext_lyricfontcolor", "");
        pInfo.lyrictext.fontBackgroundColor = mainPrefs.getString("lyrictext_lyricfontbgcolor", "");
		pInfo.lyrictext.FontName = mainPrefs.getString("lyrictext_lyricfontname", "Times New Roman");
        pInfo.lyrictext.IsBold = mainPrefs.getBoolean("lyrictext_isbold", false);
        pInfo.lyrictext.IsItalic = mainPrefs.getBoolean("lyrictext_isitalic", false);
        pInfo.lyrictext.IsUnderlined = mainPrefs.getBoolean("lyrictext_isunderlined", false);

		pInfo.songchords.FontSize = mainPrefs.getString("songchords_lyricfontsize", isTablet ? largeSize : mediumSize);
        pInfo.songchords.fontColor = mainPrefs.getString("songchords_lyricfontcolor", "");
        pInfo.songchords.fontBackgroundColor = mainPrefs.getString("songchords_lyricfontbgcolor", "");
		pInfo.songchords.FontName = mainPrefs.getString("songchords_lyricfontname", "Times New Roman");
        pInfo.songchords.IsBold = mainPrefs.getBoolean("songchords_isbold", true);
        pInfo.songchords.IsItalic = mainPrefs.getBoolean("songchords_isitalic", false);
        pInfo.songchords.IsUnderlined = mainPrefs.getBoolean("songchords_isunderlined", false);

		pInfo.songpart.FontSize = mainPrefs.getString("songpart_lyricfontsize", isTablet ? extraLargeSize : mediumSize);
        pInfo.songpart.fontColor = mainPrefs.getString("songpart_lyricfontcolor", "");
        pInfo.songpart.fontBackgroundColor = mainPrefs.getString("songpart_lyricfontbgcolor", "");
		pInfo.songpart.FontName = mainPrefs.getString("songpart_lyricfontname", "Times New Roman");
        pInfo.songpart.IsBold = mainPrefs.getBoolean("songpart_isbold", true);
        pInfo.songpart.IsItalic = mainPrefs.getBoolean("songpart_isitalic", false);
        pInfo.songpart.IsUnderlined = mainPrefs.getBoolean("songpart_isunderlined", false);

		pInfo.songtitle.FontSize = mainPrefs.getString("songtitle_lyricfontsize", isTablet ? "xx-large" : largeSize);
        pInfo.songtitle.fontColor = mainPrefs.getString("songtitle_lyricfontcolor", "");
        pInfo.songtitle.fontBackgroundColor = mainPrefs.getString("songtitle_lyricfontbgcolor", "");
		pInfo.songtitle.FontName = mainPrefs.getString("songtitle_lyricfontname", "Times New Roman");
        pInfo.songtitle.IsBold = mainPrefs.getBoolean("songtitle_isbold", true);
        pInfo.songtitle.IsItalic = mainPrefs.getBoolean("songtitle_isitalic", false);
        pInfo.songtitle.IsUnderlined = mainPrefs.getBoolean("songtitle_isunderlined", false);

        pInfo.songSubTitle.FontSize = mainPrefs.getString("songSubTitle_lyricfontsize", isTablet ? extraLargeSize : largeSize);
        pInfo.songSubTitle.fontColor = mainPrefs.getString("songSubTitle_lyricfontcolor", "");
        pInfo.songSubTitle.fontBackgroundColor = mainPrefs.getString("songSubTitle_lyricfontbgcolor", "");
        pInfo.songSubTitle.FontName = mainPrefs.getString("songSubTitle_lyricfontname", "Times New Roman");
        pInfo.songSubTitle.IsBold = mainPrefs.getBoolean("songSubTitle_isbold", true);
        pInfo.songSubTitle.IsItalic = mainPrefs.getBoolean("songSubTitle_isitalic", false);
        pInfo.songSubTitle.IsUnderlined = mainPrefs.getBoolean("songSubTitle_isunderlined", false);

		pInfo.comments.FontSize = mainPrefs.getString("comments_lyricfontsize", mediumSize);
        pInfo.comments.fontColor = mainPrefs.getString("comments_lyricfontcolor", "");
        pInfo.comments.fontBackgroundColor = mainPrefs.getString("comments_lyricfontbgcolor", "");
		pInfo.comments.FontName = mainPrefs.getString("comments_lyricfontname", "Times New Roman");
        pInfo.comments.IsBold = mainPrefs.getBoolean("comments_isbold", true);
        pInfo.comments.IsItalic = mainPrefs.getBoolean("comments_isitalic", false);
        pInfo.comments.IsUnderlined = mainPrefs.getBoolean("comments_isunderlined", false);
        
		pInfo.tablatureText.FontSize = mainPrefs.getString("tab_lyricfontsize", isTablet ? largeSize : mediumSize);
        pInfo.tablatureText.fontColor = mainPrefs.getString("tab_lyricfontcolor", "");
        pInfo.tablatureText.fontBackgroundColor = mainPrefs.getString("tab_lyricfontbgcolor", "");
        pInfo.tablatureText.FontName = mainPrefs.getString("tab_lyricfontname", "Lucida Console");
        pInfo.tablatureText.IsBold = mainPrefs.getBoolean("tab_isbold", false);
        pInfo.tablatureText.IsItalic = mainPrefs.getBoolean("tab_isitalic", false);
        pInfo.tablatureText.IsUnderlined = mainPrefs.getBoolean("tab_isunderlined", false);

        pInfo.highlights.fontColor = mainPrefs.getString("highlight_lyricfontcolor", "#000000");
        pInfo.highlights.fontBackgroundColor = mainPrefs.getString("highlight_lyricfontbgcolor", "#FFFF00");

		return pInfo;
	}
	
	/**
	 * Returns the list position whose keyword equals the stored "lyricfontsize", or 0 if none
	 * matches. Each check goes through ProcessFontSizeDialogResult, which writes the preference as
	 * it goes.
	 */
	public int getSelectedFontSizeValue(Activity activity) {
		CharSequence[] dialogValues = getFontSizeDailogValues(activity);
		String StoredValue = PreferenceManager.getDefaultSharedPreferences(activity).getString("lyricfontsize", "medium");
		int listSelection = 0;
		
		for (int i=0; i < dialogValues.length; i++) { 
        	String dialogValue = ProcessFontSizeDialogResult(activity, i);
        	if (StoredValue.equals(dialogValue)) {
	            listSelection = i;
	            break;
        	}
        }
		
		return listSelection;
	}
	
	/**
	 * Registers this fragment as the dialog's delegate, so a change comes back through
	 * userChangedLyricVisibility.
	 */
	private void showLyricItemsDialog() {
        LyricActivity.LyricVisiblityDialogFragment preferencesDialogFragment = LyricActivity.LyricVisiblityDialogFragment.newInstance();
        preferencesDialogFragment.setDelegate(this);
        preferencesDialogFragment.show(getActivity().getSupportFragmentManager(), "audio_preferences_dialog");
	}
	
	/**
	 * Called by page script as SCROLLMANAGER.pauseScrolling. The work runs on the UI thread
	 * because JavaScript interface methods are called on a WebView background thread.
	 */
	public class LyricScrollManager {
        @JavascriptInterface
        public void pauseScrolling(final String time) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                // A pause applies only while auto-scroll is running. The time is "ss" or "mm:ss";
                // for example, "1:30" gives 90000 ms. A missing or unparseable time gives 15
                // seconds.
                if (isAutoScrolling()) {
                    stopAutoScroll(false);

                    int ms = 15 * 1000;
                    try {
                        String[] pieces = StringUtils.split(time, ':');
                        if (pieces.length > 0) {
                            if (pieces.length == 1) {
                                ms = Integer.valueOf(pieces[0]) * 1000;
                            } else if (pieces.length == 2) {
                                ms = (Integer.valueOf(pieces[0])) * 60 * 1000 + (Integer.valueOf(pieces[1]) * 1000 );
                            }
                        }
                    }
                    catch(Exception ex) {
                        Log.e(getClass().getSimpleName(), String.format("Could not parse pause time. Error:%s", ex.getMessage()));
                    }

                    mPauseToast = new SuperActivityToast(getActivity(), SuperActivityToast.TYPE_BUTTON);
                    mPauseToast.setButtonText(getActivity().getString(R.string.continue_string));
                    mPauseToast.setButtonIconResource(R.drawable.ic_play_dark);
                    mPauseToast.setIndeterminate(true);
                    mPauseToast.setOnButtonClickListener(
                            "good_tag_name",
                            null,
                            onButtonClickListener);
                    mPauseToast.setAnimations(SuperActivityToast.ANIMATIONS_POP);
                    mPauseToast.setTouchToDismiss(true);
                    mPauseToast.setText(String.format(getResources().getConfiguration().locale, getActivity().getString(R.string.pause_with_seconds), ms / 1000));

                    mPauseToast.show();

                    // Refreshes the toast's seconds once a second. When the countdown ends, the
                    // toast closes and scrolling resumes.
                    mPauseTimer = new CountDownTimer(ms, 1000) {
                        public void onTick(long millisUntilFinished) {
                            TextView textMessage = mPauseToast.getView().findViewById(R.id.message);
                            if (textMessage != null) {
                                String originalString = getActivity().getString(R.string.pause_with_seconds);
                                textMessage.setText(String.format(originalString, millisUntilFinished / 1000));
                            }
                        }

                        public void onFinish() {
                            mPauseToast.dismiss();
                            startAutoScroll();
                            mPauseTimer = null;
                        }
                    }.start();
                }
                }
            });
        }
    }

	/**
	 * Transpose mode. Each plus or minus step changes mTranspose by one, re-transposes the page
	 * with window.convert, shows the value as the title and saves it. The options item only
	 * changes the sharp or flat preference, which takes effect on the next conversion. The value
	 * is saved again when the mode closes.
	 */
	private final class ActionModeTranspose implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			boolean isLightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT;
			menu.add(Menu.NONE, R.id.menu_increment, 2, getString(R.string.increase)).
					setIcon(isLightTheme ? R.drawable.ic_plus : R.drawable.ic_plus_dark).
					setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, R.id.menu_decrement, 3, getString(R.string.decrease)).
					setIcon(isLightTheme ? R.drawable.ic_minus : R.drawable.ic_minus_dark).
					setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, R.id.menu_transpose_option, 1, getString(R.string.transpose_options)).
					setIcon(isLightTheme ? R.drawable.ic_settings_light : R.drawable.ic_settings_dark).
					setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			LyricActivity activity = (LyricActivity)getActivity();
			final SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean isTransposeSharp = mainPrefs.getBoolean("is_transpose_sharp", true);
			String isSharp = isTransposeSharp ? "true" : "false";

			switch (item.getItemId()) {
				case R.id.menu_decrement:
					mTranspose -= 1;
					mLyricView.loadUrl("javascript:window.convert('" + String.format("%d", mTranspose) + "'," + isSharp + ");");
					activity.mScrollMode.setTitle(String.format("%d", mTranspose));
					mSong.setTranspose(mTranspose);
					SongDBAdapter.updateTranspose(getActivity().getContentResolver(), mSongID, mTranspose);
					return true;
				case R.id.menu_increment:
					mTranspose += 1;
					mLyricView.loadUrl("javascript:window.convert('" + String.format("%d", mTranspose) + "'," + isSharp + ");");
					activity.mScrollMode.setTitle(String.format("%d", mTranspose));
					mSong.setTranspose(mTranspose);
					SongDBAdapter.updateTranspose(getActivity().getContentResolver(), mSongID, mTranspose);
					return true;
				case R.id.menu_transpose_option:
					final CharSequence[] items = {"#", "b"};
					int selection = isTransposeSharp ? 0 : 1;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// anything but "b" means sharp
							boolean isSharpSelected = which != 1;
							SharedPreferences.Editor editor = mainPrefs.edit();
							editor.putBoolean("is_transpose_sharp", isSharpSelected);
							editor.commit();
							dialog.dismiss();
						}
					});
					builder.create().show();
					return true;
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			SongDBAdapter.updateTranspose(getActivity().getContentResolver(), mSongID, mTranspose);
		}
	}
	
    /**
     * Scroll-speed mode. Opening it starts scrolling and closing it stops scrolling; the plus and
     * minus buttons change the speed index and restart the timer.
     */
    private final class ActionModeScrollLyric implements ActionMode.Callback {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean isLightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT;
            menu.add(Menu.NONE, R.id.menu_increment, 1, getString(R.string.increase)).
                    setIcon(isLightTheme ? R.drawable.ic_plus : R.drawable.ic_plus_dark).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, R.id.menu_decrement, 2, getString(R.string.decrease)).
                    setIcon(isLightTheme ? R.drawable.ic_minus : R.drawable.ic_minus_dark).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            startAutoScroll();

            return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
		    	case R.id.menu_increment:
					incrementScroll();
		    		return true;
		    	case R.id.menu_decrement:
					decrementScroll();
		    		return true;
                case R.id.menu_save:
                    SongDBAdapter.updateAutoScrollSpeed(getActivity().getContentResolver(), mSongID, mAutoScrollSpeed);
                    return true;
		    }
			
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			stopAutoScroll(false);
		}
	}
	
	/**
	 * Zoom mode. Its plus and minus buttons call incrementScale and decrementScale, which update
	 * this mode's title through activity.mScrollMode.
	 */
	private final class ActionModeZoom implements ActionMode.Callback {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			boolean isLightTheme = mApp.getTheTheme() == Consts.THEME_LIGHT;
            menu.add(Menu.NONE, R.id.menu_decrement, 1, getString(R.string.decrease)).
                    setIcon(isLightTheme ? R.drawable.ic_minus : R.drawable.ic_minus_dark).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, R.id.menu_increment, 2, getString(R.string.increase)).
                    setIcon(isLightTheme ? R.drawable.ic_plus : R.drawable.ic_plus_dark).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_decrement:
				decrementScale();
	    		return true;
	     
			case R.id.menu_increment:
				incrementScale();
	    		return true;
            }
			
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}
	
	/**
	 * Font-preferences mode. When it opens, the spinner is filled, a working copy of
	 * mPrintSettings is made and the controls are loaded from it. Edits change only the copy and
	 * the live page. Reset restores default settings, saves them, redraws and closes the mode.
	 */
	private final class ActionModeLyricPreferences implements ActionMode.Callback {
		LyricActivity mActivity;
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mActivity = (LyricActivity)getActivity();
			populateLyricPreferences();
	
	        mActivity.mActionModeIsActive = true;
	        mTempPrintSettings = new PrintSettingsLyricHelper(mPrintSettings);

	        initLyricPreferencesUI();

	        menu.add(Menu.NONE, R.id.menu_reset, 1, getString(R.string.reset)).
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
		        case R.id.menu_reset:
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(getString(R.string.reset_font));
                    builder.setMessage(getString(R.string.reset_font_desc)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                                // Reset replaces both the live settings and the working copy with
                                // defaults and saves them, so closing the mode afterwards commits
                                // the defaults.
                                mPrintSettings = new PrintSettingsLyricHelper();
                                mTempPrintSettings.copySettings(mPrintSettings);
                                setPrintSettings(mPrintSettings, getActivity());
                                refreshLyrics();
                                mActivity.mLyricPreferencesMode.finish();
                            }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
			    	return true;
		    }
			
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			LyricActivity activity = (LyricActivity)getActivity();
			mActivity.mActionModeIsActive = false;


            if( !activity.mBackWasPressedInActionMode ) {
                onActionModeDoneClick();
            }
            else {
                refreshLyrics();
            }

			mActivity.mBackWasPressedInActionMode = false;
            mTempPrintSettings = null;
            mLyricPreferences.setVisibility(View.GONE);
		}

        /**
         * Saves the working copy to preferences first, then copies it into mPrintSettings. This
         * runs before mTempPrintSettings is cleared in onDestroyActionMode.
         */
        public void onActionModeDoneClick() {
            setPrintSettings(mTempPrintSettings, getActivity());
            mPrintSettings.copySettings(mTempPrintSettings);

        }
	}

}
