/*
 * Binds a list of JSON records to rows of a two-column table, showing each row's one-based
 * position on the left and its "spend" value on the right.
 */
package com.raltevik.utils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltevik.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TableSimpleRowAdapter extends ArrayAdapter {
    protected LayoutInflater mInflater;
    private static final int mResource = R.layout.table_simple_row;
    
    public TableSimpleRowAdapter(Context context, List<JSONObject> objects) {
        super(context, R.layout.table_simple_row, objects);
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused as given; a new row is inflated only when none is passed, and
        // is not attached to parent because the list adds it.
        if (convertView == null) {
            v = this.mInflater.inflate(R.layout.table_simple_row, parent, false);
        }
        JSONObject record = (JSONObject) getItem(position);
        TextView title = (TextView) v.findViewById(R.id.table_title_left);
        // Position 0 shows "1", so numbering starts at one.
        title.setText((position+1)+"       ");
        TextView title_text = (TextView) v.findViewById(R.id.table_title_right);
        try {
            // With spend 1.23456 this shows "1.235秒". A missing or non-numeric "spend" throws, so
            // the right cell keeps whatever a recycled row already held.
            title_text.setText(String.format("%.3f秒", record.getDouble("spend")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }
}
