package org.jalronor.market;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.List;

import org.jalronor.tapurtupur.R;

/**
 * The market's item list: icon, name, short description and price of each item.
 */
public class MarketAdapter extends ArrayAdapter<MarketItem> {

	Context context;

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
		holder.icon.setImageDrawable(null);
		if (item.getMarketItemIconUrl() != null)
			Ion.with(holder.icon).load(item.getMarketItemIconUrl());
		return view;
	}

	/**
	 * "Free" for a free item, the price otherwise.
	 */
	static String priceText(Context context, MarketItem item) {
		if (!item.isMarketItemPaid())
			return context.getString(R.string.market_free);
		return context.getString(R.string.market_price, item.getMarketItemPrice());
	}
}
