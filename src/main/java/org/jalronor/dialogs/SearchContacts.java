/*
 * Shows a progress dialog that can't be cancelled while an AsyncTask searches the server's user
 * search service for the key. It then hands the results to the listener and dismisses itself. The
 * listener must be set before the search finishes, because onPostExecute calls it directly.
 */
package org.jalronor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import org.jalronor.data.Results;
import org.jalronor.defines.Xmpp;
import org.jalronor.tapurtupur.R;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.xdata.Form;

public class SearchContacts extends Dialog {
	SearchResults searchResultListener;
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
		// Because the dialog can't be cancelled, it closes only through dismiss in onPostExecute.
		setCancelable(false);
		new ContactsPuller().execute();
	}

	public void setOnSearchResultListener(SearchResults s) {
		searchResultListener = s;
	}

	class ContactsPuller extends AsyncTask {

		/**
		 * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground completes.
		 */
		ArrayList<Results> results = new ArrayList<Results>();

		public ContactsPuller() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// XEP-0055 search on the server's search service, by account name, name and email.
			try {
				UserSearchManager search = new UserSearchManager(Xmpp.connection);
				// For a service named example.org, this gives the address search.example.org.
				String service = "search." + Xmpp.connection.getServiceName();
				Form answer = search.getSearchForm(service).createAnswerForm();
				answer.setAnswer("search", key);
				answer.setAnswer("Username", true);
				answer.setAnswer("Name", true);
				answer.setAnswer("Email", true);
				for (ReportedData.Row row : search.getSearchResults(answer, service).getRows()) {
					String jid = row.getValues("jid").get(0);
					// the Name column where the row has one, the number otherwise
					List<String> name = row.getValues("Name");
					boolean named = name != null && !name.isEmpty() && !name.get(0).equals("");
					results.add(new Results(jid, named ? name.get(0) : getPlayername(jid), null));
				}
			} catch (Exception e) {
				// Any failure stops the loop, but the rows already added are still delivered, and
				// a failed form request delivers an empty list.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			searchResultListener.getSearchResults(results);
			dismiss();
		}

		public String getPlayername(String s) {
			// Keeps the text before the first @ and trims it, so "alice@host" gives "alice"; a
			// string without @ comes back whole.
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
