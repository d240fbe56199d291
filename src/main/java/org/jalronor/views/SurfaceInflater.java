/*
 * A ViewFlipper with four CanvasView pages for drawing with the active chat partner. Toolbar
 * actions (color, width, undo, redo, clear) go to the page on screen. Partner drawing messages,
 * raw touch strings and images go to a page by index and are scaled by the ratios between this
 * screen's size and the partner's, which are set only in the constructor. On detach, each page is
 * saved as a PNG cache file. sendBitmap exports the page on screen as a JPEG plus a thumbnail.
 */
package org.jalronor.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;

import org.jalronor.common.ImageHelper;
import org.jalronor.data.DoodleEvent;
import org.jalronor.defines.Final;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreFiles;
import org.json.JSONException;

public class SurfaceInflater extends ViewFlipper {

	Handler handler = new Handler();
	int mWidth = 1, mHeight = 1;
	String player = null;
	int id = 0;
	int rWidth = 1, rHeight = 1,
			rDensity = 1;
	/**
	 * All three ratios start at 1, so partner coordinates pass through unchanged when the
	 * partner's resolution has a zero component or no partner is active.
	 */
	float rx = 1f, ry = 1f, rd = 1f; 
	Context context;
	private StoreFiles store;
	MyAccount myaccount;
	
	public SurfaceInflater(Context c, AttributeSet a) {
		super(c, a);
		context = c;
		myaccount = new MyAccount(c);
		player=MyAccount.getActiveChat(c);
		store = new StoreFiles(c);
		// The order of these views fixes page indices 0 to 3, which the id-based methods below
		// resolve with getChildAt.
		addView(new CanvasView(c, a, 0, player));
		addView(new CanvasView(c, a, 1, player));
		addView(new CanvasView(c, a, 2, player));
		addView(new CanvasView(c, a, 3, player));
		
		if(player != null){
			int[] res = myaccount.getPlayerRes(player);
			rWidth = res[0];
			rHeight = res[1];
			rDensity = res[2];
			// ratios between this screen and the other player's screen
			if(rHeight != 0 && rWidth != 0 && rDensity != 0){
				rd = Final.mDensity/(float)rDensity;
				// Example: if this screen is 1080 pixels wide and the partner's is 720, rx is 1.5,
				// so a partner x of 100 lands at 150 here.
				rx = Final.mWidth/(float)rWidth;
				ry = Final.mHeight/(float)rHeight;
			}
		}
	}

	public void setColor(int color) {
		CanvasView view = (CanvasView)getCurrentView();
		view.setColor(color);
	}
	
	public Bitmap getChildViewAt(int id){
		CanvasView view = (CanvasView)getChildAt(id);
		return view.getBitmap();
	}
	
	public void clear(){
		CanvasView view = (CanvasView)getCurrentView();
		view.clear();
	}
	
	public void clearAll(){
		((CanvasView) getChildAt(0)).clear();
		((CanvasView) getChildAt(1)).clear();
		((CanvasView) getChildAt(2)).clear();
		((CanvasView) getChildAt(3)).clear();
	}
	
	public void undo(){
		CanvasView view = (CanvasView)getCurrentView();
		view.localUndo();
	}
	
	public void redo(){
		CanvasView view = (CanvasView)getCurrentView();
		view.localRedo();
	}

	
	public void setWidth(float w) {
		CanvasView view = (CanvasView)getCurrentView();
		view.setWidth(w);
		
	}
	
