/*
 * Shows the signed-in user's records. The user fields are rebuilt from the "System" preferences
 * that the login flow writes. A background task requests the records endpoint with that user's id.
 * The JSON response is handed whole to MyRecordsAdapter for the list.
 */
package com.raltevik;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.raltevik.util.MyActivity;
import com.raltevik.utils.LoginUserInfo;
import com.raltevik.utils.MyRecordsAdapter;
import com.raltevik.utils.Network;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRecordsActivity extends MyActivity {

	private ListView listView;
	private MyRecordsAdapter adapter;
	/**
	 * The parsed response that MyRecordsAdapter receives whole.
	 */
	private JSONObject resultObject;
	private LoginUserInfo userInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_records);
		
		listView = (ListView)findViewById(R.id.listView);
		initViews();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_records, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void initViews(){
		SharedPreferences sprefs = getSharedPreferences("System", MODE_PRIVATE);
		// User fields are copied only when the "islogin" flag is set; a missing key yields an
		// empty string.
		if (sprefs.getBoolean("islogin", false)){
			userInfo = new LoginUserInfo();
			userInfo.setId(sprefs.getString("id", ""));
			userInfo.setName(sprefs.getString("name", ""));
			userInfo.setPassword(sprefs.getString("password", ""));
			userInfo.setHeadUrl(sprefs.getString("headUrl", ""));
			userInfo.setCreatTime(sprefs.getString("createTime", ""));
			userInfo.setLocal(sprefs.getString("local", ""));
			userInfo.setPhoneNum(sprefs.getString("phoneNum", ""));
			userInfo.setStatus(sprefs.getString("status", ""));
		}
		
		String strUrlHost = getResources().getString(R.string.api_host);
		String strUrlV = getResources().getString(R.string.api_host_version);
		String strUrlApi =  getResources().getString(R.string.get_person_records);
		// E.g. host "h/", version "v1/", api "records" and id "42" give "h/v1/records?userId=42".
		String strUrl = strUrlHost+strUrlV+strUrlApi+"?userId="+userInfo.getId();
		new getPersonRecordsFromJsonNetWork().execute(strUrl);
		
		
	}
	
	public void goToBack(View v){
		finish();
	}
	
	private class getPersonRecordsFromJsonNetWork extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			JSONObject recordsJson =   Network.get(params[0]);
			// The object becomes a string for the trip to the UI thread and is parsed again in
			// onPostExecute; a failed request gives null.
			return recordsJson != null ? recordsJson.toString() : null;
		}
		@Override
		protected void onPostExecute(String result) {
			// With a null result no adapter is set, so the list stays empty.
			if (result != null ){
				try {
					resultObject=  new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				adapter = new MyRecordsAdapter(MyRecordsActivity.this, resultObject);
				listView.setAdapter(adapter);
			}
		
		}

	}

	
}
