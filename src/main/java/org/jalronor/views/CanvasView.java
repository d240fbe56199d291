/*
 * Keeps a two-party doodle in one off-screen bitmap (mBitmap), with any stroke in progress drawn
 * on top. A finished local stroke becomes a DoodleEvent that goes onto a local undo stack and is
 * sent to the player as a string. Remote events are queued with addEvent, replayed point by point
 * by drawEvent scaled by each event's ratios, and stacked separately. Each stack holds at most
 * five events, older ones being baked into a backup bitmap per side, and undo rebuilds mBitmap
 * from both backups plus the stacked events. The canvas starts from a PNG cached per player and
 * id, which clear deletes.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.jalronor.data.DoodleEvent;
import org.jalronor.data.DoodleEvent.PathPoint;
import org.jalronor.defines.Final;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.tapurtupur.DoodleActivity;
import org.jalronor.tapurtupur.R;

public class CanvasView extends View {
	
	/**
	 * Local live stroke: path collects touch points in this view's own coordinates and is drawn
	 * with paint until the finger lifts.
	 */
	private Paint       paint;
	/**
	 * paint2/path2 and the mpaint2/mpath2 pair redraw stored events during undo and redo, leaving
	 * the live paths untouched; paint2/path2 also bakes evicted local events.
	 */
	private Paint       paint2;
	private Path        path;
	private Path        path2;
	/**
	 * Remote live stroke: mpath is filled by drawEvent and the touch_* methods and committed with
	 * mpaint by touch_up; addEventToRemoteStack also uses this pair to bake evicted events.
	 */
	private Paint       mpaint;
	private Paint       mpaint2;
	private Path        mpath;
	private Path        mpath2;
	/**
	 * Committed drawing; each finished stroke or image is rasterized here through mCanvas, which
	 * must be recreated whenever mBitmap is replaced.
	 */
	public  Bitmap      mBitmap;		
	public  Canvas      mCanvas;
	public 	Paint       mBitmapPaint; 
	private float       mX, mY, nX, nY;
	private static final float TOUCH_TOLERANCE = 4;
	MessageDeliveryService mds;
	
	int id;
	String player;
	Context context;
	/**
	 * Remote events waiting for drawEvent; taken from the front so they replay in arrival order.
	 */
	private List<DoodleEvent> eventBuffer;
	/**
	 * Undo stacks hold the newest event last and undo takes from the end; the redo stacks hold
	 * what undo removed, most recent last.
	 */
	private List<DoodleEvent> localUndoStack;
	private List<DoodleEvent> localRedoStack;
	private List<DoodleEvent> remoteUndoStack;
	private List<DoodleEvent> remoteRedoStack;
	/**
	 * Cap per undo stack: adding a sixth event first bakes the oldest into its backup bitmap, so
	 * each side can be undone at most five steps.
	 */
	private final int maxStackSize = 5;
	int width;
	int height;
	/**
	 * Set true by drawEvent before its worker starts and cleared once the worker has emptied
	 * eventBuffer.
	 */
	boolean isDrawing;
	
	final String log_tag = "doodle_test";
	/**
	 * Event built from the current touch gesture; created on ACTION_DOWN and sent on ACTION_UP.
	 */
	DoodleEvent currentPath;
	
	/**
	 * Baselines that undo starts from: canvasBackup holds local events evicted from the stack,
	 * remoteCanvasBackup remote ones; both begin as copies of the loaded canvas.
	 */
	public Bitmap canvasBackup;
	public Bitmap remoteCanvasBackup;
	/**
	 * Last recorded touch point, used to skip ACTION_MOVE samples that did not move.
	 */
	float lastX=0, lastY=0;
	
	/**
	 * Creates the bitmap at the fixed Final.mWidth by Final.mHeight size rather than the view size
	 * and paints the cached PNG for this id into it. It then copies the result into both backups,
	 * so undo never goes back past what was loaded.
	 */
	public CanvasView(Context context, AttributeSet attrs, int id, String player) {
		super(context, attrs);
		mds = new MessageDeliveryService(context);
		this.context = context;
		this.id = id;
		this.player = player;
		
		eventBuffer = new ArrayList<DoodleEvent>();
		localUndoStack = new ArrayList<DoodleEvent>();
		localRedoStack = new ArrayList<DoodleEvent>();
		remoteUndoStack = new ArrayList<DoodleEvent>();
		remoteRedoStack = new ArrayList<DoodleEvent>();
		isDrawing = false;
		
		paint = new Paint();							//Main person paint
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5f);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		mpaint = new Paint();							//Remote person paint
		mpaint.setAntiAlias(true);
		mpaint.setStrokeWidth(5f);
		mpaint.setColor(Color.BLUE);
		mpaint.setStyle(Paint.Style.STROKE);
		mpaint.setStrokeJoin(Paint.Join.ROUND);
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		path = new Path();
		mpath = new Path();
		
		paint2 = new Paint();							//Undo redo paint
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(5f);
		paint2.setColor(Color.BLACK);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStrokeJoin(Paint.Join.ROUND);
		mpaint2 = new Paint();							//Undo redo paint
		mpaint2.setAntiAlias(true);
		mpaint2.setStrokeWidth(5f);
		mpaint2.setColor(Color.BLUE);
		mpaint2.setStyle(Paint.Style.STROKE);
		mpaint2.setStrokeJoin(Paint.Join.ROUND);
		
		path2 = new Path();
		mpath2 = new Path();
		
		try{
			if(mBitmap != null){
				mBitmap.recycle();
			}
			mBitmap = Bitmap.createBitmap(Final.mWidth, Final.mHeight, Bitmap.Config.ARGB_8888);
			if(mBitmap == null)
				Log.d("bmp state", "YYYY");
			mCanvas = new Canvas(mBitmap);
			Bitmap bmp = getstoredbitmap(this.id);
			drawBitmap(bmp, 0, 0);
			invalidate();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		if(canvasBackup != null)
			canvasBackup.recycle();
		canvasBackup = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		remoteCanvasBackup = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	/**
	 * Replaces the bitmap with a blank one and resets both backups and all four stacks, so nothing
	 * earlier can be brought back by undo. The cached file is deleted in finally, even when
	 * rebuilding throws; exceptions are otherwise ignored.
	 */
	public synchronized void clear(){
		try{
			if(mBitmap != null){
				mBitmap.recycle();
			}
			mBitmap = Bitmap.createBitmap(Final.mWidth, Final.mHeight, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			if(canvasBackup != null)
				canvasBackup.recycle();
			canvasBackup = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			if(remoteCanvasBackup != null)
				remoteCanvasBackup.recycle();
			remoteCanvasBackup = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			localUndoStack.clear();
			localRedoStack.clear();
			remoteUndoStack.clear();
			remoteRedoStack.clear();
			invalidate();
		}
		catch(Exception e){
			
		}
		finally{
			clearStoredFile(id);
		}
		
	}

	/**
	 * Changes only the local paint; its color is recorded into the next stroke's event on
	 * ACTION_DOWN.
	 */
	public void setColor(int color){
		paint.setColor(color);
	}

	/**
	 * Layers from bottom to top: white, committed bitmap, live local stroke, live remote stroke;
	 * transparent pixels of mBitmap let the white show through.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(path, paint);
		canvas.drawPath(mpath, mpaint);
	}

	public Canvas getCanvas(){
		return mCanvas;
	}
	
	/**
	 * Returns the remote paint, not the local one that setColor and setWidth change.
	 */
	public Paint getPaint(){
		return mpaint;
	}
	
	/**
	 * Draws bmp into the committed bitmap at (x, y) and then recycles it, so callers must not use
	 * bmp afterwards; a null bitmap, such as from a failed decode, is ignored.
	 */
	public synchronized void drawBitmap(Bitmap bmp, int x, int y){
		if(bmp != null){
			mCanvas.drawBitmap(bmp, x, y, mBitmapPaint);
			invalidate();
			bmp.recycle();
		}
	}
	
	/**
	 * Stroke width of the local paint; like setColor, it is recorded into the next event on
	 * ACTION_DOWN.
	 */
	public void setWidth(float width){
		this.paint.setStrokeWidth(width);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		
	}
	public int getId(){
		return id;
	}
	/**
	 * Set before replaying an event so its stroke uses that event's color and width.
	 */
	public synchronized void setNewPaint(int color, float width){
		mpaint.setColor(color);
		mpaint.setStrokeWidth(width);
	}
	
	//adds new event to the event buffer
	public synchronized void addEvent(DoodleEvent event){
		// Only queues the event; nothing is drawn until drawEvent runs. Synchronized so it cannot
		// interleave with the worker removing from the same list.
		eventBuffer.add(event);
	}
	
	//Clears remote stacks
	public synchronized void clearRemoteStacks(){
		// Only the history that undo and redo walk is dropped; the remote backup and the bitmap
		// stay as they are.
		this.remoteUndoStack.clear();
		this.remoteRedoStack.clear();
	}
	
	//drawsAll the events in event buffer
	public void drawEvent(){
		// Replays buffered remote events on a worker thread, one point every 20 ms, so strokes
		// appear to be drawn live. A 50-point stroke takes about one second. The worker holds the
		// view's lock, as the drawing and undo methods do, and gives it up only while it waits
		// between points; isDrawing is cleared under the lock that addEvent takes.
		isDrawing = true;
		Thread drawThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized(CanvasView.this){
				while(!eventBuffer.isEmpty()){
					DoodleEvent event = eventBuffer.remove(0);
					
					// Only stroke events are drawn here; any other type is still pushed onto the
					// remote stack below. Points are scaled by the event's ratios, so with ratioX
					// 1.5 a point at x 100 lands at 150.
					if(event.getType().equals("stroke")){
						setNewPaint(event.getColor(), event.getStrokeWidth());
						List<PathPoint> strokes = event.getStrokes();
						float x,y;
							for(int i = 0; i<strokes.size(); i++){
								x = strokes.get(i).getX();
								y = strokes.get(i).getY();
								if(i==0)
									mpath.moveTo(x*event.getRatioX(), y*event.getRatioY());
								else
									mpath.lineTo(x*event.getRatioX(), y*event.getRatioY());
								// postInvalidate because this runs off the UI thread.
								postInvalidate();
								try {
									CanvasView.this.wait(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						// Commits the replayed stroke into the bitmap and empties mpath for the
						// next event.
						touch_up();
					}
					addEventToRemoteStack(event);
				}
				
				isDrawing = false;
				}
			}
		});
		drawThread.start();
		// Called right after the worker starts, not after the replay finishes.
		DoodleActivity.getInstance().updatepane();
	}
	
	//Add received events to the remote stack
	public void addEventToRemoteStack(DoodleEvent event){
		// When the stack already holds five events, the oldest is drawn permanently into
		// remoteCanvasBackup before the new one is added, so the size stays at five; a sixth
		// stroke evicts the first. drawEvent's worker calls this with the view's lock held.
		if(remoteUndoStack.size() >= maxStackSize){
			DoodleEvent tempEvent = remoteUndoStack.remove(0);
			Canvas mCanvas2 = new Canvas(remoteCanvasBackup);
			if(tempEvent.getType().equals("stroke")){
				mpaint.setColor(tempEvent.getColor());
				mpaint.setStrokeWidth(tempEvent.getStrokeWidth());
				List<PathPoint> pathsToDraw = tempEvent.getStrokes();
				float x, y;
				for(int j=0; j<pathsToDraw.size(); j++){
					x = pathsToDraw.get(j).getX();
					y = pathsToDraw.get(j).getY();
					
					if(j == 0)
						mpath.moveTo(x*tempEvent.getRatioX(), y*tempEvent.getRatioY());
					else
						mpath.lineTo(x*tempEvent.getRatioX(), y*tempEvent.getRatioY());
				}
				mCanvas2.drawPath(mpath, mpaint);
				mpath.reset();
			}
			else if(tempEvent.getType().equals("image")){
				// Image events carry a file path; the decoded bitmap is drawn at the stored left
				// and top and recycled at once.
				Bitmap bitmap = BitmapFactory.decodeFile(tempEvent.getData());
				mCanvas2.drawBitmap(bitmap, tempEvent.getImageLeft(), tempEvent.getImageTop(), mBitmapPaint);
				bitmap.recycle();
				postInvalidate();
			}
		}
		remoteUndoStack.add(event);
	}
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN starts both the on-screen path and a new event tagged with this view's id and
			// the current local color and width.
			path.moveTo(x, y);
			currentPath = new DoodleEvent(this.id, "stroke", paint.getColor(), paint.getStrokeWidth());
			currentPath.addPathPoint(x, y);
			lastX = x;
			lastY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			// The path always extends, but a sample equal to the last recorded point is not added,
			// which keeps repeated points out of the sent message.
			if(x!=lastX || y != lastY){
				currentPath.addPathPoint(x, y);
			}
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			// Order matters: draw into the bitmap before resetting path, then stack the event,
			// which clears the local redo stack, and send its string form.
			mCanvas.drawPath(path, paint);
			path.reset();
			DoodleActivity.getInstance().updatepane();
			addEventToLocalStack(currentPath);
			sendMessage2(currentPath.toString());
			Log.d("message_log", "Data: "+currentPath.toString().getBytes().length);
			break;
		// Other actions are not consumed, and the view is not redrawn for them.
		default:
			return false;
		}
		invalidate();
		return true;
	}
	
	//Add new events to the local stack
	public void addEventToLocalStack(DoodleEvent event){
		// As with the remote stack, the oldest of five is baked into canvasBackup, here in raw
		// coordinates. Adding any new event also empties the local redo stack.
		if(localUndoStack.size() >= maxStackSize){
			DoodleEvent tempEvent = localUndoStack.remove(0);
			Canvas mCanvas2 = new Canvas(canvasBackup);
			if(tempEvent.getType().equals("stroke")){
				paint2.setColor(tempEvent.getColor());
				paint2.setStrokeWidth(tempEvent.getStrokeWidth());
				List<PathPoint> pathsToDraw = tempEvent.getStrokes();
				float x, y;
				for(int j=0; j<pathsToDraw.size(); j++){
					x = pathsToDraw.get(j).getX();
					y = pathsToDraw.get(j).getY();
					
					if(j == 0)
						path2.moveTo(x, y);
					else
						path2.lineTo(x, y);
				}
				mCanvas2.drawPath(path2, paint2);
				path2.reset();
			}
			else if(tempEvent.getType().equals("image")){
				Bitmap bitmap = BitmapFactory.decodeFile(tempEvent.getData());
				mCanvas2.drawBitmap(bitmap, tempEvent.getImageLeft(), tempEvent.getImageTop(), mBitmapPaint);
				bitmap.recycle();
			}
		}
		localUndoStack.add(event);
		localRedoStack.clear();
	}
	
	public Bitmap getBitmap(){
		return mBitmap;
	}
	
	//Each line point is sent as one message
	public synchronized void sendMessage(float x, float y, String action, int id){
		try {
			// The message is x, y, action and id joined by spaces, addressed to the player name
			// plus '@' and the ip string resource; send failures are only printed.
			mds.sendMessage(player+"@"+context.getResources().getString(R.string.ip), "doodle", x+" "+y+" "+action+" "+id, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Entire sequence of a path is packed as one message
	public synchronized void sendMessage2(String msg){
		
		try{
			// Sends msg unchanged to the same address as sendMessage; used for whole strokes and
			// for undo and redo actions.
			mds.sendMessage(player+"@"+context.getResources().getString(R.string.ip), "doodle", msg, null, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void touch_start(float x, float y) {
		
		// touch_start and touch_move build the remote path in the given coordinates without
		// scaling; touch_up commits it.
		mpath.moveTo(x, y);
		invalidate();
	}
	
	public synchronized void touch_move(float x, float y) {
		mpath.lineTo(x, y);
		invalidate();
		
	}
	
	public synchronized void touch_up() {
		try{
			// Draws the remote path into the bitmap and empties it; it does not invalidate, so
			// callers trigger the redraw.
			mCanvas.drawPath(mpath, mpaint);
			mpath.reset();
		}
		catch(Exception e){
		}
	}
	
	public void clearStoredFile(int id){
		// Same cache path that getstoredbitmap builds: external storage, then .tapurtupur/cache/,
		// then player_id.PNG.
		String filepath = Environment.getExternalStorageDirectory()+"/.tapurtupur/cache/";
		String filename = filepath+player+"_"+id+".PNG";
		File file = new File(filename);
		if(file.exists())
			file.delete();
	}
	
	public Bitmap getstoredbitmap(int id){
		// Returns null when nothing could be decoded. A missing folder or file is created first,
		// so a new player and id start with an empty file that decodes to null.
		String filepath = Environment.getExternalStorageDirectory()+"/.tapurtupur/cache/";
		String filename = filepath+player+"_"+id+".PNG";
		
		File folder = new File(filepath);
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try{
			if (!folder.isDirectory())
				folder.mkdirs();
	
			File targetf = new File(filename);
	
			if (!targetf.exists())
				targetf.createNewFile();
	
			// From API 11 the decoded bitmap is requested mutable directly. Older versions copy
			// the pixels (4 bytes each) through a memory-mapped scratch file beside the stored
			// one into a newly created bitmap; a file that decodes to nothing is skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				options.inMutable = true;
				bmp = BitmapFactory.decodeFile(filename, options);
			}else if((bmp = BitmapFactory.decodeFile(filename, options)) != null){
				RandomAccessFile stream = new RandomAccessFile(filename+".tmp", "rw");
				FileChannel channel = stream.getChannel();
				// Maps Final.mWidth times Final.mHeight times 4 bytes; for 100 by 100 pixels that
				// is 40,000 bytes.
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, Final.mWidth*Final.mHeight*4);
	        	bmp.copyPixelsToBuffer(buffer);
	        	bmp.recycle();
	
	            bmp = Bitmap.createBitmap(Final.mWidth, Final.mHeight, Bitmap.Config.ARGB_8888);
	        
	            // copyPixelsToBuffer left the position at the end of the pixels, so it is rewound
	            // before they are read back.
	            buffer.position(0);
	            bmp.copyPixelsFromBuffer(buffer);
	            
	            channel.close();
	            stream.close();
	            // Only the scratch file is removed; the stored PNG stays.
	            new File(filename+".tmp").delete();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return bmp;
	}

	
	//Redo events from remote redo stack
	public synchronized void remoteRedo(){
		// Redo draws the event straight over the current bitmap; nothing is rebuilt. Unlike
		// localRedo, no message is sent.
		if(remoteRedoStack.size() > 0){
			DoodleEvent eventToRedo = remoteRedoStack.remove(remoteRedoStack.size()-1);
			
			if(eventToRedo.getType().equals("stroke")){
				mpaint2.setColor(eventToRedo.getColor());
				mpaint2.setStrokeWidth(eventToRedo.getStrokeWidth());
				List<PathPoint> pathsToDraw = eventToRedo.getStrokes();
				float x, y;
				for(int j=0; j<pathsToDraw.size(); j++){
					x = pathsToDraw.get(j).getX();
					y = pathsToDraw.get(j).getY();
					
					if(j == 0)
						mpath2.moveTo(x*eventToRedo.getRatioX(), y*eventToRedo.getRatioY());
					else
						mpath2.lineTo(x*eventToRedo.getRatioX(), y*eventToRedo.getRatioY());
				}
				mCanvas.drawPath(mpath2, mpaint2);
				mpath2.reset();
			}
			else if(eventToRedo.getType().equals("image")){
				Bitmap bitmap = BitmapFactory.decodeFile(eventToRedo.getData());
				drawBitmap(bitmap, eventToRedo.getImageLeft(), eventToRedo.getImageTop());
			}
			// Pushed back with add, not addEventToRemoteStack, so no eviction runs here.
			remoteUndoStack.add(eventToRedo);
			invalidate();
		}
	}
	//Redo events from local redo stack
	public synchronized void localRedo(){
		if(localRedoStack.size()>0){
			// Local points are drawn unscaled, as recorded from this view's touches.
			DoodleEvent eventToRedo = localRedoStack.remove(localRedoStack.size()-1);
			
			if(eventToRedo.getType().equals("stroke")){
				paint2.setColor(eventToRedo.getColor());
				paint2.setStrokeWidth(eventToRedo.getStrokeWidth());
				List<PathPoint> pathsToDraw = eventToRedo.getStrokes();
				float x, y;
				for(int j=0; j<pathsToDraw.size(); j++){
					x = pathsToDraw.get(j).getX();
					y = pathsToDraw.get(j).getY();
					
					if(j == 0)
						path2.moveTo(x, y);
					else
						path2.lineTo(x, y);
				}
				mCanvas.drawPath(path2, paint2);
				path2.reset();
			}
			else if(eventToRedo.getType().equals("image")){
				Bitmap bitmap = BitmapFactory.decodeFile(eventToRedo.getData());
				drawBitmap(bitmap, eventToRedo.getImageLeft(), eventToRedo.getImageTop());
				
				
			}
			localUndoStack.add(eventToRedo);
			invalidate();
			// The other side is told with an action event carrying redo.
			sendMessage2(new DoodleEvent(id,"action","redo").toString());
		}
	}
	//Undo event from remote undo stack
	public synchronized void remoteUndo(){
		// Rasterized strokes cannot be erased, so undo rebuilds the bitmap. It restores
		// remoteCanvasBackup, moves the newest remote event to the redo stack and replays the rest
		// oldest first, then lays canvasBackup and the local events over it. With remote events A,
		// B, C, undo moves C to redo and redraws A and B. The bitmap is rebuilt even when the
		// stack is empty.
		if(mBitmap != null)
			mBitmap.recycle();
		mBitmap = remoteCanvasBackup.copy(Bitmap.Config.ARGB_8888, true);
		mCanvas = new Canvas(mBitmap);
		if(remoteUndoStack.size() >0){
			remoteRedoStack.add(remoteUndoStack.remove(remoteUndoStack.size()-1));
			
			for(int i=0; i<remoteUndoStack.size(); i++){
				DoodleEvent eventToUndo = remoteUndoStack.get(i);
				
				if(eventToUndo.getType().equals("stroke")){
					mpaint2.setColor(eventToUndo.getColor());
					mpaint2.setStrokeWidth(eventToUndo.getStrokeWidth());
					List<PathPoint> pathsToDraw = eventToUndo.getStrokes();
					float x, y;
					for(int j=0; j<pathsToDraw.size(); j++){
						x = pathsToDraw.get(j).getX();
						y = pathsToDraw.get(j).getY();
						
						if(j == 0)
							mpath2.moveTo(x*eventToUndo.getRatioX(), y*eventToUndo.getRatioY());
						else
							mpath2.lineTo(x*eventToUndo.getRatioX(), y*eventToUndo.getRatioY());
					}
					mCanvas.drawPath(mpath2, mpaint2);
					mpath2.reset();
				}
				else if(eventToUndo.getType().equals("image")){
					Bitmap bitmap = BitmapFactory.decodeFile(eventToUndo.getData());
					drawBitmap(bitmap, eventToUndo.getImageLeft(), eventToUndo.getImageTop());
				}
				
			}
		}
		// Pixels of the backup left transparent let the remote layer below show through.
		mCanvas.drawBitmap(canvasBackup, 0, 0, mBitmapPaint);
		for(int i=0; i<localUndoStack.size(); i++){
			DoodleEvent temp = localUndoStack.get(i);
			if(temp.getType().equals("stroke")){
				paint2.setColor(temp.getColor());
				paint2.setStrokeWidth(temp.getStrokeWidth());
				List<PathPoint> pathsToDraw = temp.getStrokes();
				float x, y;
				for(int j=0; j<pathsToDraw.size(); j++){
					x = pathsToDraw.get(j).getX();
					y = pathsToDraw.get(j).getY();
					
					if(j == 0)
						path2.moveTo(x, y);
					else
						path2.lineTo(x, y);
				}
				mCanvas.drawPath(path2, paint2);
				path2.reset();
			}
			else if(temp.getType().equals("image")){
				Bitmap bitmap = BitmapFactory.decodeFile(temp.getData());
				drawBitmap(bitmap, temp.getImageLeft(), temp.getImageTop());
			}
		}
		invalidate();
	}
	//Undo event from local stack
	public synchronized void localUndo(){
		// Mirrors remoteUndo with the layers swapped: local backup and events first, then the
		// remote backup and events on top. Local points replay unscaled, remote ones with their
		// ratios.
		if(mBitmap != null)
			mBitmap.recycle();
		mBitmap = canvasBackup.copy(Bitmap.Config.ARGB_8888, true);
		mCanvas = new Canvas(mBitmap);

		if(localUndoStack.size() >0){
			localRedoStack.add(localUndoStack.remove(localUndoStack.size()-1));
			
			for(int i=0; i<localUndoStack.size(); i++){
				DoodleEvent eventToUndo = localUndoStack.get(i);
				
				if(eventToUndo.getType().equals("stroke")){
					paint2.setColor(eventToUndo.getColor());
					paint2.setStrokeWidth(eventToUndo.getStrokeWidth());
					List<PathPoint> pathsToDraw = eventToUndo.getStrokes();
					float x, y;
					for(int j=0; j<pathsToDraw.size(); j++){
						x = pathsToDraw.get(j).getX();
						y = pathsToDraw.get(j).getY();
						
						if(j == 0)
							path2.moveTo(x, y);
						else
							path2.lineTo(x, y);
					}
					mCanvas.drawPath(path2, paint2);
					path2.reset();
				}
				else if(eventToUndo.getType().equals("image")){
					Bitmap bitmap = BitmapFactory.decodeFile(eventToUndo.getData());
					drawBitmap(bitmap, eventToUndo.getImageLeft(), eventToUndo.getImageTop());
				}
				
			}
		}

		mCanvas.drawBitmap(remoteCanvasBackup, 0, 0, mBitmapPaint);
		for(int i=0; i<remoteUndoStack.size(); i++){
			DoodleEvent temp = remoteUndoStack.get(i);
			if(temp.getType().equals("stroke")){
				mpaint2.setColor(temp.getColor());
				mpaint2.setStrokeWidth(temp.getStrokeWidth());
				List<PathPoint> pathsToDraw = temp.getStrokes();
				float x, y;
				for(int j=0; j<pathsToDraw.size(); j++){
					x = pathsToDraw.get(j).getX();
					y = pathsToDraw.get(j).getY();
					
					if(j == 0)
						mpath2.moveTo(x*temp.getRatioX(), y*temp.getRatioY());
					else
						mpath2.lineTo(x*temp.getRatioX(), y*temp.getRatioY());
				}
				mCanvas.drawPath(mpath2, mpaint2);
				mpath2.reset();
			}
			else if(temp.getType().equals("image")){
				Bitmap bitmap = BitmapFactory.decodeFile(temp.getData());
				drawBitmap(bitmap, temp.getImageLeft(), temp.getImageTop());
			}
		}
		invalidate();
		// The undo action is sent after every call, including one with an empty stack.
		sendMessage2(new DoodleEvent(id, "action", "undo").toString());
	}
}
