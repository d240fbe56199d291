/*
 * Shows a user's profile as loaded from their XMPP vCard, with an edit button offered only when
 * the requested user is the logged-in account. onCreate reads the "uname" extra and starts one of
 * two tasks: LoadMyVcard fills the local Account, while LoadVcard fills the stored Player row
 * whose player_name matches. Both tasks follow the same order: a non-cancelable progress dialog on
 * the UI thread, a vCard fetch over the shared Xmpp.connection in the background, then profile
 * text and avatar placed in the views. In the background step the numeric size fields and the
 * Profile text fields are copied from the vCard, the avatar is cached as a PNG in the cache
 * directory, and the entity is saved. Any field that is null or empty is shown as the generic "not
 * provided" string.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import org.jalronor.data.Account;
import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.views.RoundedImageView;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ProfileActivityNew extends Activity{
	MyAccount myAccount;
	RoundedImageView avatar;
	TextView tv_name,tv_phone,tv_dob,tv_gender,tv_aboutMe;
	ImageView iv_edit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so any locale it sets is already in place
		// when the layout and strings are loaded.
		MyLocal.setLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_new);
		myAccount=new MyAccount(this);
		avatar=(RoundedImageView) findViewById(R.id.avatar);
		tv_name=(TextView) findViewById(R.id.tv_name);
		tv_phone=(TextView) findViewById(R.id.tv_phone);
		tv_dob=(TextView) findViewById(R.id.tv_dob);
		tv_gender=(TextView) findViewById(R.id.tv_gender);
		tv_aboutMe=(TextView) findViewById(R.id.tv_aboutMe);
		iv_edit=(ImageView) findViewById(R.id.iv_edit);
		
		// The listener is set in every case but can only be reached when the button is visible.
		// Finishing here means leaving the edit screen does not return to this instance.
		iv_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), EditProfileActivityNew.class));
				finish();
			}
		});
		
		// The caller must supply a "uname" extra. An intent with no extras at all makes
		// getExtras() return null, and this line then throws.
		String username=getIntent().getExtras().getString("uname");
		// only the own profile can be edited
		if(myAccount.getUserName().equalsIgnoreCase(username)){			
			iv_edit.setVisibility(View.VISIBLE);
			new LoadMyVcard(username).execute();
		}else{
			iv_edit.setVisibility(View.GONE);
			new LoadVcard(username).execute();
		}
	}
	
	class LoadMyVcard extends AsyncTask{
		ProgressDialog pd=new ProgressDialog(ProfileActivityNew.this);
		
		/**
		 * The account is read once, when the task is constructed on the UI thread. If it is null,
		 * doInBackground and onPostExecute do nothing except dismiss the dialog.
		 */
		Account account=myAccount.getAccount();
		
		public LoadMyVcard(String username) {
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setCancelable(false);
			pd.setTitle(getResources().getString(R.string.progressTitleGeneric));
			pd.setMessage(getResources().getString(R.string.progressMsgLoadProfile));
			pd.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			if(account!=null){
				try{
					// The JID is the username plus "@" plus the R.string.ip resource. Any failure
					// inside this outer try skips the remaining steps and goes straight to the
					// finally block.
					VCard vcard=VCardManager.getInstanceFor(Xmpp.connection).loadVCard(account.username+"@"+ getResources().getString(R.string.ip));
					// Each number is parsed in its own try, so a missing or non-numeric field
					// leaves only that value unchanged. Integer.parseInt(null) throws
					// NumberFormatException, which is caught here.
					try{
						account.density=Integer.parseInt(vcard.getField("DENSITY"));
					}catch(Exception e){}
					try{
						account.height=Integer.parseInt(vcard.getField("HEIGHT"));
					}catch(Exception e){}
					try{
						account.width=Integer.parseInt(vcard.getField("WIDTH"));
					}catch(Exception e){}

					try{
						// The Profile is created only on first load. Its save() runs before the
						// account save() in the finally block.
						if(account.profile==null){
							account.profile=new Profile();
						}
						Profile profile=account.profile;
						if(profile!=null){							
							profile.name=vcard.getField("NAME");
							profile.aboutme=vcard.getField("ABOUT");
							profile.number=vcard.getField("NUMBER");
							profile.dob=vcard.getField("DOB");
							profile.gender=vcard.getField("GENDER");
							profile.relationshipStatus=vcard.getField("RELATIONSHIP_STATUS");
							profile.save();
						}
					}catch(Exception e){}
					// A null avatar means the vCard has no photo, and any earlier account.avatar
					// path is kept.
					byte[] bytes = vcard.getAvatar();

					if (bytes != null){
						// The file is named after the username, so each load overwrites the cached
						// picture for that user.
						File f=new File(getCacheDir()+"/" +account.username+".PNG");
						Bitmap bmp=ScaledBitmap.decodeBitmapFromByteArray(bytes, 100, 100);
						FileOutputStream fOut=new FileOutputStream(f);
						try{
							// PNG is lossless, so Android ignores the quality value of 85.
							bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
							fOut.flush();
						}finally{
							// The stream is closed even if compress throws, and that exception
							// then reaches the outer catch.
							fOut.close();
						}

						account.avatar=f.getAbsolutePath();
						bmp.recycle();
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// The save in finally runs even after a failed fetch, so values parsed before
					// the failure, such as density, are still stored.
					account.save();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The dialog is dismissed first so it closes even when there is nothing to show.
			pd.dismiss();
			if(account!=null){
				if(account.avatar!=null){
					// decodeFile returns null if the cached file is gone, and setImageBitmap(null)
					// then clears the image.
					avatar.setImageBitmap(BitmapFactory.decodeFile(account.avatar));
				}
				Profile pro=account.profile;
				if(pro!=null){
					try{
					// Every field uses the same rule: null or "" shows msgNotProvidedGeneric. The
					// whole block sits in one try that swallows exceptions, so a failure on one
					// field leaves the later fields untouched.
					if(pro.name!=null){
						if(pro.name.equals("")){
							tv_name.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_name.setText(pro.name);
						}
					}else{
						tv_name.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					if(pro.number!=null){
						if(pro.number.equals("")){
							tv_phone.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_phone.setText(pro.number);
						}
					}else{
						tv_phone.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					if(pro.aboutme!=null){
						if(pro.aboutme.equals("")){
							tv_aboutMe.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_aboutMe.setText(pro.aboutme);
						}
					}else{
						tv_aboutMe.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					if(pro.dob!=null){
						if(pro.dob.equals("")){
							tv_dob.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_dob.setText(pro.dob);
						}
					}else{
						tv_dob.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					
					if(pro.gender!=null){
						if(pro.gender.equals("")){
							tv_gender.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_gender.setText(pro.gender);
						}
					}else{
						tv_gender.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					}catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Same flow as LoadMyVcard, but it targets a contact's Player row, which is looked up by name
	 * in the constructor.
	 */
	class LoadVcard extends AsyncTask{
		ProgressDialog pd=new ProgressDialog(ProfileActivityNew.this);
		
		Player player;
		public LoadVcard(String username) {
			// The query runs on the UI thread at construction. With no matching row, player is
			// null, no fetch is made and the views keep their layout text.
			player=Entity.query(Player.class).where(Query.eql("player_name",username)).execute();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setCancelable(false);
			pd.setTitle(getResources().getString(R.string.progressTitleGeneric));
			pd.setMessage(getResources().getString(R.string.progressMsgLoadProfile));
			pd.show();
		}
		@Override
		protected Object doInBackground(Object... params) {
			if(player!=null){
				try{
					VCard vcard=VCardManager.getInstanceFor(Xmpp.connection).loadVCard(player.player_name+"@"+ getResources().getString(R.string.ip));
					try{
						player.density=Integer.parseInt(vcard.getField("DENSITY"));
					}catch(Exception e){}
					try{
						player.height=Integer.parseInt(vcard.getField("HEIGHT"));
					}catch(Exception e){}
					try{
						player.width=Integer.parseInt(vcard.getField("WIDTH"));
					}catch(Exception e){}

					try{
						if(player.profile==null){
							player.profile=new Profile();
						}
						Profile profile=player.profile;
						if(profile!=null){							
							profile.name=vcard.getField("NAME");
							profile.aboutme=vcard.getField("ABOUT");
							profile.number=vcard.getField("NUMBER");
							profile.dob=vcard.getField("DOB");
							profile.gender=vcard.getField("GENDER");
							profile.relationshipStatus=vcard.getField("RELATIONSHIP_STATUS");
							profile.save();
						}
					}catch(Exception e){}
					byte[] bytes = vcard.getAvatar();

					if (bytes != null){
						// The cache file is keyed by player_name, which is the same key used for
						// the row lookup.
						File f=new File(getCacheDir()+"/" +player.player_name+".PNG");
						Bitmap bmp=ScaledBitmap.decodeBitmapFromByteArray(bytes, 100, 100);
						FileOutputStream fOut=new FileOutputStream(f);
						try{
							// This quality value of 90 is also ignored for PNG.
							bmp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
							fOut.flush();
						}finally{
							fOut.close();
						}

						player.avatar=f.getAbsolutePath();
						bmp.recycle();
					}

				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// The row is saved even when the fetch fails, the same as account.save() in
					// LoadMyVcard.
					player.save();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pd.dismiss();
			if(player!=null){
				if(player.avatar!=null){
					avatar.setImageBitmap(BitmapFactory.decodeFile(player.avatar));
				}
				Profile pro=player.profile;
				if(pro!=null){
					try{
					if(pro.name!=null){
						if(pro.name.equals("")){
							tv_name.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_name.setText(pro.name);
						}
					}else{
						tv_name.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					if(pro.number!=null){
						if(pro.number.equals("")){
							tv_phone.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_phone.setText(pro.number);
						}
					}else{
						tv_phone.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					if(pro.aboutme!=null){
						if(pro.aboutme.equals("")){
							tv_aboutMe.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_aboutMe.setText(pro.aboutme);
						}
					}else{
						tv_aboutMe.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					if(pro.dob!=null){
						if(pro.dob.equals("")){
							tv_dob.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							// stored as "date,time"; only the date part is shown
							StringTokenizer st=new StringTokenizer(pro.dob, ",");
							// A value with exactly one comma, such as "a,b", shows "a". A value
							// with no comma or with two commas leaves tv_dob unchanged.
							if(st.countTokens()==2){
								String date=st.nextToken();
								tv_dob.setText(date);
							}
						}
					}else{
						tv_dob.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					
					if(pro.gender!=null){
						if(pro.gender.equals("")){
							tv_gender.setText(getResources().getString(R.string.msgNotProvidedGeneric));
						}else{
							tv_gender.setText(pro.gender);
						}
					}else{
						tv_gender.setText(getResources().getString(R.string.msgNotProvidedGeneric));
					}
					}catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * Closes the screen without saving anything. Any task still running will still write its
	 * entity.
	 */
	public void clickBack(View v){
		finish();
	}
	
}
