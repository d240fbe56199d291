/*
 * Market list screen: onCreate starts one AsyncMarketApiCall that fills lv with the sticker
 * category, and each tap starts another that fetches the tapped item's details. Both calls read
 * the gcm id and the user number from the package preferences, which give "" when a value is
 * absent. The overridden onPostExecute methods do what the call leaves undone: showing the empty
 * notice when no adapter was set, and closing the details dialog.
 */
package org.jalronor.market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.jalronor.defines.MyLocal;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;

/**
 * Lists the sticker sets of the market. AsyncMarketApiCall fills the list; a tap fetches the
 * set's details, and AsyncMarketApiCall then opens StickerDownloadActivity with them.
 */
public class StickerMarketActivity extends Activity {

	/** The market category this screen lists. */
	public static final String STICKER_CATEGORY = "sticker";

	/**
	 * Passed both to the list call and to every details call.
	 */
	private ProgressBar pb;
	private ListView lv;
	private TextView empty;
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLocal.setLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_list);
		// The same package-named preference file in which CodeSubmission stores the credentials.
		mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		pb = (ProgressBar) findViewById(R.id.market_progress);
		lv = (ListView) findViewById(R.id.market_list);
		empty = (TextView) findViewById(R.id.market_empty);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast assumes the list's adapter holds MarketItem objects.
				showItem((MarketItem) parent.getItemAtPosition(position));
			}
		});

		// The list constructor with a fetch type; the shorter one leaves the type unset.
		new AsyncMarketApiCall(this, pb, lv, AsyncMarketApiCall.FETCH_ITEM_LIST, getGcmId(),
				getPackageName(), getUserNumber(), STICKER_CATEGORY) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The call fills the list only on a good answer; otherwise say so.
				if (lv.getAdapter() == null) {
					// The spinner gives way to the empty notice.
					pb.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}

	/**
	 * Fetches the item's details; the call dismisses the dialog and opens the download screen.
	 */
	private void showItem(MarketItem item) {
		final ProgressDialog pd = new ProgressDialog(this);
		// This dialog stays cancelable (the default), unlike the download dialog.
		pd.setMessage(getString(R.string.market_loading));
		pd.show();
		// Unlike the list constructor, this one takes the gcm id before the fetch type.
		new AsyncMarketApiCall(this, item, pb, pd, getGcmId(), AsyncMarketApiCall.FETCH_ITEM_INFO,
				getUserNumber(), STICKER_CATEGORY) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Also closes the dialog when no details came back.
				if (pd.isShowing())
					pd.dismiss();
			}
		}.execute();
	}

	private String getGcmId() {
		return mPrefs.getString(MainActivity.gcm_id, "");
	}

	private String getUserNumber() {
		return mPrefs.getString(MainActivity.number_key, "");
	}
}
