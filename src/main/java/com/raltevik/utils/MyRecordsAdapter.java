/*
 * Shows a user's records from one JSON object holding two arrays, "main" and "other", as a single
 * list: main entries first, then other entries, each group under a header label. A position is
 * mapped to an array by subtracting the main array's length, and getItem, getSectionForPosition
 * and the header test in getView all rely on that split. A row whose "carModel" is a JSON object
 * shows the car model layout with its downloaded image and, for type 100, a best time, a rank and
 * a speed level. Any other row shows a single dated record. Image downloads are tied to their
 * ImageView through its tag.
 */
package com.raltevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.raltevik.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRecordsAdapter extends BaseAdapter implements SectionIndexer{
	private JSONObject jsonObject = null;
	/**
	 * Both arrays start empty, so getCount is 0 when the JSON lacks either key.
	 */
	private JSONArray mainArray = new JSONArray();
	private JSONArray otherArray = new JSONArray();
	private Context mContext;
	
	/**
	 * Reads both arrays once; updateListView repeats the same steps after resetting them.
	 */
	public MyRecordsAdapter(Context mContext, JSONObject jsonObject) {
		this.mContext = mContext;
		this.jsonObject = jsonObject;
		try {
			if (!jsonObject.isNull("main"))
				this.mainArray = (JSONArray)jsonObject.get("main");
			if (!jsonObject.isNull("other"))
				this.otherArray = (JSONArray)jsonObject.get("other");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateListView(JSONObject jsonObject){
		this.jsonObject = jsonObject;
		// Reset first, so an array absent from the new JSON does not keep the previous data.
		this.mainArray = new JSONArray();
		this.otherArray = new JSONArray();
		try {
			// A null or absent key leaves that array empty.
			if (!jsonObject.isNull("main"))
				this.mainArray = (JSONArray)jsonObject.get("main");
			if (!jsonObject.isNull("other"))
				this.otherArray = (JSONArray)jsonObject.get("other");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		// Main length 2 and other length 3 give 5 rows.
		return mainArray.length() + otherArray.length();
	}

	public JSONObject getItem(int position) {
		// With main length 2, position 1 gives -1 and reads main[1], while position 3 gives 1 and
		// reads other[1].
		int tempIndex = position - this.mainArray.length();
		JSONObject jo = null;
		if(tempIndex < 0){
			try {
				jo = (JSONObject) mainArray.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				jo = (JSONObject) otherArray.get(tempIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Stays null when the index has no value, because JSONArray.get then throws JSONException
		// and the exception is only printed.
		return jo;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		String strUrlHost = mContext.getString(R.string.api_host);
		String strCarModelUrl = mContext.getString(R.string.get_car_model_img);
		String strCarImg = mContext.getString(R.string.img_jpg);
		String imageUrl = "";
		JSONObject one = this.getItem(position);
		try {
			// The URL is built only for rows whose carModel is a JSON object, using its "id". For
			// other rows it stays empty and is never used, because the download below starts only
			// in the car model branch.
			if(one.get("carModel").getClass() == JSONObject.class ){
				imageUrl = strUrlHost + strCarModelUrl + one.getJSONObject("carModel").get("id").toString() + strCarImg;
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_my_records, null);
			// index
			viewHolder.indexLayout = (RelativeLayout) view.findViewById(R.id.indexLayout);
			// car model
			viewHolder.carModelLayout = (RelativeLayout) view.findViewById(R.id.carModelLayout);
			// record 
			viewHolder.recordLayout = (RelativeLayout) view.findViewById(R.id.recordLayout);
			
			viewHolder.typeLable = (TextView)view.findViewById(R.id.typeLable);
			viewHolder.carModelLable = (TextView)view.findViewById(R.id.carModelLable);
			viewHolder.carModelImage = (ImageView)view.findViewById(R.id.carModelImage);
			viewHolder.recordRaceDistanceLable = (TextView)view.findViewById(R.id.recordRaceDistanceLable);
			viewHolder.recordDateLable = (TextView)view.findViewById(R.id.recordDateLable);
			viewHolder.recordSpendLable = (TextView)view.findViewById(R.id.recordSpendLable);
			viewHolder.carModelLevelImage = (ImageView)view.findViewById(R.id.carModel_level_image);
			viewHolder.carModelRateLable = (TextView)view.findViewById(R.id.carModel_rate_lable);
			viewHolder.carModelRecordLable = (TextView)view.findViewById(R.id.carModel_record_lable);
			
			view.setTag(viewHolder);
			
			
		}else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		int section = getSectionForPosition(position);
		// Headers appear at position 0 and at the first "other" row, which sits at position
		// mainArray.length(). When main is empty both tests hold at position 0, and the "other"
		// label is shown.
		if(position == 0 || (position - this.mainArray.length()) == 0){
			if(position < this.mainArray.length())
				viewHolder.typeLable.setText("默认车型");
			else
				viewHolder.typeLable.setText("其他车型");
			viewHolder.indexLayout.setVisibility(View.VISIBLE);
		}else{
			viewHolder.indexLayout.setVisibility(View.GONE);
		}
		try {
			if(one.get("carModel").getClass() == JSONObject.class ){
				JSONObject carModel = (JSONObject) one.get("carModel");
				viewHolder.carModelLayout.setVisibility(View.VISIBLE);
				viewHolder.recordLayout.setVisibility(View.GONE);
				viewHolder.carModelLable.setText(carModel.get("name").toString());
				this.setViewImage(viewHolder.carModelImage, imageUrl);
				// Only a type of 100 fills the record, rate and level views. Any other type hides
				// them with INVISIBLE, which keeps their space in the layout.
				if(one.getInt("type") == 100){
					double spend = one.getDouble("spend");
	
					viewHolder.carModelRecordLable.setText("0-" + one.getInt("type") + 
							"km/h最好成绩：" + String.format("%.3f", spend) + "秒");
					viewHolder.carModelRateLable.setText("击败" + one.getInt("rankingPercent") + "%对手 排名" + one.getInt("ranking"));
					// These thresholds pick one of five level images by spend: 3.9 gives level 1,
					// 6.2 level 2, 8.0 level 3, 12 level 4, and 15 or more level 5.
					if(spend < 4){
						viewHolder.carModelLevelImage.setImageResource(R.drawable.my_result_1_input);
					}else if(spend < 7){
						viewHolder.carModelLevelImage.setImageResource(R.drawable.my_result_2_input);
					}else if(spend < 9){
						viewHolder.carModelLevelImage.setImageResource(R.drawable.my_result_3_input);
					}else if(spend < 15){
						viewHolder.carModelLevelImage.setImageResource(R.drawable.my_result_4_input);
					}else{
						viewHolder.carModelLevelImage.setImageResource(R.drawable.my_result_5_input);
					}
					viewHolder.carModelRateLable.setVisibility(View.VISIBLE);
					viewHolder.carModelRecordLable.setVisibility(View.VISIBLE);
					viewHolder.carModelLevelImage.setVisibility(View.VISIBLE);
				}else{
					viewHolder.carModelRateLable.setVisibility(View.INVISIBLE);
					viewHolder.carModelRecordLable.setVisibility(View.INVISIBLE);
					viewHolder.carModelLevelImage.setVisibility(View.INVISIBLE);
				}
			}else{
				viewHolder.carModelLayout.setVisibility(View.GONE);
				viewHolder.recordLayout.setVisibility(View.VISIBLE);
				// Single-digit hours and minutes are zero-padded and month is shown plus one, so
				// month 0, date 5, hours 7 and minutes 3 read 1月5日07:03.
				JSONObject dateJson =(JSONObject)one.get("createTime");
				String hoursStr = dateJson.get("hours").toString();
				if(hoursStr.length() < 2)
					hoursStr= "0" + hoursStr;
				
				String minutesStr = dateJson.get("minutes").toString();
				if(minutesStr.length() < 2)
					minutesStr= "0" + minutesStr;
				String dateStr = (Integer.parseInt(dateJson.get("month").toString())+1) + "月" + dateJson.get("date") + "日" +
						 hoursStr + ":" + minutesStr;
				viewHolder.recordDateLable.setText(dateStr);
				
				// Type 100 and spend 6.2 give "0-100km/h：" and "6.200秒".
				viewHolder.recordRaceDistanceLable.setText("0-" + one.get("type") + "km/h：");
				viewHolder.recordSpendLable.setText(String.format("%.3f", one.getDouble("spend")) + "秒");
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return view;

	}
	
    public int getSectionForPosition(int position) {
    	// With main length 3, positions 0 to 2 give section 0 and position 3 onward gives section
    	// 1.
    	int tempIndex = position - this.mainArray.length();
		int section=1;
		if(tempIndex < 0){
			section = 0;			
		}
		return section;
    }
    
    public int getPositionForSection(int section) {
    	// Section 0 starts at position 0, and section 1 at mainArray's length.
    	if(section == 0)
    		return 0;
    	else if(section == 1)
    		return this.mainArray.length();
    	// Any section other than 0 or 1 falls back to position 0.
    	return 0;
    }

	public Object[] getSections() {
		return null;
	}
	
	/**
	 * Holds the three layouts that split a row into header, car model and record parts, plus their
	 * child views, looked up once per inflated row.
	 */
	static final class ViewHolder {
		RelativeLayout indexLayout;
		RelativeLayout carModelLayout;
		RelativeLayout recordLayout;
		
		TextView typeLable;
		TextView carModelLable;
		ImageView carModelImage;
		TextView recordRaceDistanceLable;
		TextView recordDateLable;
		TextView recordSpendLable;
		
		ImageView carModelLevelImage;
		TextView carModelRateLable;
		TextView carModelRecordLable;
	}
	
	public void setViewImage(ImageView imageView, String url) {
		// A recycled row shows only the image of its latest download.
		ImageDownloadTask task = new ImageDownloadTask();
		imageView.setTag(task);
		task.execute(url, imageView);
	}
	
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
	    /**
	     * Set in doInBackground from the second execute argument and read on the UI thread in
	     * onPostExecute.
	     */
	    private ImageView imageView = null;
	    @Override
	    protected Bitmap doInBackground(Object... params) {
	        Bitmap bmp = null;
	        imageView = (ImageView) params[1];
	        URL url;
	        try {
	            url = new URL((String)params[0]);
	            try (InputStream in = url.openStream()) {
	                bmp = BitmapFactory.decodeStream(in);
	            }
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // On a bad URL or a read error bmp stays null, and onPostExecute then clears the image
	        // if this task is still the view's tag.
	        return bmp;
	    }
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        if (imageView.getTag() == this)
	            imageView.setImageBitmap(result);
	    }
	}
}
