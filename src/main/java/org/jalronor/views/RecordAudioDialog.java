package org.jalronor.views;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.jalronor.tapurtupur.R;

/**
 * Hold-to-record control. Pressing starts recording and animation, and releasing stops both and
 * reports the file path.
 */
public class RecordAudioDialog extends LinearLayout implements View.OnTouchListener{

	MediaRecorder recorder;
	Timer timer, animtimer;
	TextView time, foot;
	ImageView view;
	int count = 0;
	File audiofile;
	public	OnRecordComplitionLIstener recordcompletionlistener;
	int frame=0;
	public	boolean isrecording = false;
	Handler handler=new Handler();
	Context context;
	/**
	 * This constructor inflates no layout, so the views and timers recording needs stay null.
	 */
	public RecordAudioDialog(Context context) {
		super(context);
		this.context=context;
	}
	
	public RecordAudioDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater linflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linflater.inflate(R.layout.audio_record_layout, this, true);
		view = (ImageView) findViewById(R.id.record_button);
		view.setImageResource(R.drawable.rec_normal);
		view.setOnTouchListener(this);
		time=(TextView) findViewById(R.id.rec_time);
		timer =new Timer();
		time.setText("00:00");
		animtimer =new Timer();
		foot=(TextView) findViewById(R.id.audiofoot);
	}
	public interface OnRecordComplitionLIstener{
		public void OnRecordFinished(String path);
	}

	public void setOnRecordCompletionListener(OnRecordComplitionLIstener listener){
		recordcompletionlistener=listener;
	}
	
	public void stopRecording(){
		view.setImageResource(R.drawable.rec_normal);
		count=0;
		// The listener must be set before recording ends. It receives the path once the recorder has
		// stopped, and only when recording started and stop kept some audio: stop throws when none
		// was captured (a very brief press), and that file is dropped.
		boolean recorded = isrecording;
		isrecording = false;
		if (recorded) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				recorded = false;
				audiofile.delete();
			}
			recorder.release();
		}
		if (recorded)
			recordcompletionlistener.OnRecordFinished(audiofile.getAbsolutePath());
		time.setText("00:00");
		timer.cancel();
		timer.purge();
		animtimer.cancel();
		animtimer.purge();
		// a cancelled Timer cannot schedule again, so the next recording needs fresh ones
		timer =new Timer();
		animtimer =new Timer();
	}
	
	public void startRecording(){
		count=0;
	time.setText("00:00");
	// Ticks once per second starting at once. The label update is posted through the handler to
	// reach the UI thread.
	timer.schedule(new TimerTask() {
		
		@Override
		public void run() {
			
			handler.post(new Runnable() {
				
				

				@Override
				public void run() {
					// For example, count 75 gives hour 0, min 1 and sec 15, shown as "01:15".
					// "#00.###" pads each part to two digits.
					int hour=count/3600;
					int min=count/60;
					int sec=count%60;
					String text="";
					DecimalFormat df = new DecimalFormat("#00.###");        
			        df.setDecimalSeparatorAlwaysShown(false);
					text+=(hour==0)?"":df.format(hour)+":";
			        text+=(min==0)?"00"+":":df.format(min)+":";
			        text+=(sec==0)?"00":df.format(sec);
					time.setText(text);
					count++;		
					
					
					}
			});
			
		
		}
	}, 0, 1000);
	try {
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/.tapurtupur/files/");

		if (!f.isDirectory())
			f.mkdirs();

		// Named by the current time in milliseconds, so each recording gets its own file.
		audiofile=new File(Environment.getExternalStorageDirectory()
				+ "/.tapurtupur/files/"+System.currentTimeMillis()+".3gp");
		audiofile.createNewFile();
		recorder=new MediaRecorder();
		// MediaRecorder needs source, format, encoder and output set in this order before prepare
		// and start. On a failure (no microphone, no file) the recorder is released; the clock runs
		// on until the button is let go, and stopRecording then reports nothing.
		recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
		recorder.setOutputFormat( MediaRecorder.OutputFormat.THREE_GPP );
		recorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB );
		recorder.setOutputFile(audiofile.getAbsolutePath());
		recorder.prepare();
		recorder.start();
		isrecording = true;
				
	} catch (Exception e) {
		if (recorder != null)
			recorder.release();
	}
}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		{ 
			startRecording();
			
			frame=0;
			// Cycles four frames every 500 ms, starting again from the first frame on each press.
			animtimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					handler.post(new Runnable() {
						
						
							
						@Override
						public void run() {
							switch(frame){
							case 0:
								view.setImageResource(R.drawable.record_1);
								break;
								
							case 1:
								view.setImageResource(R.drawable.record_2);
								break;
								
							case 2:
								view.setImageResource(R.drawable.record_3);
								break;
								
							case 3:
								view.setImageResource(R.drawable.record_4);
								break;
								
							}
							frame=++frame%4;
						}
					});
				}
			}, 0, 500);
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			stopRecording();
			break;
		}
		
		}
		return false;
	}
	
	
	
}
