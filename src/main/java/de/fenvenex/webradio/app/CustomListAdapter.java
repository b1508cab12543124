/*
 * Renders each WebradioItem in the list as one row that shows its title and URL. A new row is
 * inflated from the given layout only when the ListView hands over no recycled view. The two
 * TextViews found in it are cached in a StreamHolder, which is stored as the view's tag.
 */
package de.fenvenex.webradio.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//Custom Adapter for listview settings
public class CustomListAdapter extends ArrayAdapter<WebradioItem> {

	Context context;
	int layoutResourceId;
	ArrayList<WebradioItem> data = null;

	public CustomListAdapter(Context context, int layoutResourceId, 
			ArrayList<WebradioItem> stations) {
		super(context, layoutResourceId, stations);

		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = stations;
	}				

	/**
	 * Keeps a row's two TextViews so that a recycled row can be filled again without calling
	 * findViewById.
	 */
	static class StreamHolder {
		TextView tvTitle;
		TextView tvUrl;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		StreamHolder holder = null;

		if (v == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layoutResourceId, null);

			holder = new StreamHolder();

			holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			holder.tvUrl = (TextView) v.findViewById(R.id.tvUrl);

			v.setTag(holder);
		} 
		else {
			// A recycled row still carries the holder that the inflate branch attached, so this
			// cast holds for every row this adapter created.
			holder = (StreamHolder) v.getTag();
		}

		WebradioItem item = data.get(position);
		holder.tvTitle.setText(item.getTitle());
		holder.tvUrl.setText(item.getUrl());

		return v;
	}
}
