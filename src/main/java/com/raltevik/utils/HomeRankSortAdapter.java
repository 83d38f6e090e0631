/*
 * Fills a ranking list whose rows show city, car model name, user and a formatted time, a numbered
 * rank badge for the first twenty positions, and a car image loaded over the network. getView
 * reuses the convertView through a holder. It starts a fresh image download on every call and
 * stores the URL as the ImageView's tag, so a result is dropped if the row has since been rebound.
 * It also installs StrictMode thread and VM policies on each call. The section methods report a
 * single section with no start position.
 */
package com.raltevik.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.StrictMode;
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
import java.net.URL;
import java.util.List;

public class HomeRankSortAdapter extends BaseAdapter implements SectionIndexer{
	/**
	 * Replaced as a whole by updateListView, which then notifies observers to redraw.
	 */
	private List<HomeRankSortModel> list = null;
	private Context mContext;
	
	public HomeRankSortAdapter(Context mContext, List<HomeRankSortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}
	
	public void updateListView(List<HomeRankSortModel> list){
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
	    // Logs disk and network access on the calling thread. The VM policy logs leaked SQLite or
	    // closeable objects and then ends the process. Both policies are reapplied every time a
	    // row is bound.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
	    StrictMode.setThreadPolicy(policy);
	    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	    .detectLeakedSqlLiteObjects()
	    .detectLeakedClosableObjects()
	    .penaltyLog()
	    .penaltyDeath()
	    .build());
		HomeRankSortModel mContent = list.get(position);
		String strUrlHost = mContext.getString(R.string.api_host);
		String strCarModelUrl = mContext.getString(R.string.get_car_model_img);
		String strCarImg = mContext.getString(R.string.img_jpg);
		// Same pattern as the car model list but keyed by getCarModel(): host string, image path
		// string, model value, then image suffix string.
		String imageUrl = strUrlHost + strCarModelUrl + mContent.getCarModel() + strCarImg;
		HomeRankViewHolder viewHolder;
		if (view == null) {
			viewHolder = new HomeRankViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_result_list, null);
			viewHolder.tvCity = (TextView)view.findViewById(R.id.textView_result_city);
			viewHolder.tvCarModel = (TextView)view.findViewById(R.id.textView_resutl_car_model);
			viewHolder.tvUser = (TextView)view.findViewById(R.id.textView_result_user);
			viewHolder.tvSpend = (TextView)view.findViewById(R.id.textView_result_time_spend);
			viewHolder.imRank = (ImageView)view.findViewById(R.id.imageView_rank);
			viewHolder.imCar = (ImageView)view.findViewById(R.id.imageView_car_model_result);
			view.setTag(viewHolder);
		}else {
			viewHolder = (HomeRankViewHolder) view.getTag();
		}
		viewHolder.tvCity.setText(mContent.getCityName());
		viewHolder.tvCarModel.setText(mContent.getCarModelName());
		viewHolder.tvUser.setText(mContent.getUserName());
		// getSpend must parse as a double. A value such as "5.1" is passed as a number to the
		// spend_time format string, while a non-numeric value throws NumberFormatException.
		viewHolder.tvSpend.setText(String.format(mContext.getString(R.string.spend_time), 
				Double.parseDouble(mContent.getSpend())));
		// Index 0 gets home_ranking_1 and so on up to index 19. From index 20 on no case matches,
		// and imRank keeps whatever a recycled row showed before.
		switch (position) {
			case 0:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_1);
				break;
			case 1:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_2);
				break;
			case 2:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_3);
				break;
			case 3:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_4);
				break;
			case 4:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_5);
				break;
			case 5:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_6);
				break;
			case 6:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_7);
				break;
			case 7:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_8);
				break;
			case 8:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_9);
				break;
			case 9:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_10);
				break;
			case 10:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_11);
				break;
			case 11:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_12);
				break;
			case 12:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_13);
				break;
			case 13:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_14);
				break;
			case 14:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_15);
				break;
			case 15:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_16);
				break;
			case 16:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_17);
				break;
			case 17:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_18);
				break;
			case 18:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_19);
				break;
			case 19:
				viewHolder.imRank.setImageResource(R.drawable.home_ranking_20);
				break;
		}
		// The image is fetched off the UI thread. A null result leaves the ImageView empty, and a
		// recycled row shows only the image of its latest request.
		final ImageView imCar = viewHolder.imCar;
		imCar.setImageDrawable(null);
		imCar.setTag(imageUrl);
		// The anonymous subclass replaces onPostExecute, so only doInBackground of the named task
		// runs for these downloads.
		new LoadHomeRankImageFromNetwork() {
			@Override
			protected void onPostExecute(Drawable result) {
				if (imageUrl.equals(imCar.getTag()))
					imCar.setImageDrawable(result);
			}
		}.execute(imageUrl);
		return view;

	}
	
    /**
     * Every row falls in section 0, and getPositionForSection reports no start position for any
     * section.
     */
    public int getSectionForPosition(int position) {
		return 0;
    }
    
    public int getPositionForSection(int section) {
    	return -1;
    }

	public Object[] getSections() {
		return null;
	}
	
	/**
	 * Holds the six child views looked up once per inflated row, so rebinding a recycled row skips
	 * findViewById.
	 */
	static final class HomeRankViewHolder {
		TextView tvCity;
		TextView tvCarModel;
		TextView tvUser;
		TextView tvSpend;
		ImageView imRank;
		ImageView imCar;
	}

	private TextView tmpText; 
	
	/**
	 * Opens the URL, decodes the stream into a Drawable and closes the stream. An IOException is
	 * logged under the BrandsLoadImg tag and yields null.
	 */
	private Drawable loadImageFromNetwork(String imgurl) {
        Drawable drawable = null;
        try {
            try (InputStream in = new URL(imgurl).openStream()) {
                drawable = Drawable.createFromStream(in, "");
            }
        } catch (IOException e) {
            Log.e("BrandsLoadImg", e.getMessage());
        }
        return drawable;
    }

	/**
	 * Runs loadImageFromNetwork on a worker thread for the URL given as the first execute
	 * argument.
	 */
	private class LoadHomeRankImageFromNetwork extends AsyncTask<String, Void, Drawable>  {

	       /*
	        * doInBackground runs off the UI thread; onPostExecute runs on the UI thread.
	        */
       @Override
       protected Drawable doInBackground(String... args) {
	       return loadImageFromNetwork(args[0]);
       }

       @Override
       protected void onPostExecute(Drawable result) {
    	   result.setBounds(0, 0, result.getMinimumWidth(),result.getMinimumHeight());
    	   tmpText.setCompoundDrawables(result, null, null, null);          
       }
	}
}
