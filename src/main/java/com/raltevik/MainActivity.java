/*
 * The home screen. onCreate starts a background download of ranking type 100, and its rows are
 * shown through HomeRankSortAdapter. The buttons open DragRaceActivity with a distance of 50 or
 * 100, My records, or the login screen. My records opens only when the "System" preferences say
 * the user is logged in. onResume checks a flag shared through MyApplication and, once, goes on to
 * My records.
 */
package com.raltevik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.raltevik.service.MyApplication;
import com.raltevik.util.MyActivity;
import com.raltevik.utils.HomeRankSortAdapter;
import com.raltevik.utils.HomeRankSortModel;
import com.raltevik.utils.Network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: the 0-100 ranking from the server, and the ways to race, log in and see
 * the own records.
 */
public class MainActivity extends MyActivity {

	private ListView listView;
	private HomeRankSortAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		listView = (ListView) findViewById(R.id.listView_rank);

		String strUrlHost = getResources().getString(R.string.api_host);
		String strUrlV = getResources().getString(R.string.api_host_version);
		String strUrlApi = getResources().getString(R.string.ranking);
		// The query asks the server for ranking type 100.
		new getRankingFromJsonNetWork().execute(strUrlHost + strUrlV + strUrlApi + "?type=100");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A saved race brings the user back here first, then on to the own records.
		MyApplication application = (MyApplication) getApplication();
		if (application.getIsGoOpenMyRecords()) {
			// The flag is cleared before starting, so returning here from My records does not open
			// it again.
			application.setIsGoOpenMyRecords(false);
			startActivity(new Intent(this, MyRecordsActivity.class));
		}
	}

	public void toDragRace50(View v) {
		toDragRace(50);
	}

	public void toDragRace100(View v) {
		toDragRace(100);
	}

	private void toDragRace(int raceDistance) {
		Intent intent = new Intent(this, DragRaceActivity.class);
		// DragRaceActivity gets the distance through this extra, 50 or 100 from the two buttons.
		intent.putExtra("raceDistance", raceDistance);
		startActivity(intent);
	}

	public void toMyRecords(View v) {
		SharedPreferences sprefs = getSharedPreferences("System", MODE_PRIVATE);
		// The default false covers a user who has never logged in.
		if (sprefs.getBoolean("islogin", false)) {
			startActivity(new Intent(this, MyRecordsActivity.class));
		} else {
			toLogin(v);
		}
	}

	public void toLogin(View v) {
		startActivity(new Intent(this, LoginActivity.class));
	}

	private class getRankingFromJsonNetWork extends AsyncTask<String, Void, List<HomeRankSortModel>> {

		@Override
		protected List<HomeRankSortModel> doInBackground(String... params) {
			String rankingJson = Network.getJsonString(params[0]);
			if (rankingJson == null) {
				// With no answer, onPostExecute keeps whatever list is already shown.
				return null;
			}
			List<HomeRankSortModel> rankList = new ArrayList<>();
			// A parse error stops the loop but keeps the rows parsed so far. For example, if the
			// third entry lacks "spend", the first two are shown.
			try {
				JSONArray rankArray = new JSONArray(rankingJson);
				for (int i = 0; i < rankArray.length(); i++) {
					JSONObject one = rankArray.getJSONObject(i);
					HomeRankSortModel model = new HomeRankSortModel();
					model.setUserName(one.getString("userName"));
					model.setCityName(one.getString("cityName"));
					model.setCarModel(one.getString("carModel"));
					model.setCarModelName(one.getString("carModelName"));
					model.setSpend(one.getString("spend"));
					rankList.add(model);
				}
			} catch (JSONException e) {
				Log.e("rankingJson", "parse ranking err.", e);
			}
			return rankList;
		}

		@Override
		protected void onPostExecute(List<HomeRankSortModel> result) {
			if (result != null) {
				// Each finished download replaces the adapter instead of updating the old one.
				adapter = new HomeRankSortAdapter(MainActivity.this, result);
				listView.setAdapter(adapter);
			}
		}
	}
}