	@Override
	protected void onDetachedFromWindow(){
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				// Each page goes to its own file named after the partner and the page index, so
				// one file per page per chat is overwritten on every detach.
				for(int i=0; i<4; i++){
					try {
						String filename = Environment.getExternalStorageDirectory() + "/.tapurtupur/cache/" + player + "_"+i+".PNG";
						FileOutputStream out = new FileOutputStream(filename);
						Bitmap bmp = ((CanvasView) getChildAt(i)).getBitmap();
						bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
						bmp.recycle();
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		super.onDetachedFromWindow();
	}

	public void sendBitmap() {
		try {
			int i=getDisplayedChild();
			String filename = Environment.getExternalStorageDirectory() + "/AT3/AT3 Images/" + player
					+ "_" + System.currentTimeMillis() + ".jpg";
			String image_thumb = Environment.getExternalStorageDirectory() + "/.tapurtupur/files";
			new File(filename).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(filename);
			Bitmap bmp = ((CanvasView) getChildAt(i))
					.getBitmap();
			// JPEG stores no alpha, so the page is drawn onto a white-filled bitmap of the same
			// size and config first, giving transparent areas a white background.
			Bitmap img = Bitmap.createBitmap(bmp.getWidth(),
					bmp.getHeight(), bmp.getConfig());
			img.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(img);
			canvas.drawBitmap(bmp, 0, 0, null);
			img.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			ImageHelper.resizeAndWriteImageToFile(img, ImageHelper.getThumbnailSize(context, img.getWidth(), img.getHeight()), image_thumb, ImageHelper.getFileName(filename)+"_thumb");
			img.recycle();
			// Up to API 18 a media-mounted broadcast for the export folder refreshes the gallery;
			// on later versions ImageHelper.updateGallery is given the single file path.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
				context.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
								+ Environment.getExternalStorageDirectory() + "/AT3/AT3 Images")));
			else
				ImageHelper.updateGallery(context, filename);
			Toast.makeText(context, "Canvas Saved as Image", Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void setDisplayedChild(int whichChild) {

		super.setDisplayedChild(whichChild);
	}
	
	public void drawEvent(String msg){
		try {
			DoodleEvent event = new DoodleEvent(msg);
			CanvasView view = (CanvasView)getChildAt(event.getId());
			// Stroke events take the x and y ratios before being queued on their page, and the
			// page's drawEvent is called only while its isDrawing flag is false.
			if(event.getType().equals("stroke")){
				event.setRatioX(rx);
				event.setRatioY(ry);
				view.addEvent(event);
				if(!view.isDrawing)
					view.drawEvent();
			}
			else if(event.getType().equals("action")){
				// Partner undo, redo and clear act only on the page's remote stacks, leaving this
				// user's local history as it was.
				String data = event.getData();
				if(data.equals("undo")){
					view.remoteUndo();
				}
				else if(data.equals("redo")){
					view.remoteRedo();
				}
				else if(data.equals("clear")){
					view.clearRemoteStacks();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void touchEvent(String event) {
		try {
			// Expected format is "x y action id", where a down action carries paint as
			// "down_color_width". For example, "10 20 down_-16777216_5 2" sets color -16777216 and
			// width 5 on page 2 and starts at (10*rx, 20*ry).
			String temp[] = event.split(" ");
			float x=Float.parseFloat(temp[0]), y=Float.parseFloat(temp[1]);
			String action = temp[2]; 
			// If the id is missing or not a number, the id field keeps its previous value, so the
			// touch goes to the last page used.
			try{id=Integer.parseInt(temp[3]);}catch(Exception e){e.printStackTrace();}
			CanvasView view = (CanvasView)getChildAt(id);
			if(action.startsWith("down")){
				temp = action.split("_");
				action=temp[0];
				int color = Integer.parseInt(temp[1]);
				float width=Float.parseFloat(temp[2]);
				view.setNewPaint(color, width);
				view.touch_start(rx*x, ry*y);
			}
			if(action.equalsIgnoreCase("move")){
				view.touch_move(rx*x, ry*y);
			}
			if(action.equalsIgnoreCase("up")){
				view.touch_up();
			}
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * A local image is stored under a timestamp name and drawn unscaled, and its event goes on the
	 * local stack. An id of -1 means the page currently shown.
	 */
	public void drawSelfBitmap(Bitmap bitmap, int x, int y, int id) {
		
		String dir = Environment.getExternalStorageDirectory() + "/.tapurtupur/files";
		String filename=System.currentTimeMillis()+"jpg";
		ImageHelper.writeImageToFile(bitmap,dir,filename);
		DoodleEvent temp = new DoodleEvent(id, "image", dir+"/"+filename);
		temp.setImageCoords(x, y);
		CanvasView view;
		if(id == -1){
			view = (CanvasView)getCurrentView();
			view.drawBitmap(bitmap, x, y);
		}
		else{
			view = (CanvasView)getChildAt(id);
			view.drawBitmap(bitmap, x, y);
		}
		view.addEventToLocalStack(temp);
		bitmap.recycle();
	}
	
	public void drawBitmap(String path, int x, int y, int id, int width, int height) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// The partner's image is resized by rx and ry and written back to the same path, so the
		// file the event refers to matches what was drawn.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width*rx), (int)(height*ry), true);
		new File(path).delete();
		ImageHelper.writeImageToFile(bitmap, path);
		DoodleEvent temp = new DoodleEvent(id, "image", path);
		CanvasView view;
		// With id -1 the position is used as given; otherwise x and y are scaled like the image.
		if(id == -1){
			view = (CanvasView)getCurrentView();
			view.drawBitmap(bitmap, x, y);
			temp.setImageCoords(x, y);
		}
			
		else{
			view = (CanvasView)getChildAt(id);
			view.drawBitmap(bitmap, (int)(x*rx), (int)(y*ry));
			temp.setImageCoords((int)(x*rx), (int)(y*ry));
		}
		view.addEventToRemoteStack(temp);
		bitmap.recycle();
	}
	
	/**
	 * Draws an image file as it is, without scaling or adding an event to either stack.
	 */
	public void drawBitmap(String path, int x, int y, int id){
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		CanvasView view;
		if(id == -1){
			view = (CanvasView)getCurrentView();
			view.drawBitmap(bitmap, x, y);
		}	
		else{
			view = (CanvasView)getChildAt(id);
			view.drawBitmap(bitmap, x, y);
		}
		bitmap.recycle();
	}
}
