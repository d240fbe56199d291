package org.jalronor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.util.ArrayList;

import org.jalronor.data.Results;
import org.jalronor.tapurtupur.R;

public class SearchContacts extends Dialog {
	SearchResults search_results;
	String key;
	public SearchContacts(Context context, String key) {
		super(context);
		this.key = key;
	}

	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_layout);
		// The dialog cannot be cancelled, so the progress layout stays up until onPostExecute
		// dismisses it.
		setCancelable(false);
		// A new task starts each time onCreate runs.
		new ContactsPuller().execute();
	}

	public void setOnSearchResultListener(SearchResults s) {
		search_results = s;
	}

	class ContactsPuller extends AsyncTask {

		ArrayList<Results> results = new ArrayList<Results>();

		public ContactsPuller() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// setOnSearchResultListener must be called before the task finishes, or this throws a
			// NullPointerException.
			search_results.getSearchResults(results);
			dismiss();
		}

		/**
		 * Returns the text before the first "@", trimmed. For example, " bob@host" gives "bob".
		 */
		public String getPlayername(String s) {
			return (s.split("@")[0]).trim();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public interface SearchResults {
		void getSearchResults(ArrayList<Results> search_results);
	}
}
