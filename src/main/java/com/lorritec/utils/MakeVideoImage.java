/*
 * Grabs a still frame from a video as a Bitmap in two ways. getVideoImage uses
 * FFmpegMediaMetadataRetriever and prefers a frame at 4 s over the default frame.
 * createVideoThumbnail uses the platform MediaMetadataRetriever and scales every frame it reads to
 * the requested size. Both release their retriever in finally and return null when no frame is
 * obtained. createVideoThumbnail swallows all runtime exceptions, while getVideoImage swallows
 * only IllegalArgumentException.
 */
package com.lorritec.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import java.util.HashMap;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MakeVideoImage extends ThumbnailUtils {
	public MakeVideoImage() {
	}
	
	//获取视频信息
	public static Bitmap  getVideoImage(String url){
		Bitmap bitmap = null;
		FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
		try {
			  fmmr.setDataSource(url);
			  bitmap = fmmr.getFrameAtTime();//获取视频的第一帧图片
			if(bitmap!=null){
				  // Time is in microseconds, so 4000000 is 4 s; the default frame is kept if this
				  // call returns null.
				  Bitmap laterFrame = fmmr.getFrameAtTime(4000000, 2);
				      if(laterFrame != null){
				    	  bitmap = laterFrame;
				      }
				      // Only frames wider than 640 px are cut to 400x200. extractThumbnail scales
				      // and center-crops, and OPTIONS_RECYCLE_INPUT recycles the larger source.
				      if(bitmap.getWidth()>640){
				    	  bitmap = extractThumbnail(bitmap, 400, 200,
						    							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);//裁剪bitmap
				      }
			}		
			} catch(IllegalArgumentException ex) {
			          ex.printStackTrace();
			} finally {
					  fmmr.release();
			}
		return bitmap;
	}
	
	   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	
	   public static Bitmap createVideoThumbnail(String filePath, int width, int height) {
		   
	    Bitmap bitmap = null;
	    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    int kind = MediaStore.Images.Thumbnails.MICRO_KIND;
	    
	    try {
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	  // On API 14 and later the map overload is used with an empty header map.
	    	  retriever.setDataSource(filePath, new HashMap<String, String>());
	      } else {
	    	  retriever.setDataSource(filePath);
	      }
	      bitmap = retriever.getFrameAtTime();
	    } catch(IllegalArgumentException ex) {
	      // Assume this is a corrupt video file
	    } catch (RuntimeException ex) {
	      // Assume this is a corrupt video file.
	    } finally {
	      try {
	        retriever.release();
	      } catch (RuntimeException ex) {
	        // Ignore failures while cleaning up.
	      }
	    }
	    // kind is always MICRO_KIND, so every non-null frame is scaled and cropped to width x
	    // height.
	    if (kind == MediaStore.Images.Thumbnails.MICRO_KIND && bitmap != null) {
	      bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
	          ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	    }
	    return bitmap;
	  }
	
}
