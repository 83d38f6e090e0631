/*
 * Feeds a ListView with test results held in a JSONArray. Each element is an object with "accArr",
 * "spend" and "date", and "timeArr" must also be present. For each row getView reads the object,
 * works out the peak and mean of accArr, reformats the date and fills a recycled ViewHolder. The
 * row's rank is its position plus one. The SectionIndexer methods report one section, and
 * setViewImage loads a network image into an ImageView on a background task.
 */
package com.raltevik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.raltevik.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestResultAdapter extends BaseAdapter implements SectionIndexer{

	private Context mContext;
	/**
	 * Must not be null, because getCount and getPositionForSection call length on it.
	 */
	private JSONArray jsonArray = null;
	/**
	 * Used only in the speed title, so 100 shows "0-100km/h：".
	 */
	private int raceDistance;

	public TestResultAdapter(Context mContext, JSONArray jsonArray, int raceDistance) {
		this.mContext = mContext;
		this.jsonArray = jsonArray;
		this.raceDistance=raceDistance;
	}

	/**
	 * 
	 * 更新列表数据
	 * 
	 * @param jsonArray
	 */
	public void updateListView(JSONArray jsonArray){
		// Swapping the reference and then calling notifyDataSetChanged makes the ListView query
		// the count and rows again.
		this.jsonArray = jsonArray;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.jsonArray.length();
	}

	public JSONObject getItem(int position) {
		JSONObject jo = null;
		try {
			// An out-of-range index throws JSONException, which is printed, and the method returns
			// null.
			jo = (JSONObject)jsonArray.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jo;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		
		JSONObject one = getItem(position);
		Log.i("getViewPosition",position + "");
		ViewHolder viewHolder;
		// A new row is inflated only when there is no view to recycle. A recycled row keeps its
		// holder in the view tag, so findViewById runs once per row view.
		if (view == null) {
			viewHolder = new ViewHolder();
			
			view = LayoutInflater.from(mContext).inflate(R.layout.item_test_result_list, null);
			viewHolder.textViewAverageGvalue = (TextView) view
					.findViewById(R.id.textView_average_gvalue);
			viewHolder.textViewMaxGvalue = (TextView) view
					.findViewById(R.id.textView_max_gvalue);
			viewHolder.textViewResultRank = (TextView) view
					.findViewById(R.id.textView_result_rank);
			viewHolder.textViewSpeedResult = (TextView) view
					.findViewById(R.id.textView_speed_result);
			viewHolder.textViewSpeedTitle = (TextView) view
					.findViewById(R.id.textView_speed_title);
			viewHolder.textViewTestTime = (TextView) view
					.findViewById(R.id.textView_test_time);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		try {
			// Calling toString and parsing again works whether the field holds a JSONArray or a
			// JSON string.
			JSONArray timeArr = new JSONArray(one.get("timeArr").toString());
			JSONArray accArr = new JSONArray(one.get("accArr").toString());
			double time = one.getDouble("spend");
			// The peak starts at 0.0, so if every value is negative the peak shown is 0.0. For
			// [0.2, 0.5, 0.3] the peak is 0.5 and the mean is 1.0 / 3 = 0.333.
			double accMax = 0.0;
			double accAvg = 0.0;
			for (int i = 0; i < accArr.length(); i++) {
				double acc = accArr.getDouble(i);
				accAvg += acc;
				if (acc > accMax) {
					accMax = acc;
				}
			}
			// An empty accArr divides 0.0 by 0 and gives NaN, which is displayed as "NaN".
			accAvg = accAvg / accArr.length();
			
			Log.i("ResultAdapter", position+"");
			// The stored date is parsed with the first pattern and shown as month, day, hour and
			// minute with the second. If parsing fails, dateStr stays empty.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf1 = new SimpleDateFormat(
					"MM月dd日HH:mm");

			Date date;
			String dateStr = "";
			try {
				date = sdf.parse(one.get("date").toString());
				dateStr = sdf1.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Log.i("ResultAdapterDate2", dateStr);
			
			viewHolder.textViewTestTime.setText(dateStr);
			Log.i("getView", "1");
			viewHolder.textViewSpeedTitle.setText("0-" + raceDistance + "km/h：");
			Log.i("getView", "2");
			// Shown with three decimals and a seconds suffix.
			viewHolder.textViewSpeedResult.setText(String.format("%.3f秒", time));
			Log.i("getView", "3");
			viewHolder.textViewAverageGvalue.setText(String.format("%.3f", accAvg));
			Log.i("getView", "4");
			viewHolder.textViewMaxGvalue.setText(String.format("%.3f", accMax));
			Log.i("getView", "5");
			// Evaluated left to right as int addition first, so position 0 shows "1" rather than
			// "01".
			viewHolder.textViewResultRank.setText(position+1 + "");
			Log.i("getView", "6");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}
	
	
	/**
	 * All positions map to the single section 0.
	 */
	public int getSectionForPosition(int position) {
		return 0;
	}
	public int getPositionForSection(int section) {
		// Returns the row count for any section.
		return this.jsonArray.length();
	}
	public Object[] getSections() {
		return null;
	}
	
	/** 通过异步任务加载网络图片 **/
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
		/**
		 * Assigned in doInBackground and read in onPostExecute, so each task serves exactly one
		 * view.
		 */
		private ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = null;
			// Parameters are positional: [0] is the URL string and [1] is the target ImageView,
			// matching the order setViewImage passes them in.
			imageView = (ImageView) params[1];
			try {
				URL url = new URL((String) params[0]);
				// try-with-resources closes the stream. decodeStream returns null if the data is
				// not a decodable image.
				try (InputStream in = url.openStream()) {
					bmp = BitmapFactory.decodeStream(in);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bmp;

		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Runs on the UI thread. A null result clears the view's image.
			imageView.setImageBitmap(result);
		}
	}
	
	/** 设置网络图片 **/
	public void setViewImage(ImageView v, String value) {
		// Each call starts a separate task, so calls on the same view can finish in any order.
		new ImageDownloadTask().execute(value, v);
	}
	
	static final class ViewHolder {
		TextView textViewSpeedTitle; // 段时间速度标题
		TextView textViewAverageGvalue; // 平均加速度
		TextView textViewMaxGvalue; // 最大加速度
		TextView textViewResultRank; // 排名
		TextView textViewSpeedResult; // 速度
		TextView textViewTestTime;
	}
	
}
