/*
 * Binds a list of MarketItem objects to rows of R.layout.market_row, reusing recycled rows through
 * a ViewHolder kept in each row's tag. Each row's icon loads asynchronously through showImage,
 * which stores the requested address in the ImageView's own tag. When a late answer arrives, it is
 * checked against that tag. priceText and showImage are static so StickerDownloadActivity formats
 * its detail screen the same way.
 */
package org.jalronor.market;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.jalronor.tapurtupur.R;

/**
 * The market's item list: icon, name, short description and price of each item.
 */
public class MarketAdapter extends ArrayAdapter<MarketItem> {

	Context context;

	/**
	 * Filled once per inflated row, so rebinding a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView description;
		public TextView price;
	}

	public MarketAdapter(Context context, List<MarketItem> items) {
		super(context, R.layout.market_row, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.market_row, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.market_icon);
			holder.name = (TextView) view.findViewById(R.id.market_name);
			holder.description = (TextView) view.findViewById(R.id.market_description);
			holder.price = (TextView) view.findViewById(R.id.market_price);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		MarketItem item = getItem(position);
		holder.name.setText(item.getMarketItemName());
		holder.description.setText(item.getMarketItemSmallDesc());
		holder.price.setText(priceText(context, item));
		// Clearing first keeps a recycled row from showing the previous item's icon until the new
		// one arrives.
		holder.icon.setImageDrawable(null);
		showImage(holder.icon, item.getMarketItemIconUrl());
		return view;
	}

	/**
	 * Shows the image at the address in the view; null leaves it empty. Ion.with(view) would start
	 * the download only when the view is drawn; the bitmap request starts at once.
	 */
	static void showImage(final ImageView view, final String url) {
		// a recycled row may show another item when the image arrives
		view.setTag(url);
		if (url == null)
			return;
		// A failed load gives a null bitmap, which leaves the view empty.
		Ion.with(view.getContext()).load(url).asBitmap().setCallback(new FutureCallback<Bitmap>() {
			@Override
			public void onCompleted(Exception e, Bitmap bitmap) {
				// url is never null here, so equals works even when the tag is null.
				if (bitmap != null && url.equals(view.getTag()))
					view.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * "Free" for a free item, the price otherwise.
	 */
	static String priceText(Context context, MarketItem item) {
		if (!item.isMarketItemPaid())
			return context.getString(R.string.market_free);
		// The price is the format argument of the market_price string.
		return context.getString(R.string.market_price, item.getMarketItemPrice());
	}
}
