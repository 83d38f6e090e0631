/*
 * Backs a list of car models where each row shows a name, an image fetched from a URL built from
 * the model's id, and a letter header on the first row of each titleId group. getView builds a row
 * once per position and keeps it in a position-keyed map. Later calls for that position return the
 * same view with its text and image already set. updateListView swaps the list and empties that
 * map before notifying, so rows are rebuilt for the new data.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.raltevik.R;
import com.raltevik.util.AsyncImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarModelsSortAdapter extends BaseAdapter implements SectionIndexer{
	private List<CarModelsSortModel> list = null;
	/**
	 * Rows already built, keyed by adapter position. getView returns these instead of the
	 * convertView passed in, and only updateListView empties the map.
	 */
	private Map<Integer,View> listView = new HashMap<>();
	private Context mContext;
    private AsyncImageLoader asyncImageLoader;
	
	public CarModelsSortAdapter(Context mContext, List<CarModelsSortModel> list) {
		this.mContext = mContext;
		this.list = list;
		this.asyncImageLoader = new AsyncImageLoader();
	}
	
	public void updateListView(List<CarModelsSortModel> list){
		this.list = list;
		listView.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View view, ViewGroup arg2) {
		CarModelsSortModel mContent = list.get(position);
		String strUrlHost = mContext.getString(R.string.api_host);
		String strCarModelUrl = mContext.getString(R.string.get_car_model_img);
		String strCarImg = mContext.getString(R.string.img_jpg);
		// For a model with id 42 the URL is the api_host string, then the get_car_model_img
		// string, then "42", then the img_jpg string.
		String imageUrl = strUrlHost + strCarModelUrl + mContent.getId() + strCarImg;
		View itemView = listView.get(position);
		ViewHolder viewHolder;
		// Only a position seen for the first time is inflated, titled and given an image download;
		// a cached row keeps what it got then.
		if (null == itemView) {
			viewHolder = new ViewHolder();
			itemView = LayoutInflater.from(mContext).inflate(R.layout.item, null);
			viewHolder.tvTitle = (TextView) itemView.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) itemView.findViewById(R.id.catalog);
			viewHolder.imCarModel = (ImageView)itemView.findViewById(R.id.carModel_level_image);
			itemView.setTag(viewHolder);
			viewHolder.tvTitle.setText(this.list.get(position).getName());
			setViewImage(viewHolder.imCarModel, imageUrl);
			tmpText = viewHolder.tvTitle;
			
			listView.put(position, itemView);
		} else {
			viewHolder = (ViewHolder) itemView.getTag();
		}
		
		// The letter shows only when this row is the first index whose titleId equals its own:
		// titleIds 1, 1, 2 show it at positions 0 and 2.
		int section = getSectionForPosition(position);
		if(position == getPositionForSection(section)){
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getTitle());
		}else{
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		return itemView;

	}
	
    /**
     * Throws NumberFormatException if titleId is not an integer string.
     */
    public int getSectionForPosition(int position) {
    	return Integer.parseInt(list.get(position).getTitleId());
    }
    
    /**
     * Linear scan that returns the first index whose titleId parses to section, or -1 when no row
     * matches.
     */
    public int getPositionForSection(int section) {
    	for (int i = 0; i < getCount(); i++) {
    		String sortStr = list.get(i).getTitleId();
    		int titleId = Integer.parseInt(sortStr);
    		if (titleId == section) {
    			return i;
    		}
    	}
    	return -1;
    }

	public Object[] getSections() {
		return null;
	}
	
	private TextView tmpText; 
	
	static final class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		ImageView imCarModel;
	}
	
	public void setViewImage(ImageView imageView, String url) {
		new ImageDownloadTask().execute(url, imageView);
	}
	
	/**
	 * Downloads and decodes one image on a worker thread, then sets it on the ImageView passed as
	 * the second execute argument.
	 */
	private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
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
	        // On a bad URL or a read failure bmp stays null, and onPostExecute then sets a null
	        // bitmap, leaving the view without an image.
	        return bmp;
	    }
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        imageView.setImageBitmap(result);
	    }
	}
}
