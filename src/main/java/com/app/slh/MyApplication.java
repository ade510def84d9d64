/*
 * Application subclass that sets up process-wide state and offers shared helpers read by
 * activities. onCreate initialises Global, builds the Dagger component, takes a snapshot of the
 * storage locations and creates the AutoPlayObserver; activities then reach these through
 * getApplication() or the static component(Context). Theme and list-size preferences are read
 * fresh from default SharedPreferences on every call, and initTheme combines them into one of ten
 * styles. Purchase state from PurchaseProvider is folded into two in-memory feature flags by
 * updatePurchaseInfo. Static Dropbox helpers keep the access token, refresh token and expiry in a
 * private preference file named com.app.slh.dropboxintegration.
 */
package com.app.slh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.app.slh.Observers.AutoPlayObserver;
import com.app.slh.contentprovider.PurchaseProvider;
import com.app.slh.newMetronome.dagger.AppComponent;
import com.app.slh.newMetronome.dagger.AppModule;
import com.app.slh.newMetronome.dagger.DaggerAppComponent;
import com.app.slh.utility.SystemUtil;
import com.dropbox.core.android.Auth;
import com.radaee.comm.Global;

import java.util.Map;

public class MyApplication extends MultiDexApplication {
	/**
	 * Dagger graph built in onCreate; it is null until then, so component(Context) must not be
	 * called before the application has been created.
	 */
	private AppComponent component;

