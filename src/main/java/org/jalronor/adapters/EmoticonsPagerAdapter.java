/*
 * Splits one flat list of image paths into fixed-size pages for a ViewPager; the page size depends
 * on whether it shows stickers or emoticons. Each page is inflated fresh in instantiateItem, with
 * its own grid adapter over that page's slice, and destroyItem removes it again. The page view
 * itself is the key object the pager tracks.
 */
package org.jalronor.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

import org.jalronor.tapurtupur.R;

/**
 * Pages one emoticon or sticker set for the picker's ViewPager: each page is a grid over the next
 * slice of paths, shown by an EmoticonsGridAdapter that reports taps to the listener.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

	// Emoticons are small: 7 columns of 3 rows. Stickers: 4 columns of 2 rows.
	private static final int EMOTICON_COLUMNS = 7;
	private static final int EMOTICONS_PER_PAGE = 21;
	private static final int STICKER_COLUMNS = 4;
	private static final int STICKERS_PER_PAGE = 8;

	Context mContext;
	private ArrayList<String> paths;
	private EmoticonsGridAdapter.KeyClickListener mListener;
	private boolean isSticker;

	public EmoticonsPagerAdapter(Context context, ArrayList<String> paths,
			EmoticonsGridAdapter.KeyClickListener listener, boolean isSticker) {
		mContext = context;
		this.paths = paths;
		mListener = listener;
		this.isSticker = isSticker;
	}

	private int getPerPage() {
		return isSticker ? STICKERS_PER_PAGE : EMOTICONS_PER_PAGE;
	}

	@Override
	public int getCount() {
		// Ceiling division: 45 emoticons at 21 per page give (45 + 20) / 21 = 3 pages, the last
		// holding 3. An empty list gives no pages.
		return (paths.size() + getPerPage() - 1) / getPerPage();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(mContext).inflate(R.layout.emoticons_page, container, false);
		GridView grid = (GridView) page.findViewById(R.id.emoticons_grid);
		grid.setNumColumns(isSticker ? STICKER_COLUMNS : EMOTICON_COLUMNS);

		int start = position * getPerPage();
		int end = Math.min(start + getPerPage(), paths.size());
		// The slice is copied into a new list, so the grid adapter holds no view onto paths. Page
		// 2 of the 45 emoticons covers indexes 42 to 44.
		ArrayList<String> pagePaths = new ArrayList<String>(paths.subList(start, end));
		grid.setAdapter(new EmoticonsGridAdapter(mContext, pagePaths, position, mListener, isSticker));

		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
