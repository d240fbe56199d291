/*
 * A drawing page that keeps its strokes in an offscreen ARGB_4444 bitmap of Final.mWidth by
 * Final.mHeight, first filled from this page's cached PNG. Local finger strokes are traced with
 * path and paint, committed to the bitmap on release, and sent to the group chat as one JSON array
 * of event strings. Strokes from other members are replayed through touch_start, touch_move and
 * touch_up with the separate mpath and mpaint, so a local and a remote stroke can be in progress
 * at once. onDraw layers white, the bitmap, then both open paths.
 */
package org.jalronor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.jalronor.defines.Final;
import org.jalronor.model.MyAccount;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.network.SmackManager;
import org.jalronor.tapurtupur.DoodleGroupActivity;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;

public class GroupCanvasView extends View {

	/**
	 * path and paint hold the local stroke in progress; mpath and mpaint hold the remote stroke
	 * being replayed.
	 */
	private Paint paint = new Paint();
	private Path path = new Path();
	private Path mpath = new Path();
	private Paint mpaint = new Paint();
	public Bitmap mBitmap;
	public Canvas mCanvas;
	public Paint mBitmapPaint;
	private static final float TOUCH_TOLERANCE = 4;
	private float mX, mY, nX, nY;
	int width, height;
	/**
	 * Events of the current local stroke; replaced on each touch down so every message carries
	 * exactly one stroke.
	 */
	JSONArray array = new JSONArray();
	MessageDeliveryService mds;
	Context context;
	/**
	 * Page index inside the flipper; it is written into every event and overrides View's id
	 * through getId.
	 */
	int id;

	public GroupCanvasView(Context context, AttributeSet attr, int id) {
		super(context, attr);
		mds = new MessageDeliveryService(context);
		this.context = context;
		this.id = id;
		// player must be set before getstoredbitmap, which builds the cache file name from it.
		player = DoodleGroupActivity.player;
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);

		mpaint.setAntiAlias(true);
		mpaint.setStrokeWidth(5);
		mpaint.setColor(Color.BLUE);
		mpaint.setStyle(Paint.Style.STROKE);
		mpaint.setStrokeJoin(Paint.Join.ROUND);

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		try {
			// If anything here throws, the exception is swallowed and mBitmap or mCanvas may stay
			// null.
			mBitmap = Bitmap.createBitmap(Final.mWidth,
					Final.mHeight, Bitmap.Config.ARGB_4444);
			mCanvas = new Canvas(mBitmap);
			Bitmap b = getstoredbitmap(id);
			drawBitmap(b, 0, 0);
			invalidate();
		}

