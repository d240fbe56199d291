/*
 * Backs a gallery-style view with one image per drawable id, reusing a recycled ImageView when it
 * gets one. The items are the ids themselves, and the item ids are the positions.
 */
package org.jalronor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * One full-size ImageView per drawable id, for the manual pages of TourActivity.
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private int[] drawableIds;

	public ImageAdapter(Context context, int[] drawableIds) {
		mContext = context;
		this.drawableIds = drawableIds;
	}

	@Override
	public int getCount() {
		return drawableIds.length;
	}

	@Override
	public Object getItem(int position) {
		return drawableIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only an ImageView can be reused; any other recycled view is ignored. A new full-size,
		// center-fitted view is made instead, since the size and scale type are set only on
		// creation.
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView : null;
		if (image == null) {
			image = new ImageView(mContext);
			image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		image.setImageResource(drawableIds[position]);
		return image;
	}
}
