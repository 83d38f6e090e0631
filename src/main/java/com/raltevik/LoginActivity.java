/*
 * Logs the user in with phone and password, or hands off to registration. Login, wired from the
 * layout, runs UserLoginTask with the URL, phone and password as its three parameters. The task
 * posts the phone and the password's MD5. On code 0 it copies the user's "data" fields into the
 * "System" preferences and sets islogin. onPostExecute then finishes with RESULT_OK or marks the
 * password field. ToRegister starts RegisterActivity for request 1, and a RESULT_OK from it
 * finishes this screen as well.
 */
package com.raltevik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.raltevik.util.MyActivity;
import com.raltevik.util.StringUtil;
import com.raltevik.utils.Network;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in with phone and password, or sends a new user to RegisterActivity. Either
 * way a logged-in user leaves with RESULT_OK.
 */
public class LoginActivity extends MyActivity {

	private EditText mPhoneNumView;
	private EditText mPasswordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mPhoneNumView = (EditText) findViewById(R.id.login_phoneNum);
		mPasswordView = (EditText) findViewById(R.id.login_password);
	}

	public void Login(View v) {
		String strUrlHost = getResources().getString(R.string.api_host);
		String strUrlV = getResources().getString(R.string.api_host_version);
		String strUrlApi = getResources().getString(R.string.login);
		// The order matters: doInBackground reads params[0] as the URL, params[1] as the phone and
		// params[2] as the password.
		new UserLoginTask().execute(strUrlHost + strUrlV + strUrlApi,
				mPhoneNumView.getText().toString(), mPasswordView.getText().toString());
	}

	public void ToRegister(View v) {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		intent.putExtra("isFromLogin", true);
		// Request code 1 is the one onActivityResult checks for.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A registered user is logged in too.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	public class UserLoginTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			List<NameValuePair> postParamsList = new ArrayList<NameValuePair>();
			postParamsList.add(new BasicNameValuePair("pn", params[1]));
			// Only the hash is sent, as 32 lower-case hex digits from StringUtil.stringToMD5.
			postParamsList.add(new BasicNameValuePair("s", StringUtil.stringToMD5(params[2])));
			JSONObject jsonResult = Network.post(params[0], postParamsList, LoginActivity.this);
			// No answer, an answer without "code" (which reads as -1) and any nonzero code all
			// count as failure.
			if (jsonResult == null || jsonResult.optInt("code", -1) != 0) {
				return false;
			}
			try {
				// getString throws on any missing field. The catch then returns false before
				// commit, so no half-filled user is stored.
				JSONObject userJson = jsonResult.getJSONObject("data");
				// 保存用户信息到本地
				SharedPreferences sp = getSharedPreferences("System", MODE_PRIVATE);
				SharedPreferences.Editor localEditor = sp.edit();
				localEditor.putString("id", userJson.getString("id"));
				localEditor.putString("name", userJson.getString("name"));
				localEditor.putString("headUrl", userJson.getString("headUrl"));
				localEditor.putString("phoneNum", userJson.getString("phoneNum"));
				localEditor.putString("password", userJson.getString("password"));
				localEditor.putString("local", userJson.getString("local"));
				localEditor.putString("createTime", userJson.getString("createTime"));
				localEditor.putString("status", userJson.getString("status"));
				// MainActivity.toMyRecords reads this flag to decide between My records and this
				// screen.
				localEditor.putBoolean("islogin", true);
				// commit writes synchronously, so the user is stored before onPostExecute finishes
				// the screen.
				localEditor.commit();
				return true;
			} catch (JSONException e) {
				Log.e("login", "post", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success) {
				setResult(RESULT_OK);
				finish();
			} else {
				// Every failure shows this one message: no network, a server error code or a
				// missing field.
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			}
		}
	}
}
