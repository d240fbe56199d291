/*
 * Runs a shared drawing screen with four workspaces held by a GroupSurfaceInflater. A chooser
 * dialog picks the starting workspace, and four thumbnail panes select and mirror the workspaces.
 * A picture from the gallery or camera is scaled, saved as a PNG under the app's external files
 * folder and shown in a drag layer; tapping drop draws that saved file at the dragged image's
 * position. While the screen is in the foreground, three local broadcast receivers apply incoming
 * doodles and stored images, count unread chat messages and react to transfer progress. The player
 * name from the launching intent is marked as the active chat while the window has focus.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivotro.dragview.DragActivity;
import com.mivotro.dragview.DragLayer;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;

import org.jalronor.common.ViewUpdater;
import org.jalronor.data.DoodleFiles;
import org.jalronor.data.Messages;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.dialogs.WorkspaceChooser;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreFiles;
import org.jalronor.model.StoreMessages;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.views.GroupSurfaceInflater;
import org.jalronor.views.ScaledBitmap;

import yuku.ambilwarna.AmbilWarnaDialog;

public class DoodleGroupActivity extends Activity {
	public StoreFiles store;
	public StoreMessages mstore;
	MessageDeliveryService mds;
	public LinearLayout attachments;
	/**
	 * Static, so every instance shares it; onWindowFocusChanged reads it to mark the active chat.
	 */
	public static String player;
	public TextView msgcount;
	/**
	 * Unread chat messages since the last onResume, which resets it; notify_new_message_arrived
	 * raises it.
	 */
	public int unreadcount=0;
	/**
	 * The attach_view button last tapped. The menu actions pass it to togglemenuitem, which casts
	 * it to ImageView, so they expect attach_view to have been tapped first.
	 */
	View toggleview;
	LinearLayout composing_view;
	Thread chatman;
	FrameLayout chat_notify;
	RelativeLayout drag_layout;
	ImageView dragview;
	DragLayer draglayer;
	ImageView pane1, pane2, pane3, pane4;
	GroupSurfaceInflater surface;
	/**
	 * Request codes that onActivityResult matches; each gallery or camera launch uses one of them.
	 */
	final int YOUR_SELECT_PICTURE_REQUEST_CODE = 101;
	final int YOUR_SELECT_VIDEO_REQUEST_CODE = 102;
	final int YOUR_TAKE_PHOTO_REQUEST_CODE = 103;
	/**
	 * Path of the image the drop action draws. A gallery pick sets it to the media path, then
	 * dropaction replaces it with its PNG copy.
	 */
	private String picturePath;

	protected void onCreate(Bundle savedInstanceState) {
		MyLocal.setLocale(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mds = new MessageDeliveryService(DoodleGroupActivity.this);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		ORMDroidApplication.initialize(this);
		store = new StoreFiles(this);
		mstore = new StoreMessages(this);
		// getExtras() must hold a "player" string; a launching intent with no extras makes this
		// call fail.
		player = this.getIntent().getExtras().getString("player");
		setContentView(R.layout.doodle_group_layout);
		ViewUpdater.updateTextView(this,
				(ViewGroup) findViewById(R.id.root_doodle_group_activity));
		((TextView) findViewById(R.id.title)).setText("Group");
		((ImageView) findViewById(R.id.play_avatar))
				.setImageResource(R.drawable.chat_group);
		surface = (GroupSurfaceInflater) findViewById(R.id.surface);
		draglayer = (DragLayer) findViewById(R.id.drag_layer);
		dragview = (ImageView) findViewById(R.id.DragImageView);
		drag_layout = (RelativeLayout) findViewById(R.id.drag_layout);
		msgcount = (TextView) findViewById(R.id.messagecount);
		pane1 = (ImageView) findViewById(R.id.space1);
		pane2 = (ImageView) findViewById(R.id.space2);
		pane3 = (ImageView) findViewById(R.id.space3);
		pane4 = (ImageView) findViewById(R.id.space4);
		chat_notify = (FrameLayout) findViewById(R.id.chat_notify);
		chat_notify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The workspace chooser opens as soon as the views are bound, so a workspace is picked on
		// entry.
		switchview();
		// A long press on width_picker opens the Small/Medium/Large menu from onCreateContextMenu;
		// clickEvent triggers it with a simulated long click.
		registerForContextMenu(findViewById(R.id.width_picker));
	}

	/**
	 * Feeds the chooser the four workspace bitmaps from the surface; the index it reports becomes
	 * the displayed child.
	 */
	public void switchview() {
		WorkspaceChooser chooser = new WorkspaceChooser(this);
		chooser.show();
		chooser.setViews(surface.getChildViewAt(0), surface.getChildViewAt(1),
				surface.getChildViewAt(2), surface.getChildViewAt(3));
		chooser.setOnWorkspaceSelectedListener(new WorkspaceChooser.onWorkspaceSelected() {
			@Override
			public void workspaceselected(int id) {
				surface.setDisplayedChild(id);
			}
		});
	}

	/**
	 * Copies each workspace's current bitmap into its thumbnail, index 0 to 3 into pane1 to pane4;
	 * it is called after anything redraws the surface.
	 */
	public void updatepane() {
		pane1.setImageBitmap(surface.getChildViewAt(0));
		pane2.setImageBitmap(surface.getChildViewAt(1));
		pane3.setImageBitmap(surface.getChildViewAt(2));
		pane4.setImageBitmap(surface.getChildViewAt(3));
	}

	/**
	 * Resets the frames of all four panes to the text color, then turns the parent of v red, so
	 * only the chosen pane stays highlighted. v is expected to sit in its own frame like the
	 * panes.
	 */
	public void setSelectedPane(View v) {
		((View) pane1.getParent()).setBackgroundColor(getResources().getColor(
				R.color.edittext_text_color));
		((View) pane2.getParent()).setBackgroundColor(getResources().getColor(
				R.color.edittext_text_color));
		((View) pane3.getParent()).setBackgroundColor(getResources().getColor(
				R.color.edittext_text_color));
		((View) pane4.getParent()).setBackgroundColor(getResources().getColor(
				R.color.edittext_text_color));
		((View) v.getParent()).setBackgroundColor(Color.RED);
	}

	/**
	 * Shared click handler for the layout's buttons, dispatched by view id after a 50 ms
	 * vibration; an id not listed here only vibrates.
	 */
	public void clickEvent(View v) {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
		switch (v.getId()) {
		case R.id.attach_camera:
			togglemenuitem(toggleview);
			// Without an output URI the camera returns a small bitmap in the result extras, which
			// onActivityResult reads under "data".
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), YOUR_TAKE_PHOTO_REQUEST_CODE);
			break;
		case R.id.attach_gallery:
			togglemenuitem(toggleview);
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), YOUR_SELECT_PICTURE_REQUEST_CODE);
			break;

		case R.id.attach_canvas:
			// Closes this screen and returns to whatever launched it.
			finish();
			break;
		case R.id.attach_view:
			// Remembered so later menu actions can reset this button's icon when they close the
			// menu.
			toggleview = v;
			togglemenuitem(v);
			break;
		case R.id.drop:
			// Hides the drag layer and draws picturePath at the drag view's left and top, both in
			// pixels relative to its parent. The canvas id passed here is -1, while DoodleReceiver
			// passes a stored one.
			drag_layout.setVisibility(View.GONE);
			int x, y;
			x = dragview.getLeft();
			y = dragview.getTop();
			surface.drawBitmap(picturePath, x, y, -1);
			break;
		case R.id.clear:
			togglemenuitem(toggleview);
			surface.clear();
			updatepane();
			break;
		case R.id.color_picker:
			togglemenuitem(toggleview);
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, Color.BLACK,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							surface.setColor(color);
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}

					});
			dialog.show();
			break;
		case R.id.width_picker:
			togglemenuitem(toggleview);
			findViewById(R.id.width_picker).performLongClick();
			break;
		case R.id.space1:
			surface.setDisplayedChild(0);
			setSelectedPane(v);
			break;
		case R.id.space2:
			surface.setDisplayedChild(1);
			setSelectedPane(v);
			break;
		case R.id.space3:
			surface.setDisplayedChild(2);
			setSelectedPane(v);
			break;
		case R.id.space4:
			surface.setDisplayedChild(3);
			setSelectedPane(v);
			break;
		}
	}

	/**
	 * Shows b as the draggable image, then writes it as a PNG under .tapurtupur/files on external
	 * storage, named by the current milliseconds. picturePath moves to the new file only if the
	 * write succeeds; on failure the old path stays and the exception is dropped.
	 */
	public void dropaction(Bitmap b) {
		drag_layout.setVisibility(View.VISIBLE);
		DragActivity dragactivity = new DragActivity(this);
		dragactivity.setupViews(draglayer, dragview, b);
		// The folder is created first, because FileOutputStream cannot open a file whose parent
		// folder is missing.
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/.tapurtupur/files/");
		if (!f.isDirectory()) {
			f.mkdirs();
		}
		String filename = (Environment.getExternalStorageDirectory()
				+ "/.tapurtupur/files/" + System.currentTimeMillis());
		try {
			FileOutputStream out = new FileOutputStream(filename);
			// PNG is lossless, so the quality argument 90 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			picturePath = filename;
		} catch (Exception e) {
		}
	}

	/**
	 * A gallery pick resolves its content URI to a file path through MediaStore's DATA column,
	 * while a camera shot first saves its thumbnail bitmap to a file. Both then decode the file
	 * scaled to Final.mWidth by Final.mHeight and hand it to dropaction. A null intent, a
	 * cancelled result or another request code does nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE
					&& resultCode == RESULT_OK && null != data) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver()
						.query(selectedImage, filePathColumn, null, null, null);
				// Reads the first row, the one row expected for the picked item.
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				picturePath = cursor.getString(columnIndex);
				cursor.close();
				// dropaction writes a PNG copy, so afterwards picturePath points to that copy, not
				// to the gallery file.
				dropaction(ScaledBitmap.decodeBitmapFromFile(picturePath,
						Final.mWidth, Final.mHeight));
			}
			if (requestCode == YOUR_TAKE_PHOTO_REQUEST_CODE
					&& resultCode == RESULT_OK && null != data) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					File f = new File(Environment.getExternalStorageDirectory()
							+ "/.tapurtupur/files/");
					if (!f.isDirectory()) {
						f.mkdirs();
					}
					// The camera's small preview bitmap, saved to a file so it can take the same
					// file-based scaling as a gallery pick.
					Bitmap camera_bitmap = (Bitmap) extras.get("data");
					String filename = (Environment.getExternalStorageDirectory()
							+ "/.tapurtupur/files/" + System
								.currentTimeMillis());
					try {
						FileOutputStream out = new FileOutputStream(filename);
						camera_bitmap.compress(Bitmap.CompressFormat.PNG, 90,
								out);
						out.close();
						picturePath = filename;
						// dropaction saves the decoded bitmap again under a new millisecond name
						// and repoints picturePath to that file.
						dropaction(ScaledBitmap.decodeBitmapFromFile(
								picturePath, Final.mWidth, Final.mHeight));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Increments the counter and shows it on the badge with a shake animation and a 125 ms
	 * vibration; for example, three messages while on screen show "3".
	 */
	public void notify_new_message_arrived() {
		unreadcount++;
		msgcount.setVisibility(View.VISIBLE);
		msgcount.setText(unreadcount + "");
		msgcount.startAnimation(AnimationUtils
				.loadAnimation(DoodleGroupActivity.this, R.anim.shake));
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(125);
	}

	/**
	 * Clears the unread badge and sets Final.hasFocus, then listens for the three local events.
	 * onPause undoes both, so broadcasts sent while the screen is paused do not reach it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.unreadcount = 0;
		chat_notify.setVisibility(View.GONE);
		msgcount.setVisibility(View.GONE);
		Final.hasFocus = true;
		LocalBroadcastManager.getInstance(this).registerReceiver(
				FileReceiver,
				new IntentFilter("progress-event"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				MessageReceiver,
				new IntentFilter("message-event"));
		LocalBroadcastManager.getInstance(this).registerReceiver(
				DoodleReceiver,
				new IntentFilter("doodle-event"));
	}

	/**
	 * Mirrors onResume: each receiver registered there is unregistered here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Final.hasFocus = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(FileReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				MessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				DoodleReceiver);
	}

	/**
	 * Toggles the attachment bar between visible and invisible with a fade and sets item's open or
	 * closed icon to match; item must be an ImageView. bringToFront keeps the opened bar above the
	 * drawing views.
	 */
	public void togglemenuitem(View item) {
		attachments = (LinearLayout) findViewById(R.id.attachment_views);
		if (attachments.getVisibility() == View.VISIBLE) {
			attachments.startAnimation(AnimationUtils.loadAnimation(
					DoodleGroupActivity.this, android.R.anim.fade_out));
			attachments.setVisibility(View.INVISIBLE);
			((ImageView) item).setImageResource(R.drawable.add_attachments);
		} else {
			attachments.startAnimation(AnimationUtils.loadAnimation(
					DoodleGroupActivity.this, android.R.anim.fade_in));
			attachments.setVisibility(View.VISIBLE);
			((ImageView) item)
					.setImageResource(R.drawable.add_attachments_clicked);
			attachments.bringToFront();
		}
	}

	// "received <id>" refers to a stored doodle file; anything else is two parts joined by "</>"
	private BroadcastReceiver DoodleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra("message");
			if (text.startsWith("received")) {
				// t[1] is the row id. Only rows typed "image" are drawn, at their stored left and
				// top on their stored canvas id, which are kept as strings and parsed here.
				String[] t = text.split(" ");
				DoodleFiles f = Entity.query(DoodleFiles.class)
						.where(Query.eql("_id", t[1])).execute();
				if (f != null && f.type.equals("image")) {
					surface.drawBitmap(f.path, Integer.parseInt(f.left),
							Integer.parseInt(f.top),
							Integer.parseInt(f.canvasid));
				}
				updatepane();
			} else {
				// The two parts go to surface.draw, then the panes refresh to match.
				String temp2[] = text.split("</>");
				surface.draw(temp2[0], temp2[1]);
				updatepane();
			}
		}
	};
	/**
	 * Counts a message only if its text has non-whitespace content; null or blank text is ignored.
	 */
	private BroadcastReceiver MessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getStringExtra("message");
			if (text != null) {
				if (text.equals(" ")) {
				}
				if (text.equals("  ")) {
				}
				text = text.trim();
				if (text != null && text.length() > 0) {
					notify_new_message_arrived();
				}
			}
		}
	};

	/**
	 * Handles "progress <fraction>" and "received <id>" messages, split on spaces; parse errors
	 * are swallowed.
	 */
	private BroadcastReceiver FileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Messages m;
			String message = intent.getStringExtra("message");
			Log.d("progress", message);
			if (message != null) {
				String[] tmp = message.split(" ");
				if (message.startsWith("progress")) {
					try {
						// The fraction is scaled to a percent and truncated toward zero. For
						// example, "progress 0.5" gives 50, and "progress -0.01" gives -1, which
						// shows the toast.
						int p = (int) (Float.parseFloat(tmp[1]) * 100);
						if (p == -1) {
							Toast.makeText(DoodleGroupActivity.this,
									"unable to receive", Toast.LENGTH_LONG)
									.show();
						}
					} catch (Exception e) {
					}
				} else if (message.startsWith("received")) {
					try {
						m = Entity.query(Messages.class)
								.where(Query.eql("_id", tmp[1])).execute();
					} catch (Exception e) {
					}
				}
			}
		}
	};

	/**
	 * Builds the width menu; onContextItemSelected matches these titles without regard to case.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add("Small");
		menu.add("Medium");
		menu.add("Large");
	}

	/**
	 * Maps Small to width 5, Medium to 10 and any other item to 15 for surface.setWidth.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (item.toString().equalsIgnoreCase("small")) {
			surface.setWidth(5f);
		} else if (item.toString().equalsIgnoreCase("medium")) {
			surface.setWidth(10f);
		} else {
			surface.setWidth(15f);
		}
		return true;
	}

	Handler handler = new Handler();

	/**
	 * With focus, the player is set as the active chat in MyAccount; on losing focus, an empty
	 * name is set instead.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			MyAccount.setActiveChat(DoodleGroupActivity.player,this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			}
		} else {
			MyAccount.setActiveChat("",this);
		}
	}
}
