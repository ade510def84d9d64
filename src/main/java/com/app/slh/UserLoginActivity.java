/*
 * Runs the login screen: onCreate fills the username field from the default preferences, falling
 * back to the obscured "slhprefs" store when that is empty, and the sign-in button starts a
 * LoginTask with the typed username and password. LoginTask locks the orientation and shows a
 * progress dialog on the UI thread, then calls WebHelper.loginUser in the background. Back on the
 * UI thread it restores the orientation. A non-empty response is parsed into a result Intent with
 * code USER_LOGIN and the screen closes; an empty response shows a toast and leaves the screen
 * open. mUseHttps is read in onCreate and then used by the task.
 */
package com.app.slh;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.slh.utility.ObscuredSharedPreferences;
import com.app.slh.utility.SystemUtil;
import com.app.slh.web.WebHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity
{
	/**
	 * Result code given to setResult after a non-empty login response.
	 */
	public static final int USER_LOGIN = 2008;

	private EditText mUserName;
	private EditText mPassword;
	private MyApplication mApp;
	/**
	 * Read from "use_https" (default true) in onCreate and passed unchanged to
	 * WebHelper.loginUser.
	 */
	private Boolean mUseHttps;

	public void onCreate(Bundle savedInstanceState)
	{
		mApp = (MyApplication) this.getApplication();
		// Runs before super.onCreate and setContentView, so any theme it applies is in place
		// before the layout is inflated.
		mApp.initTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_login);
		setTitle(R.string.login_title);
		mUserName = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);

		// Setup the View click listeners
		Button bLogIn = (Button) findViewById(R.id.signin);
		bLogIn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The field text is read at click time; params[0] is the username and params[1]
				// the password, and each click starts a new task.
				new LoginTask().execute(new String[]{mUserName.getText().toString(), mPassword.getText().toString()});
			}
		});

		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			mUseHttps = settings.getBoolean("use_https", true);
			String usernamePre380 = settings.getString("username", "");
					
			// An absent "username" key yields "", which triggers the obscured-store fallback
			// below.
			mUserName.setText(usernamePre380);
			
			if (usernamePre380.isEmpty())
			{
				mUserName.setText(setUsernamePre380Version());
			}

		}
		catch (Exception e)
		{
			// Any exception while reading preferences is shown as a long toast and logged, and the
			// username field keeps whatever text was already set.
			Toast.makeText(this, "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@bandtools.example if you continue to have problems.", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(),String.format("Could not get prefernces. Error:%s", e.getMessage()));
		}

		// Force full screen mode
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
			
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	private void saveState()
	{
		try
		{
			// Opens ObscuredSharedPreferences over the private "slhprefs" file; a failure gets the
			// same toast and log as onCreate.
			new ObscuredSharedPreferences(this, this.getSharedPreferences("slhprefs", MODE_PRIVATE));
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Could not get login information. Please logout then login again on the home page of the app. Please contact us at support@bandtools.example if you continue to have problems.", Toast.LENGTH_LONG).show();
			Log.e(getClass().getSimpleName(),String.format("Could not get prefernces. Error:%s", e.getMessage()));
		}
	}

	// Reads the username stored under the "123" key of the obscured preferences
	private String setUsernamePre380Version()
	{
		ObscuredSharedPreferences prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("slhprefs", MODE_PRIVATE));
		// Defaults to "", so onCreate leaves the field blank when neither store has a username.
		return prefs.getString("123", "");
	}

	/**
	 * Takes the username and password and yields the raw server response, or "" on any failure.
	 */
	public class LoginTask extends AsyncTask<String, String, String>
	{
		private static final String DEBUG_TAG = "UserLoginService$DownloaderTask";
		private Activity mParentActivity;
		private ProgressDialog Dialog;
		private int mOrientation;

		LoginTask()
		{
			mParentActivity = UserLoginActivity.this;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The current orientation is saved and then locked, so a rotation cannot recreate the
			// activity while the dialog is up; onPostExecute restores it.
			mOrientation = UserLoginActivity.this.getRequestedOrientation();
			UserLoginActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			displayProgressBar();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String uName = params[0];
			String pw = params[1];
			try
			{
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				boolean isTablet = SystemUtil.isTablet(UserLoginActivity.this);
				String androidVersion = Build.VERSION.RELEASE;
								
				// Device id, Android release and tablet flag are sent along with the credentials.
				return WebHelper.loginUser(UserLoginActivity.this, uName, pw, androidId, androidVersion, isTablet,mUseHttps);
			}
			catch (Exception e)
			{
			}
		
			// Any exception leads here, and onPostExecute treats "" as a failed login.
			return "";
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);
			

		}

		@Override
		protected void onPostExecute(String jsonLoginResponse)
		{
			super.onPostExecute(jsonLoginResponse);
			dismissProgressBar();
			UserLoginActivity.this.setRequestedOrientation(mOrientation);

			//an empty response means the login failed.
			if (jsonLoginResponse.length() != 0)
			{
				JSONObject jObject;
				try
				{
					// If parsing throws, the stack trace is printed and finish still runs, with no
					// result set by this method.
					jObject = new JSONObject(jsonLoginResponse);
					
					Intent retIntent = new Intent();

					// Each extra is added only when its key is present; optString returns the
					// value as a string.
					if (jObject.has("access_token"))
					{
						retIntent.putExtra("access_token", jObject.optString("access_token"));
					}
					if (jObject.has("expires_in"))
					{
						retIntent.putExtra("expires_in", jObject.optString("expires_in"));
					}

					// The username comes from the text field, not from the response.
					retIntent.putExtra("username",mUserName.getText().toString());
					setResult(USER_LOGIN, retIntent);

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finish();
			}
			else
			{
				//if we failed, then notify user.
				Toast.makeText(UserLoginActivity.this, R.string.could_not_login, Toast.LENGTH_LONG).show();
			}
		}

		void dismissProgressBar()
		{
			// The dialog is left alone while the activity is finishing.
			if (!isFinishing())
			{
				if (Dialog != null && Dialog.isShowing())
					Dialog.dismiss();
			}
		}

		void displayProgressBar()
		{
			this.Dialog = ProgressDialog.show(mParentActivity, getString(R.string.login), getString(R.string.authenticating));
		}

	}

}
