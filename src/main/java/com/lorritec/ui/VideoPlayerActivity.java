/*
 * Plays the video URL of an EmThing passed in the launching intent, in a full-screen window with
 * its own control bar. onCreate reads the extra before initUI hands the URL to the VideoView, and
 * initEvent then wires the listeners. Once the player is prepared, playback starts and DelayThread
 * begins sending message 1 each second; the handler turns each one into a time label and a
 * seek-bar percentage on the UI thread. start_pause tracks whether playback is running and decides
 * what the play button does, and onDestroy interrupts the thread.
 */
package com.lorritec.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorritec.bean.EmThing;
import com.lorritec.widget.VideoView;

public class VideoPlayerActivity extends BaseActivity implements
		View.OnClickListener {
		 
		    private boolean  fullScreen=false;
		    private MediaController controller;//视频控制器
		    /**
		     * Holds "start" while playing and "pause" while paused; onPrepared sets "start", and
		     * onClick flips it together with the button image.
		     */
		    private String  start_pause="pause";
		    private VideoView videoPlayer;
		    private String realurl;
		    private ImageView video_start;
		    private ImageView video_fullscreen;
		    private TextView current_time;
		    private TextView all_time;
		    private SeekBar seek;
		    private RelativeLayout rl_controller;
		    private ProgressBar progress;
		    private String url;
		    /**
		     * Seek target in milliseconds, computed in onProgressChanged and applied only in
		     * onStopTrackingTouch.
		     */
		    private int curProgress;
		    private boolean isSeeking = false;// 正在拖动进度条
		    private EmThing et;
		    /**
		     * Bound to the looper of the thread that builds the activity, so messages sent from
		     * DelayThread are handled where the views may be touched.
		     */
		    private Handler handler = new Handler(){  
		    	public void handleMessage(Message msg) {
		    		   switch(msg.what)
		    		          {
		    		          case 1:
		    		        	  // Position and duration both come from the player in
		    		        	  // milliseconds on every tick.
		    		        	  refreshSeekProgress(videoPlayer.getCurrentPosition(), videoPlayer.getDuration());
		    		     	      break;
		    		          }
		    		   super.handleMessage(msg);
		    	};
		    	};
		    /**
		     * Posts message 1 every 1000 ms once started in the first onPrepared. A Thread can be
		     * started only once, and the player prepares again when its surface comes back.
		     */
		    DelayThread delaythread = new DelayThread(1000);
		  	 
		    @Override
			protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					// requestWindowFeature has to come before setContentView, or the platform
					// throws.
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				 			WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
					setContentView(R.layout.activity_video);
					// The intent has to carry an EmThing under "EmThing", because initUI reads its
					// video URL straight away.
					et = (EmThing)this.getIntent().getSerializableExtra("EmThing");
					initUI();
					initEvent();
				}

			private void initUI() {
				rl_controller = (RelativeLayout)findViewById(R.id.media_controller_layout);
		 		videoPlayer = (VideoView)findViewById(R.id.video);
		 		progress = (ProgressBar)findViewById(R.id.progressbar);
		 		// The spinner stays visible until onPrepared hides it.
		 		progress.setVisibility(View.VISIBLE);
		 		video_start = (ImageView)findViewById(R.id.media_start);
		 		video_fullscreen  = (ImageView)findViewById(R.id.media_fullscreen);
		 		current_time = (TextView)findViewById(R.id.bigen_time);
		 		all_time = (TextView) findViewById(R.id.all_time);
		 		seek = (SeekBar)findViewById(R.id.video_seekbar);
		 		seek.setProgress(0);
		 		videoPlayer.setVideoPath(et.getVideoUrl());
		 		videoPlayer.requestFocus();
			}
			
			private void initEvent() {
					video_start.setOnClickListener(this);
					video_fullscreen.setOnClickListener(this);
					videoPlayer.setOnTouchListener(new View.OnTouchListener() {  
				          @Override  
				          public boolean onTouch(View v, MotionEvent event) {  
					  		// Each press shows the bar and queues its own hide 10000 ms later on
					  		// the shared handler; hides queued by earlier presses still run.
					  		if(event.getAction() == MotionEvent.ACTION_DOWN){

	  		 				 	rl_controller.setVisibility(View.VISIBLE);
	  		 				 	handler.postDelayed(new Runnable() {
	  		 				 		public void run() {
	  		 				 			rl_controller.setVisibility(View.GONE);
	  		 				 		};
	  					 			}, 10000);
				          }
							// Returning false leaves the event unconsumed, so the view's own touch
							// handling still runs.
							return false;
							}
				     });
					seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//视频的进度条
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							// Seeking waits until the finger lifts, so a drag does not seek on
							// every change.
							videoPlayer.seekTo(curProgress);
							isSeeking = false;
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							isSeeking = true;
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
						// Maps bar progress to milliseconds: with max 100 and a 240000 ms video,
						// progress 25 gives 60000. Multiplying before dividing keeps integer
						// precision. This also runs when refreshSeekProgress moves the bar, not
						// just on user drags.
						curProgress = videoPlayer.getDuration()*progress/seekBar.getMax();
							
						}
					});
		 		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {//播放完成的事件
		 			
		 			@Override
		 			public void onCompletion(MediaPlayer mp) {
		 				
		 				// Rewinds to 0 without starting playback again.
		 				videoPlayer.seekTo(0);
		 				
		 			}
		 		});
		 		//准备完成事件  
		 		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
		 		           @Override  
		 		           public void onPrepared(MediaPlayer mp) {  
		 		        	   progress.setVisibility(View.GONE);
		 		        	   videoPlayer.start();
		 		        	   start_pause = "start";
		 		        	   seek.setFocusable(true);
		 			                video_start.setImageResource(R.drawable.media_pause);

		 				        if (delaythread.getState() == Thread.State.NEW) delaythread.start();
		 		           }  
		 		       });
		 		 videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		 	      	   @Override
		 	      	    public boolean onError(MediaPlayer mp, int what, int extra) {  
		 	      		  
		 	      	        if (mp != null) {  
		 	      	            if (mp.isPlaying()) {  
		 	      	                mp.stop();  
		 	      	            }  
		 	      	            // Released through the VideoView, which would otherwise reset and
		 	      	            // release the same player again when it is torn down.
		 	      	            videoPlayer.stopPlayback();
		 	      	           finish();
		 	      	            }  
		 	      	        // Returning true marks the error as handled, so VideoView shows no
		 	      	        // error dialog of its own.
		 	      	        return true;  
		 	      	    }

		 	      	   }); 
			}
		   
		    /**
		     * Sends message 1 after each sleep until it is interrupted (onDestroy does that).
		     */
		    class DelayThread extends Thread {
		        int milliseconds;
		       
		        public DelayThread(int milliseconds) {
		           this.milliseconds = milliseconds;

		        }
		        
		        /**
		         * Loops until interrupted; an interrupt that arrives outside sleep is picked up by
		         * the next sleep call, which throws at once.
		         */
		        public void run() {
		            
		            while (true) {
		                
		                // thread sleeps for the specified amount of time
		                try {
		                    sleep(milliseconds);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                    // 被中断时结束刷新线程
		                    return;
		                }

		                // refresh the progress on the UI thread
		                	
		                handler.sendEmptyMessage(1);
		            }
		            
		        }
		      }
				//将时间转换为用时间表示
		    private void refreshSeekProgress(int curTime,int totalTime){
		    	
		    	// Seconds are truncated: 125900 ms becomes 125 s, shown as 02:05.
		    	int curSeconds = curTime/1000;
		    	int totalSeconds = totalTime/1000;
		    	int curminute = curSeconds/60;
		    	int cursecond = curSeconds%60;
		    	int tominute  = totalSeconds/60;
		    	int tosecond = totalSeconds%60;
		    	String curTimeString  = String.format("%02d:%02d", curminute,cursecond);
		    	String tolTimeString  = String.format("%02d:%02d", tominute,tosecond);
		    	// Current and total time go into all_time together as one "cur/total" string.
		    	all_time.setText(curTimeString+"/"+tolTimeString);
		    	int rate = 0;
		    	if(totalSeconds !=0){  
		    	// Percentage of whole seconds: 30 of 120 s gives 25. A total under 1000 ms leaves
		    	// rate at 0.
		    	rate= (int)(((float)curSeconds/totalSeconds)*100);
		    	}
		    	// Rate is a percentage, so it lines up with the bar only while its max is 100. The
		    	// bar is left alone while the user drags it, so the drag and its target stand.
		    	if (!isSeeking) {
		    		seek.setProgress(rate);
		    	}
		   
		    }
			@Override
			public void onClick(View v) {
			// The full-screen button closes the activity instead of changing the layout.
			switch(v.getId()){
			case R.id.media_fullscreen:
				 finish();
				break;
			case R.id.media_start:
		
				// In the "start" state the press pauses and shows the start image; in the "pause"
				// state it resumes and shows the pause image.
				if(start_pause.equals("start")){
					
			
	                video_start.setImageResource(R.drawable.media_start);
						start_pause="pause";
						videoPlayer.pause();
	                    break;
	                  
			}
				else if(start_pause.equals("pause")){
					
					video_start.setImageResource(R.drawable.media_pause);
					start_pause="start";
					videoPlayer.start();
	                  
			} 
				
			break;
			
				
			}
		}
			
			@Override
			protected void onDestroy() {
				super.onDestroy();
				// Interrupting ends DelayThread's loop, so no more ticks reach the handler after
				// the activity is gone.
				if (delaythread.isAlive()) {
					delaythread.interrupt();
				}
			}

}
