/*
 * Supplies the grid cells for one page of emoticons or stickers, each cell showing an image loaded
 * from a file path in the given list. Paths ending in .png are decoded directly and any other path
 * goes through edh.getImageFromFile. Tapping a cell reports its path to the KeyClickListener
 * passed in.
 */
package org.jalronor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import org.jalronor.market.EncryptDecryptHelper;
import org.jalronor.tapurtupur.R;

public class EmoticonsGridAdapter extends BaseAdapter {
	Context mContext;

	private ArrayList<String> paths;
	private int pageNumber;
	KeyClickListener mListener;
	/**
	 * Chooses sticker_item instead of emoticons_item when a new cell is inflated.
	 */
	boolean isSticker;
	private EncryptDecryptHelper edh;

	public EmoticonsGridAdapter(Context context, ArrayList<String> paths, int pageNumber,
			KeyClickListener listener, boolean isSticker) {
		mContext = context;
	    this.paths = paths;
		this.pageNumber = pageNumber;
		mListener = listener;
		this.isSticker = isSticker;
		
		edh =  new EncryptDecryptHelper(mContext);
	}

	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps the layout it was first inflated with, so isSticker has to stay
		// the same for the adapter's whole life.
		View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(
            		  Context.LAYOUT_INFLATER_SERVICE);
            if (!isSticker)
                v = vi.inflate(R.layout.emoticons_item, null);
            else
            	v = vi.inflate(R.layout.sticker_item, null);
        }						
        
        // The bitmap is decoded synchronously on every call, recycled cells included.
        final String path = paths.get(position);
		ImageView image = (ImageView) v.findViewById(R.id.item);
		if(path.endsWith(".png"))
		image.setImageBitmap(getImage(path));
		else
		image.setImageBitmap(getImageFromEncryptedFile(path));

		// Each call sets a new listener over the recycled one, so a tap reports this position's
		// path.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.keyClickedIndex(path);
			}
		});
		return v;
	}

	public int getCount() {
		return paths.size();
	}

	public String getItem(int position) {
		return paths.get(position);
	}

	/**
	 * The position serves as the item id.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the page index given at construction unchanged.
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	public static interface KeyClickListener {
		public void keyClickedIndex(String path);
	}
	
	private Bitmap getImage(String path)
	{
		return BitmapFactory.decodeFile(path);
	}
	
	private Bitmap getImageFromEncryptedFile(String path) {

		return edh.getImageFromFile(new File(path));
	}
}
