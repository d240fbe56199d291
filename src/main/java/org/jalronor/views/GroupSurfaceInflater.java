/*
 * A flipper of four drawing pages, indexed 0 to 3, that reconstructs and replays group doodles. On
 * construction it replays this player's stored rows, strokes or image files, deleting each row
 * after handling it. draw looks up the sender's screen size to set the scale factors, then feeds
 * each event string to touchEvent, which routes it by page id. On detach every page's bitmap is
 * written to the PNG that GroupCanvasView reads back.
 */
package org.jalronor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.FileOutputStream;
import java.util.List;

import org.jalronor.data.DoodleFiles;
import org.jalronor.data.DoodleTable;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.model.MyAccount;
import org.jalronor.tapurtupur.DoodleGroupActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class GroupSurfaceInflater extends ViewFlipper {

	/**
	 * rx and ry start at 1 and persist between calls, so a sender with no usable record reuses the
	 * previous factors.
	 */
	int mWidth = 1, mHeight = 1;
	String player = null;
	int rDensity = 1;
	MyAccount myaccount;
	/**
	 * Page of the last parsed event; an event whose id fails to parse goes to this page.
	 */
	int id = 0;
	int rWidth = 1, rHeight = 1;
	float rx = 1, ry = 1, rd = 1;

	public GroupSurfaceInflater(Context context, AttributeSet attrs) {
		super(context, attrs);
		player = DoodleGroupActivity.player;
		myaccount = new MyAccount(context);

		// Child order makes the index equal the page id, which getChildAt relies on throughout.
		addView(new GroupCanvasView(context, attrs, 0));
		addView(new GroupCanvasView(context, attrs, 1));
		addView(new GroupCanvasView(context, attrs, 2));
		addView(new GroupCanvasView(context, attrs, 3));

		if (player != null) {
			List<DoodleTable> table = Entity.query(DoodleTable.class)
					.where(Query.eql("player", player)).executeMulti();

			if (table != null) {
				for (DoodleTable t : table) {
					// A type such as "name:doodle" is a stroke array, while "doodlefile" names an
					// image placed at left and top on a given page.
					if (t.type.contains("doodle") && !t.type.equals("doodlefile"))
						draw(t.type, t.event);
					else if (t.type.equals("doodlefile")) {
						DoodleFiles f = t.files;
						drawBitmap(f.path, Integer.parseInt(f.left),
								Integer.parseInt(f.top),
								Integer.parseInt(f.canvasid));
					}
					// Deleting each handled row keeps the next construction from replaying it
					// again.
					t.delete();
				}
			}
		}
	}

	public void setColor(int color) {
		GroupCanvasView view = (GroupCanvasView) getCurrentView();
		view.setColor(color);
	}

	public Bitmap getChildViewAt(int id) {
		GroupCanvasView view = (GroupCanvasView) getChildAt(id);
		return view.getBitmap();
	}

	public void clear() {
		GroupCanvasView view = (GroupCanvasView) getCurrentView();
		view.clear();
	}

	/**
	 * The loop bound matches the four pages, and the names match getstoredbitmap. Each bitmap is
	 * recycled after saving, so the pages cannot draw afterwards. A failure on one page is printed
	 * and the rest are still saved.
	 */
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (int i = 0; i < 4; i++) {
			try {
				String filename = Environment.getExternalStorageDirectory()
						+ "/.tapurtupur/cache/" + player + "_" + i + ".PNG";

				FileOutputStream out = new FileOutputStream(filename);

				GroupCanvasView v = (GroupCanvasView) getChildAt(i);
				Bitmap bmp = v.getBitmap();

				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				bmp.recycle();

				out.flush();
				out.close();
			}

			catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void setDisplayedChild(int whichChild) {
		super.setDisplayedChild(whichChild);

	}

	/**
	 * Synchronized so two replays cannot interleave their changes to rx, ry and id.
	 */
	public synchronized void draw(String typ, String array) {
		try {
			String[] split_from = typ.split(":");
			String player_of_group = split_from[0];
			String s = split_from[1];

			Player player = Entity.query(Player.class)
					.where(Query.eql("player_name", player_of_group))
					.execute();
			if (player != null) {

				rWidth = player.width;
				rHeight = player.height;
				rDensity = player.density;
				// Zero sizes leave the factors unchanged and avoid dividing by zero. For example,
				// a 480x800 sender and a 720x1280 screen give rx 1.5 and ry 1.6, so point
				// (100,200) lands at (150,320).
				if (rHeight != 0 && rWidth != 0 && rDensity != 0) {
					rd = (float) Final.mDensity / rDensity;
					rx = (float) Final.mWidth / rWidth;
					ry = (float) Final.mHeight / rHeight;
				}
			}
		}

		catch (Exception e) {

		}

		JSONArray j;

		try {
			j = new JSONArray(array);
			for (int i = 0; i < j.length(); i++) {
				// Bad JSON stops the replay; a bad single event is skipped inside touchEvent.
				touchEvent(j.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void touchEvent(String event) {
		try {
			String[] tmp = event.split(" ");
			float x = Float.parseFloat(tmp[0]);
			float y = Float.parseFloat(tmp[1]);
			String action = tmp[2];
			try {
				id = Integer.parseInt(tmp[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			GroupCanvasView view = (GroupCanvasView) getChildAt(id);
			if (action.startsWith("down")) {
				// For example, "down_-16777216_5.0" gives color -16777216 and width 5.0; the width
				// is not scaled.
				tmp = action.split("_");
				action = tmp[0];
				int color = Integer.parseInt(tmp[1]);
				float width = Float.parseFloat(tmp[2]);
				view.setNewPaint(color, width);
				view.touch_start(x * rx, y * ry);
			}
			if (action.equalsIgnoreCase("move")) {
				view.touch_move(x * rx, y * ry);
			}

			if (action.equalsIgnoreCase("up")) {
				view.touch_up();
			}
		}

		catch (Exception e) {

		}

	}

	public void drawBitmap(String path, int x, int y, int id) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// Id -1 targets the page currently shown; a file that fails to decode draws nothing.
		if (id == -1) {
			GroupCanvasView view = (GroupCanvasView) getCurrentView();
			view.drawBitmap(bitmap, x, y);
		}

		else {
			GroupCanvasView view = (GroupCanvasView) getChildAt(id);
			view.drawBitmap(bitmap, x, y);
		}
	}

	public void setWidth(float width) {
		GroupCanvasView view = (GroupCanvasView) getCurrentView();
		view.setWidth(width);
	}

}