		catch (Exception e) {
		}

	}

	/**
	 * Swaps in a new transparent bitmap, so onDraw shows plain white; strokes still open in path
	 * or mpath are kept.
	 */
	public void clear() {
		try {
			mBitmap = Bitmap.createBitmap(Final.mWidth,
					Final.mHeight, Bitmap.Config.ARGB_4444);
			mCanvas = new Canvas(mBitmap);
			invalidate();
		}

		catch (Exception e) {
		}
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap starts transparent, so white goes underneath; the open remote path is drawn
		// last, on top of the local one.
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(path, paint);
		canvas.drawPath(mpath, mpaint);
	}

	public Canvas getCanvas() {
		return mCanvas;
	}

	public Paint getPaint() {
		return mpaint;
	}

	/**
	 * A null bitmap is ignored, and only the bitmap-backed canvas is drawn on.
	 */
	public void drawBitmap(Bitmap bitmap, int x, int y) {
		if (bitmap != null) {
			mCanvas.drawBitmap(bitmap, x, y, mBitmapPaint);
			invalidate();
		}
	}

	public void setWidth(float width) {
		paint.setStrokeWidth(width);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * Called by the flipper before a remote stroke starts, with the color and width taken from its
	 * down event.
	 */
	public void setNewPaint(int color, float width) {
		mpaint.setColor(color);
		mpaint.setStrokeWidth(width);
	}

	/**
	 * Returning true on down lets this view receive the later move and up events. A down is
	 * encoded as, for example, "120.5 300.0 down_-16777216_5.0 2": x, y, action with color and
	 * stroke width, then page id.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			path.moveTo(x, y);

			array = new JSONArray();
			array.put(x + " " + y + " " + "down" + "_" + paint.getColor() + "_"
					+ paint.getStrokeWidth() + " " + id);
			return true;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			array.put(x + " " + y + " " + "move" + " " + id);
			break;
		case MotionEvent.ACTION_UP:
			// The stroke is committed to the bitmap before the reset, then the whole stroke goes
			// out in a single message.
			mCanvas.drawPath(path, paint);
			path.reset();
			array.put(x + " " + y + " " + "up" + " " + id);
			sendMessage(array.toString());
			break;
		default:
			// Other actions return false without redrawing.
			return false;
		}
		invalidate();
		return true;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * A failed send is only printed; the stroke stays on this canvas but reaches no one.
	 */
	public void sendMessage(String array) {
		// to the group's room, as the group text: subject "<own name>:doodle"
		try {
			MultiUserChat muc = SmackManager.getGroupChat(context, player);
			Message msg = muc.createMessage();
			msg.setSubject(new MyAccount(context).getUserName() + ":doodle");
			msg.setBody(array);
			muc.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Coordinates arrive already scaled to this screen by the caller.
	 */
	public void touch_start(float x, float y) {

		mpath.moveTo(x, y);

		invalidate();
	}

	public void touch_move(float x, float y) {
		mpath.lineTo(x, y);
		invalidate();
	}

	/**
	 * Commits the remote stroke to the bitmap; if mCanvas is null, the exception is swallowed.
	 */
	public void touch_up() {
		try {
			mCanvas.drawPath(mpath, mpaint);
			mpath.reset();
		}

		catch (Exception e) {

		}
	}

	String player;

	/**
	 * Creates the cache folder and an empty file when missing, then returns the decoded image or a
	 * blank bitmap. Null comes back only if creating that blank bitmap also fails.
	 */
	public Bitmap getstoredbitmap(int i) {

		String dir = Environment.getExternalStorageDirectory()
				+ "/.tapurtupur/cache/";

		String filename = dir + player + "_" + i + ".PNG";

		File file = new File(dir);
		Bitmap bitmap = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;

		try {
			if (!file.isDirectory())
				file.mkdirs();

			file = new File(filename);
			if (!file.exists())
				file.createNewFile();

			// From API 11 the file is decoded straight into a mutable bitmap. Below that, the
			// pixels go through a mapping of a scratch file beside it (the stored image stays as
			// it is) of mWidth*mHeight*2 bytes, 2 bytes per ARGB_4444 pixel. For example, 480x800
			// maps 768000 bytes. A file that decodes to nothing (empty on first run) is skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				opt.inMutable = true;
				bitmap = BitmapFactory.decodeFile(filename, opt);
			} else if ((bitmap = BitmapFactory.decodeFile(filename, opt)) != null) {
				// get a channel for the scratch file
				RandomAccessFile r = new RandomAccessFile(filename + ".tmp", "rw");
				FileChannel channel = r.getChannel();
				// now map it to memory
				MappedByteBuffer byteData = channel.map(
						FileChannel.MapMode.READ_WRITE, 0,
						Final.mWidth * Final.mHeight * 2);
				// copy the decoded pixels into the mapped file
				bitmap.copyPixelsToBuffer(byteData);
				bitmap.recycle(); // we're done with this one
				bitmap = Bitmap.createBitmap(Final.mWidth,
						Final.mHeight, Bitmap.Config.ARGB_4444);
				byteData.position(0);
				bitmap.copyPixelsFromBuffer(byteData);

				channel.close();
				r.close();
				new File(filename + ".tmp").delete();
			}
			// An empty or unreadable file decodes to null, which falls through to a blank page.
			if (bitmap != null)
				return bitmap;
			else {
				if (bitmap == null) {
					try {
						bitmap = Bitmap.createBitmap(Final.mWidth,
								Final.mHeight, Bitmap.Config.ARGB_4444);

					} catch (Exception e) {

					}
				}

			}
		} catch (Exception e) {
			// An exception keeps any bitmap already decoded and falls back to a blank one
			// otherwise.
			if (bitmap == null) {
				try {
					bitmap = Bitmap.createBitmap(Final.mWidth,
							Final.mHeight, Bitmap.Config.ARGB_4444);

				} catch (Exception e2) {

				}
			}
		}
		return bitmap;

	}
}
