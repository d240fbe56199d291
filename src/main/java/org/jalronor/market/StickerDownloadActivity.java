/*
 * Detail screen for one MarketItem, with a button that starts its download through
 * AsyncMarketApiCall. The call reports to mHandler, whose handleMessage sets answered.
 * onPostExecute then posts a check to the same handler, and if no message came, a generic failure
 * toast appears. The button is disabled once the set is stored: at start when
 * DownloadedMarketItemsModel already has it, or after a DOWNLOAD_DONE message.
 */
package org.jalronor.market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.jalronor.defines.MyLocal;
import org.jalronor.model.DownloadedMarketItemsModel;
import org.jalronor.tapurtupur.MainActivity;
import org.jalronor.tapurtupur.R;

/**
 * Shows one market item (the "StickerObj" extra) and downloads it. AsyncMarketApiCall reports
 * through the handler: 10 when the set is unpacked and stored, 40 with the server's
 * "server_response" text when the download was refused.
 */
public class StickerDownloadActivity extends Activity {

	/**
	 * These must match the what values AsyncMarketApiCall sends; any other value is counted as an
	 * answer but shows nothing.
	 */
	private static final int DOWNLOAD_DONE = 10;
	private static final int DOWNLOAD_REFUSED = 40;

	private MarketItem mi;
	private Button download;
	private ProgressDialog pd;
	// set when the call has reported through the handler
	private boolean answered;

	/**
	 * Built on the main thread during construction, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			answered = true;
			if (msg.what == DOWNLOAD_DONE) {
				Toast.makeText(StickerDownloadActivity.this, getString(R.string.market_download_done),
						Toast.LENGTH_LONG).show();
				showDownloaded();
			} else if (msg.what == DOWNLOAD_REFUSED) {
				Toast.makeText(StickerDownloadActivity.this, msg.getData().getString("server_response"),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The locale is set before any layout or string is loaded, so the screen uses the chosen
		// language.
		MyLocal.setLocale(this);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_item_details);

		// getExtras() is null when the intent carries no extras, so this screen needs the extra.
		mi = (MarketItem) getIntent().getExtras().getSerializable("StickerObj");

		((TextView) findViewById(R.id.market_name)).setText(mi.getMarketItemName());
		((TextView) findViewById(R.id.market_price)).setText(MarketAdapter.priceText(this, mi));
		String description = mi.getMarketItemDetailedDesc();
		// An empty detailed description falls back to the list's short one.
		if (description == null || description.equals(""))
			description = mi.getMarketItemSmallDesc();
		((TextView) findViewById(R.id.market_description)).setText(description);
		MarketAdapter.showImage((ImageView) findViewById(R.id.market_icon), mi.getMarketItemIconUrl());
		ImageView preview = (ImageView) findViewById(R.id.market_preview);
		if (mi.getMarketItemPreviewImgUrl() != null)
			MarketAdapter.showImage(preview, mi.getMarketItemPreviewImgUrl());
		else
			preview.setVisibility(View.GONE);

		download = (Button) findViewById(R.id.market_download);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
		// This comes after download is assigned, because showDownloaded uses that field.
		if (new DownloadedMarketItemsModel(this).isStickerAvailable(mi.getMarketItemId()))
			showDownloaded();
	}

	private void startDownload() {
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.market_downloading));
		// Not cancelable, so back cannot hide the dialog while the download runs.
		pd.setCancelable(false);
		pd.show();
		// Reset for each attempt, so an answer to an earlier download cannot hide a failure of
		// this one.
		answered = false;
		AsyncMarketApiCall call = new AsyncMarketApiCall(this, mi, pd, AsyncMarketApiCall.FETCH_ITEM_FILE,
				getSharedPreferences(getPackageName(), MODE_PRIVATE).getString(MainActivity.gcm_id, ""),
				getPackageName()) {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The call may already have closed the dialog; dismissing only when it still shows
				// avoids a second dismiss.
				if (pd.isShowing())
					pd.dismiss();
				// The call's own messages are queued ahead of this check.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!answered)
							Toast.makeText(StickerDownloadActivity.this,
									getString(R.string.market_download_failed), Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		call.setHandler(mHandler);
		call.execute();
	}

	/**
	 * A stored set needs no second download.
	 */
	private void showDownloaded() {
		// A second DOWNLOAD_DONE just sets the same state again.
		download.setText(getString(R.string.market_downloaded));
		download.setEnabled(false);
	}
}
