/*
 * Downloads an EmThing's GIF and shows it in a GifImageView, using a ProgressBar for progress and
 * an ImageView that shows a failure image on error. All three routes share the views given to the
 * constructor. The AsyncTask route fetches in doInBackground and updates the views in
 * onPostExecute. downloadgif and downloadgifWithoutBar use xUtils HttpUtils and update the views
 * in its callbacks. downloadgif and onPostExecute also stretch the view to screen width, while
 * downloadgifWithoutBar only swaps the drawable.
 */
package com.lorritec.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.ui.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Loads the GIF of an EmThing. The AsyncTask path takes the URL as its first parameter and keeps
 * the bytes in App.mCache under gifname. downloadgif and downloadgifWithoutBar save the file under
 * /sdcard/qsjh/gif/ instead.
 */
public class GifDownLoad extends AsyncTask<String, Integer, String>{

	 private ProgressBar bar;
	 private GifImageView gif;
	 private EmThing em;
	 /**
	  * Set by whichever route decoded last; onPostExecute and the success callbacks show it.
	  */
	 private GifDrawable gifDrawable;
	 private Context con;
	 private ImageView loading;
	 private String gifname;
	 /**
	  * Holds the HttpHandler of the latest download call; each call overwrites it.
	  */
	 private HttpHandler handler;
    public GifDownLoad(GifImageView gif,ProgressBar bar,EmThing em,Context con,ImageView loading,String gifname) {
    	this.bar = bar;
    	this.gif = gif;
    	this.em = em;
    	this.con = con;
    	this.loading = loading;
    	this.gifname = gifname;
    	App.initACache(con);
    	// mkdir creates only the last directory level, so this needs /sdcard/qsjh to exist
    	// already.
    	File file = new File("/sdcard/qsjh/gif/");
    	if(!file.exists()){
    		file.mkdir();
    	}
	}
    