	int mTheme = Consts.THEME_DARK;
	AutoPlayObserver mAutoPlayObserver;
	/**
	 * Both feature flags start false and stay false until updatePurchaseInfo sees a BASIC, FULL or
	 * OVERRIDE_FULL purchase; they live only in memory, so each new process starts with them
	 * locked.
	 */
	boolean isSetlistFeaturesEnabled = false;
 	boolean isLyricsFeaturesEnabled = false;
	/**
	 * Filled once in onCreate, so storage that appears or disappears later is not reflected here.
	 */
	Map<String, String> mAllStorageLocations;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super so that the base context is attached before MultiDex is installed.
		MultiDex.install(this);
	}

	public Map<String, String> getAllStorageLocations() {
		return mAllStorageLocations;
	}

	public static AppComponent component(Context context) {
		// Goes through getApplicationContext so any Activity or Service context works; the cast
		// fails if the running application class is not MyApplication.
		return ((MyApplication)context.getApplicationContext()).component;
	}

    @Override
    public void onCreate() {
        super.onCreate();
		// Global is initialised before the component is built, so it is ready before any
		// activity's onCreate runs.
		Global.Init(this);

		component = DaggerAppComponent.builder()
				.appModule(new AppModule(this))
				.build();

		mAllStorageLocations = SystemUtil.getAllStorageLocations(this);
		
		mAutoPlayObserver = new AutoPlayObserver();
	}

	public AutoPlayObserver getAutoPlayObserver() {
		return mAutoPlayObserver;
	}

	public int getTheTheme() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any stored value other than "light" or "dark" falls through to THEME_LIGHT, the same
		// result as a missing key.
		String theTheme = sharedPrefs.getString("theme", "light");

		int toReturn = Consts.THEME_LIGHT;
		if (theTheme.equals("light")) {
			toReturn = Consts.THEME_LIGHT;
		}
		else if (theTheme.equals("dark")) {
			toReturn = Consts.THEME_DARK;
		}

        return toReturn;
	}

	public int getTheListSize() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing or unknown values yield LIST_SIZE_SMALL; for example, "huge" matches no branch
		// and keeps the initial value.
		String sizeTheme = sharedPrefs.getString("list_size", "small");

		int toReturn = Consts.LIST_SIZE_SMALL;
		if (sizeTheme.equals("extra small")) {
			toReturn = Consts.LIST_SIZE_EXTRA_SMALL;
		}
		else if (sizeTheme.equals("small")) {
			toReturn = Consts.LIST_SIZE_SMALL;
		}
		else if (sizeTheme.equals("medium")) {
			toReturn = Consts.LIST_SIZE_MEDIUM;
		}
		else if (sizeTheme.equals("large")) {
			toReturn = Consts.LIST_SIZE_LARGE;
		}
		else if (sizeTheme.equals("extra large")) {
			toReturn = Consts.LIST_SIZE_EXTRA_LARGE;
		}

		return toReturn;
	}

	public void initTheme(Context context) {

		// Must be called before the context inflates any views (PreferencesActivity calls it
		// before super.onCreate), because setTheme affects only views created afterwards.
		int listSize = getTheListSize();

		if (getTheTheme() == Consts.THEME_LIGHT) {
			// Keeps the static Global.g_dark_mode in step with the chosen theme on every call.
			Global.g_dark_mode = false;

			if (listSize == Consts.LIST_SIZE_LARGE) {
				context.setTheme(R.style.slhTheme_LargeLight);
			}
			else if (listSize == Consts.LIST_SIZE_MEDIUM) {
				context.setTheme(R.style.slhTheme_MediumLight);
			}
			else if (listSize == Consts.LIST_SIZE_EXTRA_SMALL) {
				context.setTheme(R.style.slhTheme_ExtraSmallLight);
			}
			else if (listSize == Consts.LIST_SIZE_EXTRA_LARGE) {
				context.setTheme(R.style.slhTheme_ExtraLargeLight);
			}
			else {
				// SMALL and any unmatched size fall back to the small style.
				context.setTheme(R.style.slhTheme_SmallLight);
			}
		}
		else {
			Global.g_dark_mode = true;

			if (listSize == Consts.LIST_SIZE_LARGE) {
				context.setTheme(R.style.slhTheme_LargeDark);
			}
			else if (listSize == Consts.LIST_SIZE_MEDIUM) {
				context.setTheme(R.style.slhTheme_MediumDark);
			}
			else if (listSize == Consts.LIST_SIZE_EXTRA_LARGE) {
				context.setTheme(R.style.slhTheme_ExtraLargeDark);
			}
			else if (listSize == Consts.LIST_SIZE_EXTRA_SMALL) {
				context.setTheme(R.style.slhTheme_ExtraSmallDark);
			}
			else {
				context.setTheme(R.style.slhTheme_SmallDark);
			}
		}
	}
  
   // *********************
   // PREMIUM DETAILS
   // *********************


   public Consts.PurchasedProduct updatePurchaseInfo() {

		Consts.PurchasedProduct currentProduct = Consts.PurchasedProduct.NONE;
      // The NONE default is overwritten at once; the provider's result, possibly null, is what
      // gets returned.
      currentProduct = PurchaseProvider.getPurchasedItem( getContentResolver() );

      // A null result leaves both flags as they were rather than clearing them.
      if ( currentProduct != null ) {
	
      	if (currentProduct == Consts.PurchasedProduct.BASIC) {
      		// setIsSendEnabled sets the setlist flag and setIsSubscribed sets the lyrics flag, so
      		// BASIC and FULL unlock the same features.
      		setIsSendEnabled( true );
      		setIsSubscribed( true );
      	}
      	else if (currentProduct == Consts.PurchasedProduct.FULL ||
				currentProduct == Consts.PurchasedProduct.OVERRIDE_FULL) {
			setIsSubscribed( true );
      		setIsSendEnabled( true );
      	}
      	else {
	     		// Any other product, including NONE, locks both features.
	     		setIsSendEnabled( false );
				setIsSubscribed( false );
			}
		}

		return currentProduct;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
   
   public boolean getIsSetlistFeaturesEnabled() {
   	return isSetlistFeaturesEnabled;
   }      

   public boolean getIsLyricsFeaturesEnabled() {
   	return isLyricsFeaturesEnabled;
   }      

   public void setIsSendEnabled(boolean enabled) {
   	isSetlistFeaturesEnabled = enabled;
   }

	public void setIsSubscribed(boolean subscribed) {
		isLyricsFeaturesEnabled = subscribed;
	}

	// *********************
   // DROPBOX INTEGRATION
	// *********************

	public static void clearAccessToken(final Context context) {
		final String PREF_NAME = "com.app.slh.dropboxintegration";
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Clears every key in the Dropbox file, including the refresh token and expiry, not just
		// the access token.
		prefs.edit().clear().apply();
	}

	public static String getAccessToken(final Context context) {
	    String DROPBOX_NAME = "com.app.slh.dropboxintegration";
	    String ACCESS_TOKEN = "access-token";

       SharedPreferences prefs = context.getSharedPreferences(DROPBOX_NAME, Context.MODE_PRIVATE);
       // A stored token takes priority; only when none is stored is the SDK asked for a token from
       // the last auth flow.
       String toReturn = prefs.getString(ACCESS_TOKEN, "");

       if (!toReturn.isEmpty())
       		return toReturn;

       toReturn = Auth.getOAuth2Token();
       if (toReturn != null) {
          // A token obtained from the SDK is cached so later calls skip Auth; when the SDK returns
          // null, nothing is saved and null is returned.
          prefs.edit().putString(ACCESS_TOKEN, toReturn).apply();
       }

		return toReturn;
    }

	public static String getRefreshToken(final Context context) {
		String DROPBOX_NAME = "com.app.slh.dropboxintegration";
		String REFRESH_TOKEN = "refresh-token";

		SharedPreferences prefs = context.getSharedPreferences(DROPBOX_NAME, Context.MODE_PRIVATE);
		String toReturn = prefs.getString(REFRESH_TOKEN, "");

		if (!toReturn.isEmpty())
			return toReturn;


		// An absent or empty refresh token is reported as null, so callers need to test against
		// null only.
		toReturn = null;

		return toReturn;
	}

	public static long getTokenExpireAt(final Context context) {
		String DROPBOX_NAME = "com.app.slh.dropboxintegration";
		String EXPIRE_TOKEN = "expire-at";

		SharedPreferences prefs = context.getSharedPreferences(DROPBOX_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no expiry has been saved.
		return prefs.getLong(EXPIRE_TOKEN, 0);
	}

	public static void setAccessToken(final Context context, String token) {
		final String PREF_NAME = "com.app.slh.dropboxintegration";
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("access-token", token);
		// commit() writes synchronously, so the token is on disk before the method returns, unlike
		// the apply() used in getAccessToken.
		edit.commit();
	}

	public static void setRefreshToken(final Context context, String token, long expireAt) {
		final String PREF_NAME = "com.app.slh.dropboxintegration";
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putString("refresh-token", token);
		// The refresh token and its expiry are written in a single edit, so they are stored
		// together.
		edit.putLong("expire-at", expireAt);
		edit.commit();

	}

	public static String getSetlistHelperDirectory(final Context context) {
		String localStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 on, the app-private files directory replaces the external storage
			// root; callers append their own subfolder.
			localStorageRoot = context.getFilesDir().getAbsolutePath();
		}

		return localStorageRoot;
	}

	public static void clearDropboxKeys(final Context context) {
		String DROPBOX_NAME = "com.app.slh.dropboxintegration";

		SharedPreferences prefs = context.getSharedPreferences(DROPBOX_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Same effect as clearAccessToken: the whole Dropbox preference file is emptied.
		editor.clear();
		editor.apply();

	}
}
