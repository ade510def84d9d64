/*
 * Runs the registration screen: the register button validates four FormEditText fields and, if all
 * pass, starts a RegisterTask that calls WebHelper.registerUser. Only a result of exactly "201"
 * chains into a LoginTask with the same username and password. That task sets a USER_LOGIN result
 * with the token extras and finishes on a non-empty response, or shows a toast on an empty one.
 * The "sign up later" link opens MainActivity and closes this screen instead. Each task locks the
 * orientation and shows a progress dialog until it completes. SyncHandler turns messages into
 * success or failure toasts and holds the activity weakly.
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
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.formedittextvalidator.OrValidator;
import com.andreabaccega.widget.FormEditText;
import com.app.slh.helpers.OneUppercaseValidator;
import com.app.slh.utility.SystemUtil;
import com.app.slh.web.WebHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends Activity
{
	public static final int USER_REGISTER = 2009;
	/**
	 * Same value as UserLoginActivity.USER_LOGIN (2008), so a caller sees a login after
	 * registration the same way as a direct login.
	 */
	public static final int USER_LOGIN = 2008;
	private TextView mSignupLater;
	private MyApplication mApp;
	private Boolean mUseHttps;
	/**
	 * Created together with the activity and holds only a weak reference back to it.
	 */
	private final SyncHandler mSyncHandler = new SyncHandler(this);
	private EditText mConfirmPassword;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mUserName;


	/**
	 * Static, with a WeakReference, so queued messages do not keep the activity alive; once the
	 * activity is collected, handleMessage does nothing.
	 */
	private static class SyncHandler extends Handler
	{
		private final WeakReference<Activity> mActivity;

		public SyncHandler(UserRegisterActivity activity)
		{
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Activity activity = mActivity.get();
			if (activity != null)
			{
				// Success needs both arg1 equal to RESULT_OK (-1) and a non-null obj; any other
				// combination shows the badsync toast.
				if (msg.arg1 == Activity.RESULT_OK && msg.obj != null)
				{
					Toast.makeText(activity, activity.getString(R.string.goodsync), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(activity, activity.getString(R.string.badsync), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		mApp = (MyApplication) this.getApplication();
		mApp.initTheme(this);

		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when unset; both tasks pass this flag to WebHelper.
		mUseHttps = settings.getBoolean("use_https", true);

		setContentView(R.layout.user_registration);
		setTitle(R.string.register_title);
		mEmail = (EditText) findViewById(R.id.email);
		mUserName = (EditText) findViewById(R.id.username);
		mPassword = (EditText) findViewById(R.id.password);
		mConfirmPassword = (EditText) findViewById(R.id.password_confirm);

		mSignupLater = (TextView) findViewById(R.id.signup_later);

		// Setup the View click listeners
		Button bRegister = (Button) findViewById(R.id.register);

		mSignupLater.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Skips registration: MainActivity is started and this screen is finished.
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivityForResult(intent, 0);
				finish();
			}
		});

		bRegister.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// These lookups return the same views as mEmail and the other fields, so the
				// layout must declare them as FormEditText or the casts throw ClassCastException.
				FormEditText email=(FormEditText) findViewById(R.id.email);
	            
	            FormEditText username=(FormEditText) findViewById(R.id.username);
	            FormEditText password = (FormEditText) findViewById(R.id.password);
	            FormEditText passwordConf = (FormEditText) findViewById(R.id.password_confirm);
	            // OneUppercaseValidator is wrapped in an OrValidator whose message is the error
	            // text shown on the password field.
	            password.addValidator(new OrValidator("Password must contain one Upper case letter", new OneUppercaseValidator(null)));
	            FormEditText[] allFields ={email,username,password,passwordConf};
	            boolean allValid = true;
	            for (FormEditText field: allFields) {
	                  // testValidity is called before the && so every field is checked and shows
	                  // its own error; for example, an invalid email still lets the username be
	                  // validated.
	                  allValid = field.testValidity() && allValid;
	            }
	            if(allValid){
					// The order is email, username, password, confirmation, then two empty
					// strings; RegisterTask reads only indices 0 to 3.
					new RegisterTask().execute(new String[]{mEmail.getText().toString(), mUserName.getText().toString(), mPassword.getText().toString(), mConfirmPassword.getText().toString(),"",""});

				}

			}
		});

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



	/**
	 * Same flow as UserLoginActivity.LoginTask; it is started only by RegisterTask after a "201"
	 * result.
	 */
	public class LoginTask extends AsyncTask<String, String, String>
	{
		private static final String DEBUG_TAG = "UserRegisterActivity$LoginTask";
		private Activity mParentActivity;
		private ProgressDialog Dialog;
		private int mOrientation;

		LoginTask()
		{
			mParentActivity = UserRegisterActivity.this;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mOrientation = UserRegisterActivity.this.getRequestedOrientation();
			// The orientation is locked while the request runs and restored from mOrientation in
			// onPostExecute.
			UserRegisterActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
				boolean isTablet = SystemUtil.isTablet(UserRegisterActivity.this);
				String androidVersion = Build.VERSION.RELEASE;
								
				// Device id, Android release and tablet flag are sent with the new credentials.
				return WebHelper.loginUser(UserRegisterActivity.this, uName, pw, androidId, androidVersion, isTablet,mUseHttps);
			}
			catch (Exception e)
			{
			}
		
			// Any exception ends here, and onPostExecute treats "" as a failed login.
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
			UserRegisterActivity.this.setRequestedOrientation(mOrientation);

			//an empty response means the login failed.
			if (jsonLoginResponse.length() != 0)
			{
				JSONObject jObject;
				try
				{
					// A JSONException is printed and finish still runs without a result from this
					// method.
					jObject = new JSONObject(jsonLoginResponse);
					
					Intent retIntent = new Intent();

					if (jObject.has("access_token"))
					{
						retIntent.putExtra("access_token", jObject.optString("access_token"));
					}
					if (jObject.has("expires_in"))
					{
						retIntent.putExtra("expires_in", jObject.optString("expires_in"));
					}

					retIntent.putExtra("username",mUserName.getText().toString());
					// The result carries optional access_token and expires_in extras plus the
					// typed username.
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
				Toast.makeText(UserRegisterActivity.this, R.string.could_not_login, Toast.LENGTH_LONG).show();
			}
		}

		void dismissProgressBar()
		{
			// The null check covers a call made before displayProgressBar has assigned Dialog.
			if (Dialog != null && Dialog.isShowing())
				Dialog.dismiss();
		}

		void displayProgressBar()
		{
			this.Dialog = ProgressDialog.show(mParentActivity, getString(R.string.login), getString(R.string.authenticating));
		}

	}

	/**
	 * Takes email, username, password and confirmation in that order and yields the server's
	 * result string, or a fixed message on an IOException.
	 */
	private class RegisterTask extends AsyncTask<String, String, String>
	{

		private Activity mParentActivity;
		private ProgressDialog Dialog;
		private int mOrientation;
		private String mResultString = "";

		RegisterTask()
		{
			mParentActivity = UserRegisterActivity.this;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mOrientation = UserRegisterActivity.this.getRequestedOrientation();
			UserRegisterActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			displayProgressBar();
		}

		@Override
		protected String doInBackground(String... params)
		{
			String emailId = params[0];
			String username = params[1];
			String password = params[2]; 
			String confirmPassword = params[3];
			
			try
			{
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				
				// Only the email, username, password and Android id are sent for registration.
				return WebHelper.registerUser(UserRegisterActivity.this, emailId, username, password, androidId, mUseHttps);
			}
			catch (IOException e)
			{
				// This message never equals "201", so onPostExecute shows the failure toast.
				return "Problem registering please contact support for help.";
			}
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate(values);

		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			dismissProgressBar();
			// This dialog is closed and the orientation restored before LoginTask runs, and that
			// task locks the orientation again and shows its own dialog.
			UserRegisterActivity.this.setRequestedOrientation(mOrientation);

			// Only the exact string "201" counts as success; any other text, including a server
			// message, takes the failure branch.
			if (result.equals("201"))
			{
				String newUserName = mUserName.getText().toString();
				String newPassword = mPassword.getText().toString();
				
				Intent retIntent = new Intent();
				retIntent.putExtra("newusername", newUserName);
				retIntent.putExtra("newpassword", newPassword);
				retIntent.putExtra("userid", result);
				
				// The login uses the current field contents, which normally match what was just
				// registered.
				new LoginTask().execute(new String[]{mUserName.getText().toString(), mPassword.getText().toString()});
			
			}
			else
			{
				//if we failed, then notify user.
				Toast.makeText(UserRegisterActivity.this, "Registration failed: Could not register. You may have an account. Please try to reset your password at www.bandtools.example or contact support@bandtools.example", Toast.LENGTH_LONG).show();
			}
		}

		void dismissProgressBar()
		{
			if (Dialog.isShowing())
				Dialog.dismiss();
		}

		void displayProgressBar()
		{
			// Stored so dismissProgressBar can close it in onPostExecute.
			Dialog = ProgressDialog.show(mParentActivity, "Logging in", "Authenticating...");
		}

	}
}
