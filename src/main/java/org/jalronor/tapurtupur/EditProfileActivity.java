/*
 * Edits the user's profile. onCreate stores the screen metrics in Final, fills the fields from the
 * local account and lets a gallery pick replace the avatar preview. Back, from either the button
 * or the system key, saves the fields to the local Profile and Account. It then runs Submit, which
 * sends them, with the screen metrics and the avatar, as a vCard over the shared XMPP connection
 * and closes the screen. An empty name blocks saving and keeps the screen open.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.jalronor.common.ViewUpdater;
import org.jalronor.data.Account;
import org.jalronor.data.Profile;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class EditProfileActivity extends Activity {
	EditText name, work, status, email, address, number, about;
	ImageView avatar;
	MyAccount myaccount;
	/**
	 * Request code for the gallery pick, checked in onActivityResult.
	 */
	final int YOUR_SELECT_PICTURE_REQUEST_CODE = 1001;
	/**
	 * Avatar image path: setupProfile loads it from the account, a gallery pick replaces it and
	 * Submit reads it.
	 */
	String picturePath;

	protected void onCreate(Bundle savedInstanceState) {
		MyLocal.setLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_layout);
		ViewUpdater.updateTextView(this,
				(ViewGroup) findViewById(R.id.root_edit_profile_activity));
		myaccount = new MyAccount(this);
		avatar = (ImageView) findViewById(R.id.avatar);
		name = (EditText) findViewById(R.id.name);
		work = (EditText) findViewById(R.id.work);
		status = (EditText) findViewById(R.id.status);
		email = (EditText) findViewById(R.id.email);
		address = (EditText) findViewById(R.id.address);
		number = (EditText) findViewById(R.id.number);
		about = (EditText) findViewById(R.id.aboutme);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Held statically so Submit can publish them; DoodleGroupActivity reads mWidth and mHeight
		// to scale pictures.
		Final.mHeight = displaymetrics.heightPixels;
		Final.mWidth = displaymetrics.widthPixels;
		Final.mDensity = displaymetrics.densityDpi;
		loadexistingvcard();
		setupProfile();
	}

	/**
	 * Both the avatar and change_avatar open the gallery; back saves.
	 */
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.avatar:
		case R.id.change_avatar:
			pickimagefromgallery();
			break;
		case R.id.back:
			store();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish: the screen closes only when Submit finishes, so an empty
		// name keeps it open.
		store();
	}

	/**
	 * Copies every field into the account's Profile, creating one if none exists, saves the
	 * profile and then the account, and starts Submit. Fields are saved as typed, empty ones
	 * included; only the name is required.
	 */
	public void store() {
		Account account = myaccount.getAccount();
		if (account.profile == null) {
			account.profile = new Profile();
		}
		String uname = name.getText().toString();
		if (uname.length() > 0) {
			String uwork = work.getText().toString();
			String ustatus = status.getText().toString();
			String uaddress = address.getText().toString();
			String uemail = email.getText().toString();
			String unumber = number.getText().toString();
			String uabout = about.getText().toString();
			account.profile.name = uname;
			account.profile.work = uwork;
			account.profile.address = uaddress;
			account.profile.email = uemail;
			account.profile.number = unumber;
			account.profile.status = ustatus;
			account.profile.aboutme = uabout;
			account.profile.save();
			account.save();
			new Submit().execute();
		} else {
			Toast.makeText(this, "please provide a username", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void pickimagefromgallery() {
		Intent galleryi = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryi, YOUR_SELECT_PICTURE_REQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// Shown for any returned intent, including cancelled picks and other request codes.
			Toast.makeText(this, "sending...", Toast.LENGTH_LONG).show();
			if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE && resultCode == RESULT_OK && null != data) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				// An empty result (the picked item is gone) keeps the last pick; an item without
				// a path leaves the preview as it was.
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
				}
				cursor.close();
				if (picturePath != null)
					avatar.setImageURI(Uri.parse(picturePath));
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Fills a field only where its stored value is non-null, so unset fields keep their layout
	 * text. Without a profile nothing is filled, not even the avatar.
	 */
	public void setupProfile() {
		Account account = myaccount.getAccount();
		Profile profile = account.profile;
		if (profile != null) {
			if (profile.name != null) {
				name.setText(profile.name);
			}
			if (profile.aboutme != null) {
				about.setText(profile.aboutme);
			}
			if (profile.work != null) {
				work.setText(profile.work);
			}
			if (profile.status != null) {
				status.setText(profile.status);
			}
			if (profile.email != null) {
				email.setText(profile.email);
			}
			if (profile.address != null) {
				address.setText(profile.address);
			}
			if (profile.number != null) {
				number.setText(profile.number);
			}
			if (account.avatar != null) {
				avatar.setImageURI(Uri.parse(account.avatar));
				// sent again by Submit, so a save without a new pick keeps the avatar
				picturePath = account.avatar;
			}
		}
	}

	public void loadexistingvcard() {

	}

	/**
	 * Publishes the vCard off the main thread. Without a picked or stored picture the decoded bitmap
	 * is null and the vCard has no avatar. A failed send is told by a toast.
	 */
	class Submit extends AsyncTask {
		/**
		 * One dialog per Submit: onPreExecute shows it and onPostExecute dismisses it, both on the
		 * main thread.
		 */
		ProgressDialog dialog = new ProgressDialog(EditProfileActivity.this);

		public Submit() {
			dialog.setTitle("setting up profile");
			dialog.setMessage("Please Wait");
		}

		protected Object doInBackground(Object... arg0) {
			try {
				// Decoded at a 75 by 75 target size for the vCard avatar.
				Bitmap b = ScaledBitmap.decodeBitmapFromFile(picturePath, 75, 75);
				VCard vcard = new VCard();
				Account account = myaccount.getAccount();
				if (b != null) {
					vcard.setAvatar(ScaledBitmap.getarraybitmap(b));
					// The stored avatar path changes only when the file decodes.
					account.avatar = picturePath;
					account.save();
				}
				Profile profile = account.profile;
				// Screen metrics go out as custom text fields next to the profile values.
				vcard.setField("HEIGHT", Final.mHeight + "");
				vcard.setField("WIDTH", Final.mWidth + "");
				vcard.setField("DENSITY", Final.mDensity + "");
				vcard.setField("NAME", profile.name);
				vcard.setField("ABOUT", profile.aboutme);
				vcard.setField("WORK", profile.work);
				vcard.setField("STATUS", profile.status);
				vcard.setField("EMAIL", profile.email);
				vcard.setField("NUMBER", profile.number);
				vcard.setField("ADDRESS", profile.address);
				VCardManager vcardmanager = VCardManager
						.getInstanceFor(Xmpp.connection);
				vcardmanager.saveVCard(vcard);
				MyAccount myaccount = new MyAccount(EditProfileActivity.this);
				// Runs after saveVCard, so a failed send also skips storing the avatar locally.
				myaccount.storeMyAvatar(ScaledBitmap.getarraybitmap(b));
			} catch (Exception e) {
				// e.g. no connection: the vCard was not sent
				return e;
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			dialog.dismiss();
			super.onPostExecute(result);
			// back only saves here, so the screen still closes (the fields are stored locally)
			if (result != null)
				Toast.makeText(EditProfileActivity.this, "Profile not sent, please try again", Toast.LENGTH_LONG).show();
			finish();
		}

		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}
	}
}
