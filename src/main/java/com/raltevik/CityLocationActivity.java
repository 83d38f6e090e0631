/*
 * Loads the city list from the server in the background and shows each city's name. A tap returns
 * that city to the caller. onCreate sets the click handler first, then starts the task with a URL
 * built from three string resources. onPostExecute stores the parsed array in cityArray and then
 * fills the list from it, so a row's position is also its index in that array.
 */
package com.raltevik;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltevik.util.MyActivity;
import com.raltevik.utils.Network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the cities from the server. A tap leaves with result code 1 and the city's name and id
 * in the extras "city" and "cityId".
 */
public class CityLocationActivity extends MyActivity {

	private ListView listView;
	/**
	 * Set only in onPostExecute, just before the adapter is created. No row can be tapped before
	 * then, so the click handler always finds it set.
	 */
	private JSONArray cityArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_location);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same array the row names were built from.
				JSONObject city = cityArray.optJSONObject(position);
				Intent intent = new Intent();
				intent.putExtra("city", city.optString("name"));
				intent.putExtra("cityId", city.optString("id"));
				// The result code is 1, not RESULT_OK, so the caller has to test for 1.
				setResult(1, intent);
				finish();
			}
		});

		String strUrlHost = getResources().getString(R.string.api_host);
		String strUrlV = getResources().getString(R.string.api_host_version);
		String strUrlApi = getResources().getString(R.string.cities);
		// The three parts are joined as they are, so any separators must already be in the
		// resources.
		new getCitiesFromJsonNetWork().execute(strUrlHost + strUrlV + strUrlApi);
	}

	private class getCitiesFromJsonNetWork extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			String citiesJson = Network.getJsonString(params[0]);
			try {
				// A failed download and unparsable JSON both end as null, and onPostExecute then
				// leaves the list empty.
				return citiesJson == null ? null : new JSONArray(citiesJson);
			} catch (JSONException e) {
				Log.e("citiesJson", "parse cities err.", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				cityArray = result;
				List<String> names = new ArrayList<>();
				for (int i = 0; i < result.length(); i++) {
					// optString gives "" for an entry with no "name", so that row shows blank.
					names.add(result.optJSONObject(i).optString("name"));
				}
				listView.setAdapter(new ArrayAdapter<>(CityLocationActivity.this,
						android.R.layout.simple_list_item_1, names));
			}
		}
	}
}