    public void downloadgif(){
    	HttpUtils http = new HttpUtils();
    	handler = http.download(em.getImageUrl(), "/sdcard/qsjh/gif/"+gifname, new RequestCallBack<File>() {
    		  
    		    @Override
    		    public void onStart() {
    		    	super.onStart();
    		    	bar.setVisibility(View.VISIBLE);
    		    }

    		    @Override
    		    public void onLoading(long total, long current, boolean isUploading) {
    		        super.onLoading(total, current, isUploading);
    		        // Percent of bytes received: 250000 of 1000000 gives 25.
    		        bar.setProgress(Math.round(100.0F * current / total));
    		    }

    		    @Override
    		    public void onSuccess(ResponseInfo<File> response) {
    		    	try {
						// Reads the whole saved file back into memory to build the drawable; an
						// IOException there shows the failure image instead.
						gifDrawable = new GifDrawable(FileUtils.getBytesFromFile(response.result));
						loading.setVisibility(View.GONE);
				 				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gif.getLayoutParams();
								// Keeps the image aspect ratio at screen width: a 400x300 image on
								// a 1080 px screen gets height 810. Multiplying before dividing
								// keeps integer precision; an image width of 0 leaves the layout's
								// height untouched.
								if (em.getImageWidth() != 0) {
									layoutParams.height = getScreenWidth()*em.getImageHiegh()/em.getImageWidth();
								}
					 			layoutParams.width = getScreenWidth();//控件的宽设为屏幕宽度 
					 			gif.setLayoutParams(layoutParams); //应用布局参数 
					 		
						gif.setVisibility(View.VISIBLE);
						gif.setBackgroundDrawable(gifDrawable);
						bar.setVisibility(View.GONE);
					} catch (IOException e) {
						e.printStackTrace();
						loading.setVisibility(View.VISIBLE);
						loading.setImageResource(R.drawable.loading_fail);
					} 
    		    }


    		    @Override
    		    public void onFailure(HttpException error, String msg) {
    		        loading.setVisibility(View.VISIBLE);
    		        loading.setImageResource(R.drawable.loading_fail);
    		    }
    		});
    }
    /**
     * Same download and target file as downloadgif, but it never touches bar or the view's size.
     */
    public void downloadgifWithoutBar(){
    	HttpUtils http = new HttpUtils();
    	handler = http.download(em.getImageUrl(), "/sdcard/qsjh/gif/"+gifname, new RequestCallBack<File>() {
    		  
    		    @Override
    		    public void onStart() {
    		    	super.onStart();
    		    }

    		    @Override
    		    public void onLoading(long total, long current, boolean isUploading) {
    		        super.onLoading(total, current, isUploading);
    		    }

    		    @Override
    		    public void onSuccess(ResponseInfo<File> response) {
    		    	try {
						gifDrawable = new GifDrawable(FileUtils.getBytesFromFile(response.result));
						loading.setVisibility(View.GONE);
						gif.setVisibility(View.VISIBLE);
						gif.setBackgroundDrawable(gifDrawable);
					} catch (IOException e) {
						e.printStackTrace();
						loading.setVisibility(View.VISIBLE);
						loading.setImageResource(R.drawable.loading_fail);
					} 
    		    }


    		    @Override
    		    public void onFailure(HttpException error, String msg) {
    		        loading.setVisibility(View.VISIBLE);
    		        loading.setImageResource(R.drawable.loading_fail);
    		    }
    		});
    }
	    
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	// Runs on the UI thread before doInBackground, so the bar is visible before the first
    	// progress update.
    	bar.setVisibility(View.VISIBLE);
    }
    
	@Override
	protected String doInBackground(String... params) {
		
		HttpGet httpGet;
		HttpResponse httpResponse;
		InputStream input = null;
		try {
			// A malformed params[0] throws here and ends in the catch, which returns "fail".
			URI gifUrl = new URI(params[0]);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpGet  = new HttpGet(gifUrl);
			
			httpResponse = httpClient.execute(httpGet);
			
			// Only status 200 reads the body. Any other status returns "fail".
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				input = httpResponse.getEntity().getContent();
				long file_length = httpResponse.getEntity().getContentLength();
				// Reads the body in 1024-byte chunks into memory, so the whole GIF is held before
				// it is decoded.
				byte[] data = new byte[1024];
				int total_length = 0;
				int length =0 ;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while(true){
					length = input.read(data);
					
					if(length ==-1){
						byte[] gifcache = baos.toByteArray();
						
						// The raw bytes are cached before decoding, so they stay in the cache even
						// if GifDrawable then throws and the task returns "fail".
						App.mCache.put(gifname, gifcache);
						System.out.println("gifname"+gifname);
						gifDrawable = new GifDrawable(gifcache);
						break;
					}
					
					total_length+= length;
					// Percent of bytes so far: 512 of 2048 gives 25; publishProgress delivers it
					// to onProgressUpdate on the UI thread.
					int value = (int)(((float)total_length/file_length)*100);
					publishProgress(value);
					baos.write(data, 0, length);
				}
				
			}else{
				return "fail";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return "fail";
		}finally {
			// Closes the body stream on whichever path leaves the try.
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// "ok" only when the GIF loaded; onPostExecute shows the failure image otherwise.
		return "ok";
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Each publishProgress call carries one value, so only the first is read.
		bar.setProgress(values[0]);
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(!"ok".equals(result)){
			loading.setVisibility(View.VISIBLE);
			loading.setImageResource(R.drawable.loading_fail);
			return;
		}
		// Uses the same screen-width sizing rule as downloadgif's success callback.
		loading.setVisibility(View.GONE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) gif.getLayoutParams();
				if (em.getImageWidth() != 0) {
					layoutParams.height = getScreenWidth()*em.getImageHiegh()/em.getImageWidth();
				}
	 			layoutParams.width = getScreenWidth();//控件的宽设为屏幕宽度 
	 			gif.setLayoutParams(layoutParams); //应用布局参数 
	 		
		gif.setVisibility(View.VISIBLE);
		gif.setBackgroundDrawable(gifDrawable);
		bar.setVisibility(View.GONE);
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCancelled(String result) {
		super.onCancelled(result);

	}
 
	      //获取屏幕宽度
		private int getScreenWidth(){
			// Width of the default display in pixels, looked up through con on each call.
			WindowManager wm = (WindowManager)con.getSystemService(Context.WINDOW_SERVICE);
			return wm.getDefaultDisplay().getWidth();
		}
}
