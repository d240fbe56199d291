/*
 * Shows one user's profile loaded from an XMPP vCard. onCreate compares the "uname" extra with the
 * signed-in user name, ignoring case. For one's own name the edit icon is shown and loadvmycard
 * reads the stored Account; otherwise loadvcard looks up the Player row. Each task shows a
 * progress dialog from its constructor, loads the vCard in the background, copies its fields into
 * a Profile, caches the avatar and saves the entity, then fills the views on the main thread.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;

import org.jalronor.common.Tags;
import org.jalronor.data.Account;
import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ProfileActivity extends Activity {

	MyAccount myaccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLocal.setLocale(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);
		myaccount = new MyAccount(this);
		// Initialized before the task below is built, because loadvcard's constructor queries the
		// Player table at once.
		ORMDroidApplication.initialize(this);
		ImageView edit = (ImageView) findViewById(R.id.edit);

		// The starting intent must carry extras with "uname".
		String username = getIntent().getExtras().getString("uname");
		MyAccount myAccount = new MyAccount(this);
		if (myAccount.getUserName().equalsIgnoreCase(username)) {
			edit.setVisibility(View.VISIBLE);
			new loadvmycard(username).execute();
		} else {
			edit.setVisibility(View.GONE);
			new loadvcard(username).execute();
		}
	}

	/**
	 * The two checks are independent. Edit opens the profile editor and closes this screen, so it
	 * is not resumed with the old values; the tour button opens TourActivity asking for the user
	 * manual.
	 */
	public void clickEvent(View v) {
		if (v.getId() == R.id.edit) {
			startActivity(new Intent(this, EditProfileActivityNew.class));
			finish();
		}
		if (v.getId() == R.id.tour) {
			Intent intent=new Intent(ProfileActivity.this, TourActivity.class);
			intent.putExtra(Tags.KEY_MANUAL, Tags.REQUEST_USER_MANUAL);
			startActivity(intent);
		}
	}

	public void clickBack(View v) {
		finish();
	}

	/**
	 * The constructor runs on the thread that builds the task, showing the dialog and querying the
	 * Player whose player_name equals the given name. When that query yields null, the background
	 * step does nothing and only the dialog is dismissed.
	 */
	class loadvcard extends AsyncTask {
		ProgressDialog pd = new ProgressDialog(ProfileActivity.this);
		Player player;

		public loadvcard(String name) {
			this.pd.show();
			player = Entity.query(Player.class)
					.where(Query.eql("player_name", name)).execute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (player != null)
				try {
					VCard vcard = new VCard();
					// Blocking network load over the shared Xmpp connection, addressed as player
					// name, "@" and the R.string.ip resource.
					vcard.load(Xmpp.connection, player.player_name
							+ "@"
							+ getResources().getString(R.string.ip));
					// Each size field is parsed in its own try, so a missing or non-numeric value
					// keeps the previous number without stopping the rest; Integer.parseInt throws
					// on null and on text such as "abc".
					try {
						player.density = Integer.parseInt(vcard
								.getField("DENSITY"));
					} catch (Exception oe) {

					}
					try {
						player.height = Integer.parseInt(vcard
								.getField("HEIGHT"));
					} catch (Exception oe) {

					}
					try {
						player.width = Integer.parseInt(vcard.getField("WIDTH"));
					} catch (Exception oe) {

					}
					try {
						// A Profile is created on first load; its fields take the vCard values,
						// null where a field is absent, and it is saved before the player.
						if (player.profile == null)
							player.profile = new Profile();
						Profile prof = player.profile;
						if (prof != null) {
							prof.name = vcard.getField("NAME");
							prof.aboutme = vcard.getField("ABOUT");
							prof.work = vcard.getField("WORK");
							prof.status = vcard.getField("STATUS");
							prof.email = vcard.getField("EMAIL");
							prof.number = vcard.getField("NUMBER");
							prof.address = vcard.getField("ADDRESS");
							prof.save();
						}
					} catch (Exception oe) {

					}
					// Scaled with 75 by 75 as the requested size and written to <player_name>.PNG
					// in the cache directory, replacing any earlier file for that name.
					byte[] bytes = vcard.getAvatar();
					if (bytes != null) {
						File file = new File(getCacheDir() + "/"
								+ player.player_name + ".PNG");
						Bitmap bmp = ScaledBitmap.decodeBitmapFromByteArray(
								bytes, 75, 75);
						FileOutputStream fOut = new FileOutputStream(file);
						// The stream is closed even when compress or flush throws; the exception
						// then reaches the outer catch and the avatar path is not updated.
						try {
							bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
						player.avatar = file.getAbsolutePath();
						bmp.recycle();
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Saved even after a failed load, keeping whatever fields were set before the
					// error.
					player.save();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (player != null) {
				if (player.avatar != null) {
					ImageView image = (ImageView) findViewById(R.id.avatar);
					image.setImageURI(Uri.parse(player.avatar));
				}
				Profile pro = player.profile;
				if (pro != null) {
					try {
						TextView name = (TextView) findViewById(R.id.name);
						// Only non-null fields replace text, so absent vCard fields leave the
						// layout's defaults; the surrounding try swallows any view error.
						if (pro.name != null)
							name.setText(pro.name);
						TextView work_name = (TextView) findViewById(R.id.work_name);
						if (pro.work != null)
							work_name.setText(pro.work);
						TextView status = (TextView) findViewById(R.id.status);
						if (pro.status != null)
							status.setText(pro.status);
						TextView email = (TextView) findViewById(R.id.email);
						if (pro.email != null)
							email.setText(pro.email);
						TextView address = (TextView) findViewById(R.id.address);
						if (pro.address != null)
							address.setText(pro.address);
						TextView number = (TextView) findViewById(R.id.number);
						if (pro.number != null)
							number.setText(pro.number);
						TextView aboutme = (TextView) findViewById(R.id.aboutme);
						if (pro.aboutme != null)
							aboutme.setText(pro.aboutme);
					} catch (Exception e) {
					}

				}

			}
		}
	}

	/**
	 * Same flow as loadvcard for the signed-in user, but it takes MyAccount's Account instead of
	 * querying a Player, loads the card through VCardManager and reads no size fields. Unlike
	 * loadvcard, its view filling in onPostExecute is not wrapped in a try.
	 */
	class loadvmycard extends AsyncTask {
		ProgressDialog pd = new ProgressDialog(ProfileActivity.this);
		Account account;

		public loadvmycard(String name) {
			this.pd.show();
			account = myaccount.getAccount();
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (account != null)
				try {
					VCard vcard = VCardManager.getInstanceFor(Xmpp.connection)
							.loadVCard(
									account.username
											+ "@"
											+ getResources().getString(
													R.string.ip));
					try {
						if (account.profile == null)
							account.profile = new Profile();
						Profile prof = account.profile;
						if (prof != null) {
							prof.name = vcard.getField("NAME");
							prof.aboutme = vcard.getField("ABOUT");
							prof.work = vcard.getField("WORK");
							prof.status = vcard.getField("STATUS");
							prof.email = vcard.getField("EMAIL");
							prof.number = vcard.getField("NUMBER");
							prof.address = vcard.getField("ADDRESS");
							prof.save();
						}
					} catch (Exception oe) {

					}
					byte[] bytes = vcard.getAvatar();

					if (bytes != null) {
						File file = new File(getCacheDir() + "/"
								+ account.username + ".PNG");
						Bitmap bmp = ScaledBitmap.decodeBitmapFromByteArray(
								bytes, 75, 75);
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
						account.avatar = file.getAbsolutePath();
						bmp.recycle();
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					account.save();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (account != null) {
				if (account.avatar != null) {
					ImageView image = (ImageView) findViewById(R.id.avatar);
					image.setImageURI(Uri.parse(account.avatar));
				}
				Profile pro = account.profile;
				if (pro != null) {

					TextView name = (TextView) findViewById(R.id.name);
					if (pro.name != null)
						name.setText(pro.name);
					TextView work_name = (TextView) findViewById(R.id.work_name);
					if (pro.work != null)
						work_name.setText(pro.work);
					TextView status = (TextView) findViewById(R.id.status);
					if (pro.status != null)
						status.setText(pro.status);
					TextView email = (TextView) findViewById(R.id.email);
					if (pro.email != null)
						email.setText(pro.email);
					TextView address = (TextView) findViewById(R.id.address);
					if (pro.address != null)
						address.setText(pro.address);
					TextView number = (TextView) findViewById(R.id.number);
					if (pro.number != null)
						number.setText(pro.number);
					TextView aboutme = (TextView) findViewById(R.id.aboutme);
					if (pro.aboutme != null)
						aboutme.setText(pro.aboutme);
				}

			}
		}
	}
}
