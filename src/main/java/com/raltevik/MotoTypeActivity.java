/*
 * Shows the car models of one brand, whose id arrives as the "brandId" intent extra, and lets the
 * user pick one. initViews builds the request URL from string resources and starts an AsyncTask.
 * The task downloads and parses the JSON off the UI thread, then sorts the list and attaches an
 * adapter on the UI thread. A tap on a row saves the model id to the "System" preferences and
 * stores the model and its row image in MyApplication. It then returns RESULT_OK and closes the
 * screen.
 */
package com.raltevik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltevik.service.MyApplication;
import com.raltevik.util.MyActivity;
import com.raltevik.utils.CarModelsSortAdapter;
import com.raltevik.utils.CarModelsSortModel;
import com.raltevik.utils.Network;
import com.raltevik.utils.PinyinComparatorCarModels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MotoTypeActivity extends MyActivity {

	/**
	 * Set only in the click handler from the tapped model; nothing else in this class reads either
	 * field.
	 */
	private String string_moto_type = null;
	private String string_carModelId = null;
	private ListView sortListView;
	private CarModelsSortAdapter adapter;
	/**
	 * Holds the list returned by the background task; it is sorted in place before being handed to
	 * the adapter.
	 */
	private List<CarModelsSortModel> SourceDateList;
	private PinyinComparatorCarModels pinyinComparator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moto_type);
		
		initViews();
		
	}

	private void initViews() {
		
		//实例化汉字转拼音类
		pinyinComparator = new PinyinComparatorCarModels();
		
		Intent intent = getIntent();
		String str_brandId = intent.getStringExtra("brandId");
		
		sortListView = (ListView)findViewById(R.id.listView_moto_type);
		// The list stays empty until onPostExecute sets an adapter, so clicks can only arrive
		// after adapter is assigned.
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				Toast.makeText(getApplication(), ((CarModelsSortModel)adapter.getItem(position)).getName(), Toast.LENGTH_SHORT).show();
				string_moto_type = ((CarModelsSortModel)adapter.getItem(position)).getName();
				string_carModelId = ((CarModelsSortModel)adapter.getItem(position)).getId();
				
				// commit() writes synchronously, so the id is saved before finish() runs.
				SharedPreferences sprefs = MotoTypeActivity.this.getSharedPreferences("System", MODE_PRIVATE);
				SharedPreferences.Editor editor = sprefs.edit();
				editor.putString("carModelId", string_carModelId);
				editor.commit();

				// Uses the row as the list shows it, so the picked drawable is the image already
				// loaded for that row.
				LinearLayout itemLinearView = (LinearLayout) getViewByPosition(position , sortListView);
				TextView titleView = (TextView) itemLinearView.findViewById(R.id.title);
				ImageView imageView = (ImageView) itemLinearView.findViewById(R.id.carModel_level_image);
				Drawable carModelDrawable = imageView.getDrawable(); 
				
				//全局变量设定
				MyApplication application = (MyApplication) getApplication();
				// The drawable and model go into the application object, so other screens can read
				// the choice without extras.
				application.setChooseCarModelDrawable(carModelDrawable);
				application.setChooseCarModel((CarModelsSortModel)adapter.getItem(position));
				
				//回传操作过程封装在Intent：intent
				Intent intent = new Intent();			
				// The bundle is empty, so the result only signals success; the caller has to read
				// the choice from preferences or MyApplication.
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();				
			}
			
		});
		
		String strUrlHost = getResources().getString(R.string.api_host);
		String strUrlV = getResources().getString(R.string.api_host_version);
		String strUrlApi =  getResources().getString(R.string.car_models);
		// Plain concatenation, e.g. host "h/", version "v1/", api "models" and brand "7" give
		// "h/v1/models?brandId=7".
		String strUrl = strUrlHost+strUrlV+strUrlApi+"?brandId="+str_brandId;
		new getCarModelsFromJsonNetWork().execute(strUrl);

	}

	//Loads the car models JSON and parses it into a list of models; null if nothing was loaded
	private List<CarModelsSortModel> filledCarModelsDataJson(String strUrl){
		List<CarModelsSortModel> mSortList = new ArrayList<>();
		// A null from the network is passed up unchanged, and onPostExecute then skips building
		// the list.
		String tmpCarModelsJsonArrayAll =   Network.getJsonString(strUrl);

		if (tmpCarModelsJsonArrayAll == null){
			return null ;
		}else{
			try {
				// Expects a top array of factory objects, each holding "name", "id" and a
				// "carModels" array; the nested loops flatten this into one list.
				JSONArray carModelsTopArray = new JSONArray(tmpCarModelsJsonArrayAll);
				for (int i = 0; i < carModelsTopArray.length(); i++) {
					JSONObject tmpFactory = carModelsTopArray.optJSONObject(i);
					JSONArray tmpCarModelsArray = tmpFactory.getJSONArray("carModels");
					for (int j = 0; j < tmpCarModelsArray.length(); j++) {
						JSONObject tmpCarModel = tmpCarModelsArray.optJSONObject(j);
						CarModelsSortModel csm = new CarModelsSortModel();
						csm.setBrandId(tmpCarModel.getString("brandId"));
						csm.setCarType(tmpCarModel.getString("cartype"));
						csm.setFactoryId(tmpCarModel.getString("factoryId"));
						csm.setId(tmpCarModel.getString("id"));
						csm.setImgurl1(tmpCarModel.getString("imgurl1"));
						csm.setImgurl2(tmpCarModel.getString("imgurl2"));
						csm.setIsImportant(tmpCarModel.getString("isImportant"));
						csm.setIsOffProduction(tmpCarModel.getString("isOffProduction"));
						csm.setName(tmpCarModel.getString("name"));
						csm.setType(tmpCarModel.getString("type"));
						// Each model is tagged with its factory's name and id, so the adapter and
						// sort can group rows by factory.
						csm.setTitle(tmpFactory.getString("name"));
						csm.setTitleId(tmpFactory.getString("id"));
						mSortList.add(csm);
					}
				}
			} catch (JSONException e) {
				// A parse error stops both loops, but the models added so far are still returned.
				Log.e("brandsJson", "parse brands err.", e);
				e.printStackTrace();
			}

		}
		return mSortList ;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.moto_type, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	
	public void backToManufacture(View v){
		finish();
	}

	/**
	 * doInBackground runs the blocking download on a worker thread; onPostExecute runs on the UI
	 * thread, where views may be touched.
	 */
	private class getCarModelsFromJsonNetWork extends AsyncTask<String, Void, List<CarModelsSortModel>> {

		@Override
		protected List<CarModelsSortModel> doInBackground(String... params) {
			return filledCarModelsDataJson(params[0]);
		}
		@Override
		protected void onPostExecute(List<CarModelsSortModel> result) {
			if (result != null ){
				SourceDateList=result;
				// Sorting happens before the adapter is created, so list positions match the
				// sorted order used by the click handler.
				Collections.sort(SourceDateList, pinyinComparator);
				adapter = new CarModelsSortAdapter(MotoTypeActivity.this, SourceDateList);				
				sortListView.setAdapter(adapter);
			}
		}

	}
	
    /**
     * Visible rows exist as ListView children; other positions get a fresh view built by the
     * adapter. E.g. first visible 10 with 5 children gives last 14; pos 12 maps to child 2, while
     * pos 20 is built new.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

}
