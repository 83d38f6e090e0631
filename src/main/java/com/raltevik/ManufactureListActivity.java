/*
 * Shows the brand list from the server and opens the car models of the tapped brand. The list
 * loads the same way as the city list: the array is stored in brandArray before the rows are
 * built, so positions index it. A RESULT_OK from MotoTypeActivity for request 1 is passed on with
 * result code 1, and this screen finishes.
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

/**
 * Lists the brands from the server. A tap opens the brand's car models; once one is picked
 * (MotoTypeActivity keeps it in MyApplication) this screen leaves with result code 1.
 */
public class ManufactureListActivity extends MyActivity {

	private ListView listView;
	/**
	 * Holds the brands in row order. It is set before the adapter, so taps always find it.
	 */
	private JSONArray brandArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manufacture_list);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ManufactureListActivity.this, MotoTypeActivity.class);
				// Only the brand's id is handed to the models screen.
				intent.putExtra("brandId", brandArray.optJSONObject(position).optString("id"));
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(intent, 1);
			}
		});

		String strUrlHost = getResources().getString(R.string.api_host);
		String strUrlV = getResources().getString(R.string.api_host_version);
		String strUrlApi = getResources().getString(R.string.brands);
		new getBrandsFromJsonNetWork().execute(strUrlHost + strUrlV + strUrlApi);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The models screen's intent goes on unchanged, with the same code 1 the city screen
			// uses. Any other result, such as backing out, keeps this list open for another pick.
			setResult(1, data);
			finish();
		}
	}

	private class getBrandsFromJsonNetWork extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			String brandsJson = Network.getJsonString(params[0]);
			try {
				// A failed download and unparsable JSON both end as null, which leaves the list
				// empty.
				return brandsJson == null ? null : new JSONArray(brandsJson);
			} catch (JSONException e) {
				Log.e("brandsJson", "parse brands err.", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (result != null) {
				brandArray = result;
				List<String> names = new ArrayList<>();
				for (int i = 0; i < result.length(); i++) {
					names.add(result.optJSONObject(i).optString("name"));
				}
				listView.setAdapter(new ArrayAdapter<>(ManufactureListActivity.this,
						android.R.layout.simple_list_item_1, names));
			}
		}
	}
}
