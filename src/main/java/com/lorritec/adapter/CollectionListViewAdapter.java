/*
 * Binds a list of EmThing items to rows of three layouts: text-and-picture rows (content types 1,
 * 2 and any unknown type), video rows (3) and GIF rows (4). getView picks the layout through
 * getItemViewType, fills a view holder, then hands the holder to one of three init methods that
 * set texts, start image loading and attach click listeners for the current item. Like taps change
 * the EmThing in place at once and call sendPraise, whose failure callback reverts the change and
 * refreshes the list. sendColloction posts a collection request and reports the server's answer by
 * toast; both requests post a JSON body with a trailing NUL character to Url.URL_HEAD.
 */
package com.lorritec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.common.Url;
import com.lorritec.ui.EvolutionCardActivity;
import com.lorritec.ui.LoginActivity;
import com.lorritec.ui.R;
import com.lorritec.ui.VideoTestActivity;
import com.lorritec.utils.GifDownLoad;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ToStringUtil;
import com.lorritec.utils.ToastHelper;
import com.lorritec.widget.PopupWindows;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import zrc.widget.ZrcListView;

/**
 * The row holders are kept in fields: each getView call overwrites kiddingHolder, videoHolder or
 * gifHolder with the holder of the row being bound, so they only mean that row during that call;
 * the listeners capture their own final copy.
 */
public class CollectionListViewAdapter extends BaseAdapter {	
	/**
	 * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1, because
	 * the list keeps one recycle pool per value.
	 */
	final int TYPE_KIDDING = 0;                           
	final int TYPE_VIDEO = 1;                            
	final int TYPE_GIF= 2;
	private KiddingViewHolder kiddingHolder;
	private VideoViewHolder videoHolder;
	private GifViewHolder gifHolder;
	/**
	 * Read by the picture click in text rows, which opens the detail screen only while it is
	 * false; in the shown code it is only ever assigned false.
	 */
	private boolean isFling = false;
	/**
	 * Views of a text-and-picture row, looked up once when the row is inflated and stored as the
	 * row's tag, so a recycled row skips findViewById.
	 */
	public static class KiddingViewHolder{
		TextView em_content,em_goodNumber,em_share,em_envolution;
		ImageView em_image,em_good;
		ProgressBar em_image_loading;
		RelativeLayout rl_image_zoom_out;
	}
	public static class VideoViewHolder{
		TextView video_content,video_goodNumber,video_share,video_envolution;
		ImageView video_image,video_start_btn,video_good;
	}
	/**
	 * em_good_gif_loading is a placeholder image shown together with the progress bar until the
	 * GIF is ready.
	 */
	public static class GifViewHolder{
		TextView em_content_gif,em_goodNumber_gif,em_share_gif,em_envolution_gif;
		GifImageView em_image_gif;
		ImageView em_good_gif;
		ProgressBar gif_image_loading;
		ImageView em_good_gif_loading;
	}
	/**
	 * Shared Universal Image Loader instance; it has to be configured, which App.initImageLoader
	 * in the constructor does, before the first displayImage or loadImage call.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private Activity context;
	private List<String> gifNames;
	private List<EmThing> EmThings;
	private AsyncHttpClient asyncHttpClient;
	/**
	 * Last path segment of the current GIF item's address, set in initGifData and used as the key
	 * for App.mCache and for GifDownLoad; it is overwritten for each GIF row bound.
	 */
	private String imageName;
	private ZrcListView listView;
	/**
	 * Keeps the caller's list reference itself, so later changes to that list show up after
	 * notifyDataSetChanged.
	 */
	public CollectionListViewAdapter(Activity con, List<EmThing> list) {
		context = con;
		EmThings = list;
		asyncHttpClient = new AsyncHttpClient();	
		// Images loaded with these options show image_loading_now while loading and loading_fail
		// on error, are stretched to the requested size, decoded as RGB_565 (2 bytes per pixel
		// instead of 4) and kept in memory and disk caches.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_now)
				.showImageOnFail(R.drawable.loading_fail)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true)  
				.cacheOnDisk(true)
				.build();
	         // Both setups run before any row is bound; text and video rows use imageLoader and
	         // GIF rows read App.mCache.
	         App.initImageLoader(context); 
	         App.initACache(context);
		
	}	
	@Override
	public int getCount() {
		// Same result as EmThings.size(): an empty list gives 0 rows.
		return EmThings.size()>0?EmThings.size():0;
	}
	@Override
	public Object getItem(int position) {
		return EmThings.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}
	@Override
	public int getViewTypeCount() {
		// Must match the three TYPE_ values that getItemViewType can return.
		return 3;
	}
	@Override
	public int getItemViewType(int position) {
		// Example: contentType 1 or 2 gives TYPE_KIDDING (0), 3 gives TYPE_VIDEO (1), 4 gives
		// TYPE_GIF (2); any other value, such as 0 or 5, falls back to the text-and-picture
		// layout.
		EmThing em = EmThings.get(position);
		if(em.getContentType() == 1||em.getContentType() == 2){
			return TYPE_KIDDING;
		}else if(em.getContentType() == 3){
			return TYPE_VIDEO;
		}else if(em.getContentType() == 4){
			return TYPE_GIF;
		}
		return TYPE_KIDDING;
	}
	/**
	 * Works in two passes: the first switch gets a holder, reusing convertView's tag when the list
	 * hands back a recycled row, the second fills that holder through the init method for the
	 * type. The list only recycles rows from the pool of the same view type, which is why the tag
	 * cast matches.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EmThing et = EmThings.get(position);
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_KIDDING:
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_em_news, null);	
				kiddingHolder = new KiddingViewHolder();	
				kiddingHolder.em_content = (TextView) convertView.findViewById(R.id.em_content);	
				kiddingHolder.em_goodNumber = (TextView) convertView.findViewById(R.id.em_good_number);	
				kiddingHolder.em_image=(ImageView) convertView.findViewById(R.id.em_image);	
				kiddingHolder.em_share = (TextView) convertView.findViewById(R.id.em_share);			
				kiddingHolder.em_good = (ImageView) convertView.findViewById(R.id.em_good);
				kiddingHolder.em_image_loading = (ProgressBar) convertView.findViewById(R.id.loading_prograss);
				kiddingHolder.rl_image_zoom_out = (RelativeLayout)convertView.findViewById(R.id.rl_zoom_out_image);
				kiddingHolder.em_envolution = (TextView) convertView.findViewById(R.id.em_envolution);
				convertView.setTag(kiddingHolder);			
			}else{
				kiddingHolder = (KiddingViewHolder) convertView.getTag();
			}
			break;
		case TYPE_VIDEO:
			if(convertView == null){
				convertView = View.inflate(context, R.layout.item_video_01, null);	
				videoHolder = new VideoViewHolder();	
				videoHolder.video_content = (TextView) convertView.findViewById(R.id.video_content_01);	
				videoHolder.video_goodNumber = (TextView) convertView.findViewById(R.id.video_good_number_01);	
				videoHolder.video_image=(ImageView) convertView.findViewById(R.id.video_image_01);	
				videoHolder.video_share = (TextView) convertView.findViewById(R.id.video_share_01);	
				videoHolder.video_start_btn = (ImageView) convertView.findViewById(R.id.video_start_btn_01);
				videoHolder.video_good = (ImageView) convertView.findViewById(R.id.video_good_01);
				videoHolder.video_envolution = (TextView) convertView.findViewById(R.id.video_envolution_01);
				convertView.setTag(videoHolder);			
			}else{
				videoHolder = (VideoViewHolder) convertView.getTag();
			}
			break;
		case TYPE_GIF:
			// GIF rows ignore convertView and inflate a new layout and holder on every call, so no
			// state from an earlier GIF row is carried over.
			convertView = View.inflate(context, R.layout.item_gif_em_news, null);	
			gifHolder = new GifViewHolder();
			gifHolder.em_content_gif = (TextView) convertView.findViewById(R.id.em_content_gif);
			gifHolder.em_goodNumber_gif = (TextView) convertView.findViewById(R.id.em_good_number_gif);
			gifHolder.em_image_gif=(GifImageView) convertView.findViewById(R.id.em_image_gif);
			gifHolder.em_share_gif = (TextView) convertView.findViewById(R.id.em_share_gif);
			gifHolder.em_good_gif = (ImageView) convertView.findViewById(R.id.em_good_gif);
			gifHolder.gif_image_loading = (ProgressBar) convertView.findViewById(R.id.gif_loading_prograss);
			gifHolder.em_good_gif_loading = (ImageView) convertView.findViewById(R.id.em_image_gif_loading);
			gifHolder.em_envolution_gif = (TextView) convertView.findViewById(R.id.em_envolution_gif);
			convertView.setTag(gifHolder);			
			break;
		}
		switch (type) {
		case TYPE_KIDDING:
		 initKiddingData(et,kiddingHolder,position);
		break;
		case TYPE_VIDEO:
		initVideoData(et,videoHolder,position);
		break;
		case TYPE_GIF:
		 initGifData(et,gifHolder,position);
		break;
		}	
		return convertView;
	}
	/**
	 * Shows the like state, then the GIF: first hides the GIF view behind the placeholder and
	 * progress bar, then plays the bytes from App.mCache when they exist under imageName,
	 * otherwise starts GifDownLoad for the item's address. Items with an empty address hide both
	 * the GIF view and its placeholder.
	 */
	private void initGifData(final EmThing et, final GifViewHolder viewHolder,final int position) {
		if (et != null) {
			viewHolder.em_content_gif.setText(ToStringUtil.StringFilter(et.getContent()));
			viewHolder.em_goodNumber_gif.setText(et.getGoodNumber()+"");	
			// "赞" marks an item the user has not liked yet and gives a plain icon with a grey
			// count; any other value shows the liked icon and a red count.
			if(et.getIsGood().equals("赞")){
				viewHolder.em_good_gif.setImageResource(R.drawable.good);
				viewHolder.em_goodNumber_gif.setTextColor(Color.GRAY);
			}else{
				viewHolder.em_good_gif.setImageResource(R.drawable.good_select);
				viewHolder.em_goodNumber_gif.setTextColor(Color.RED);
			}
			if (et.getImageUrl().length() > 0) {
				if(paserString(et.getImageUrl()).size()>0){
				imageName = paserString(et.getImageUrl()).get(paserString(et.getImageUrl()).size()-1);	
				}
				viewHolder.em_image_gif.setVisibility(View.GONE);
				viewHolder.em_good_gif_loading.setVisibility(View.VISIBLE);
				viewHolder.em_good_gif_loading.setImageResource(R.drawable.image_loading_now);
				viewHolder.gif_image_loading.setVisibility(View.VISIBLE);
				if(App.mCache.getAsBinary(imageName) != null){
				try {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)viewHolder.em_image_gif.getLayoutParams();
					// 按屏幕宽度等比缩放高度
					if(et.getImageWidth() != 0){
						// Example: a screen 1080 px wide and an image 600 × 400 give height
						// 1080*400/600 = 720; multiplying first keeps integer division from
						// truncating 400/600 to 0. With width 0 the layout's own height is kept.
						layoutParams.height = getScreenWidth()*et.getImageHiegh()/et.getImageWidth();
					}
					layoutParams.width = getScreenWidth();
					viewHolder.em_image_gif.setLayoutParams(layoutParams);
					viewHolder.em_image_gif.setVisibility(View.VISIBLE);
					viewHolder.em_good_gif_loading.setVisibility(View.GONE);
					viewHolder.gif_image_loading.setVisibility(View.GONE);
					// The cached bytes are decoded into a GifDrawable and set as the background of
					// the GifImageView, not as its image; the placeholder views were already
					// hidden above.
					GifDrawable gif = new GifDrawable(App.mCache.getAsBinary(imageName));
					viewHolder.em_image_gif.setBackgroundDrawable(gif);
				} catch (IOException e) {
					e.printStackTrace();
				}	
				}else{
				// GifDownLoad gets the GIF view, the progress bar, the placeholder view and
				// imageName, with the item's address as its execute argument.
				new GifDownLoad(viewHolder.em_image_gif,viewHolder.gif_image_loading,et,context,viewHolder.em_good_gif_loading,imageName).execute(et.getImageUrl());
				}
			}else{
				viewHolder.em_image_gif.setVisibility(View.GONE);
				viewHolder.em_good_gif_loading.setVisibility(View.GONE);
			}			
			// The GIF and the text both open EvolutionCardActivity with the item and its position;
			// every activity start from this adapter adds FLAG_ACTIVITY_NEW_TASK.
			viewHolder.em_image_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			// Acts only while the item is not liked: updates icon and count on screen at once,
			// marks the model "已赞" with the count raised by one, sends the request and refreshes;
			// a second tap does nothing. Example: a count of 7 shows 8 right away and goes back to
			// 7 if sendPraise's request fails.
			viewHolder.em_good_gif.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				if(et.getIsGood().equals("赞")){
					viewHolder.em_good_gif.setImageResource(R.drawable.good_select);
					viewHolder.em_goodNumber_gif.setText((et.getGoodNumber()+1)+"");	
					viewHolder.em_goodNumber_gif.setTextColor(Color.RED);
					et.setIsGood("已赞");
					et.setGoodNumber(et.getGoodNumber() + 1);
					sendPraise(et);
					notifyDataSetChanged();
				}			
				}
			});
			viewHolder.em_content_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			// The detail screen opens from this button only when App.USERID is non-empty;
			// otherwise the login screen opens instead.
			viewHolder.em_envolution_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {	
					if(App.USERID.length() > 0){
					Intent intent = new Intent(context, EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
					}else{
						Intent intent = new Intent(context, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});
			viewHolder.em_share_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {									
					// PopupWindows is constructed with the context, the share view and the item;
					// the constructor call is all that happens here.
					new PopupWindows(context,viewHolder.em_share_gif,et);

				}
			});
		}
	}

	/**
	 * Video rows show a still image through imageLoader.displayImage, which binds the load to the
	 * ImageView itself; without an address a fixed drawable is shown instead. The play button and
	 * the text both open VideoTestActivity with the item, and unlike the other row types no
	 * position is passed.
	 */
	@SuppressLint("NewApi")
	private void initVideoData(final EmThing et, final VideoViewHolder viewHolder,final int position) {
		if (et != null) {
			viewHolder.video_content.setText(ToStringUtil.StringFilter(et.getContent()));
			viewHolder.video_goodNumber.setText(et.getGoodNumber()+"");	
			if(et.getIsGood().equals("赞")){
				viewHolder.video_good.setImageResource(R.drawable.good);
				viewHolder.video_goodNumber.setTextColor(Color.GRAY);
			}else{
				viewHolder.video_good.setImageResource(R.drawable.good_select);
				viewHolder.video_goodNumber.setTextColor(Color.RED);
			}
			if (et.getImageUrl().length() > 0) {
				imageLoader.displayImage(et.getImageUrl(), viewHolder.video_image,options);
			}else{
				viewHolder.video_image.setImageResource(R.drawable.mytest);
			}
			//设置播放按钮的点击事件
			if(et.getVideoUrl().length() > 0){
				viewHolder.video_start_btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, VideoTestActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putSerializable("EmThing", et);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});
			}else{
				// Cleared so that a recycled row does not keep the previous item's play action
				// when this item has no video address.
				viewHolder.video_start_btn.setOnClickListener(null);
			}
			viewHolder.video_content.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VideoTestActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			// 填充好评点击事件
			viewHolder.video_good.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				// Same immediate like as in GIF rows: screen, model and request change together,
				// and sendPraise reverts the model on failure.
				if(et.getIsGood().equals("赞")){
					viewHolder.video_good.setImageResource(R.drawable.good_select);
					viewHolder.video_goodNumber.setText((et.getGoodNumber()+1)+"");	
					viewHolder.video_goodNumber.setTextColor(Color.RED);
					et.setIsGood("已赞");
					et.setGoodNumber(et.getGoodNumber() + 1);
					sendPraise(et);	
					notifyDataSetChanged();
				}
				}
			});
			// 填充进化卡片点击事件
			viewHolder.video_envolution.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same login check as in GIF rows, but here the detail screen is
						// VideoTestActivity.
						if(App.USERID.length() > 0){
							Intent intent = new Intent(context, VideoTestActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bundle = new Bundle();
							bundle.putSerializable("EmThing", et);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}else{
							Intent intent = new Intent(context, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				});	
			//填充分享点击事件				
			viewHolder.video_share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {	
					new PopupWindows(context,viewHolder.video_share,et);
				}
			});
		}
	}

	/**
	 * Text-and-picture rows load through loadImage with a target size taken from the screen width,
	 * so the picture's height follows its aspect ratio. Items with an empty address hide the
	 * picture, its progress bar and the zoom layout.
	 */
	private void initKiddingData(final EmThing et, final KiddingViewHolder viewHolder,final int position) {
		if (et != null) {
			viewHolder.em_content.setText(ToStringUtil.StringFilter(et.getContent()));
			viewHolder.em_goodNumber.setText(et.getGoodNumber() + "");
			if(et.getIsGood().equals("赞")){
				viewHolder.em_good.setImageResource(R.drawable.good);
				viewHolder.em_goodNumber.setTextColor(Color.GRAY);
			}else{
				viewHolder.em_good.setImageResource(R.drawable.good_select);
				viewHolder.em_goodNumber.setTextColor(Color.RED);
			}
			// The row keeps the address of the picture it shows: a load started for the item it
			// showed before is ignored when it ends.
			viewHolder.em_image.setTag(et.getImageUrl());
			// 填充图片
			if (et.getImageUrl().length() > 0) {
			// A height of 2000 or more takes the second branch; both branches hide
			// rl_image_zoom_out and load the same way, but only this first one shows the progress
			// bar when loading starts.
			if(et.getImageHiegh()<2000){
				viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
				viewHolder.em_image.setVisibility(View.VISIBLE);
				ImageSize imageSize;
				 // With width 0 a null ImageSize is passed, so the division below is never reached
				 // and loadImage chooses the target size from its own configuration.
				 if(et.getImageWidth() == 0){
					imageSize=null; 
				}else{
				 imageSize = new ImageSize(getScreenWidth(),getScreenWidth()*et.getImageHiegh()/et.getImageWidth());
				}
				// loadImage does not bind to the view itself. Each late callback writes into this
				// holder only while the row still shows the picture it was started for.
				imageLoader.loadImage(et.getImageUrl(),imageSize,options, new ImageLoadingListener() {					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						viewHolder.em_image.setImageResource(R.drawable.image_loading_now);
						viewHolder.em_image_loading.setVisibility(View.VISIBLE);						
					}					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (!imageUri.equals(viewHolder.em_image.getTag())) {
							return;
						}
						viewHolder.em_image.setImageResource(R.drawable.loading_fail);
						viewHolder.em_image_loading.setVisibility(View.GONE);	
					}					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (!imageUri.equals(viewHolder.em_image.getTag())) {
							return;
						}
						viewHolder.em_image_loading.setVisibility(View.GONE);							
						viewHolder.em_image.setImageBitmap(loadedImage);						
					}					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						if (!imageUri.equals(viewHolder.em_image.getTag())) {
							return;
						}
						viewHolder.em_image_loading.setVisibility(View.GONE);	
						viewHolder.em_image.setImageResource(R.drawable.loading_fail);		
					}
		    },new ImageLoadingProgressListener() {
		        @Override
		        public void onProgressUpdate(String imageUri, View view, int current, int total) {
		        	// Example: 512 of 2048 bytes gives Math.round(100.0f*512/2048) = 25; the float
		        	// multiply keeps the percentage from truncating to 0 as integer division
		        	// would.
		        	viewHolder.em_image_loading.setProgress(Math.round(100.0f*current/total));
                    }
		   });
			}else{
			 viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
			 viewHolder.em_image.setVisibility(View.VISIBLE);
			 ImageSize mImageSize;			
			 if(et.getImageWidth() == 0){
				 mImageSize=null; 
				}else{
					 mImageSize = new ImageSize(getScreenWidth(),getScreenWidth()*et.getImageHiegh()/et.getImageWidth());
				}
			 imageLoader.loadImage(et.getImageUrl(),mImageSize,options, new ImageLoadingListener() {							
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						viewHolder.em_image.setImageResource(R.drawable.image_loading_now);						
					}					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (!imageUri.equals(viewHolder.em_image.getTag())) {
							return;
						}
						viewHolder.em_image_loading.setVisibility(View.GONE);	
						viewHolder.em_image.setImageResource(R.drawable.loading_fail);
					}					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (!imageUri.equals(viewHolder.em_image.getTag())) {
							return;
						}
						viewHolder.em_image_loading.setVisibility(View.GONE);	
						viewHolder.em_image.setImageBitmap(loadedImage);						
					}					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						if (!imageUri.equals(viewHolder.em_image.getTag())) {
							return;
						}
						viewHolder.em_image_loading.setVisibility(View.GONE);
						viewHolder.em_image.setImageResource(R.drawable.loading_fail);
					}
		    },new ImageLoadingProgressListener() {
		        @Override
		        public void onProgressUpdate(String imageUri, View view, int current, int total) {
		        	viewHolder.em_image_loading.setProgress(Math.round(100.0f*current/total));
                    }
		   });	
			}		
			}else{
				viewHolder.em_image.setVisibility(View.GONE);
				viewHolder.em_image_loading.setVisibility(View.GONE);
				viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
			}
			// 进化卡去点击事件
			viewHolder.rl_image_zoom_out.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			// 填充图片点击事件
			viewHolder.em_image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
				// Opens the detail screen only while isFling is false, and sets it to false again
				// after starting the activity.
				if(!isFling){
					Intent intent = new Intent(context, EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
					isFling = false;
				}
				}
			});
			// 填充好评点击事件
			viewHolder.em_good.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {		
					// Same immediate like as in the other rows; nothing happens once the item is
					// already marked liked.
					if(et.getIsGood().equals("赞")){
						viewHolder.em_good.setImageResource(R.drawable.good_select);
						viewHolder.em_goodNumber.setText((et.getGoodNumber()+1)+"");	
						viewHolder.em_goodNumber.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						sendPraise(et);		
						notifyDataSetChanged();
					}
					}
				});
			// 填充内容点击事件
				viewHolder.em_content.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	
						Intent intent = new Intent(context, EvolutionCardActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putSerializable("EmThing", et);
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});
			// 填充进化卡片点击事件
				viewHolder.em_envolution.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {					
							// A non-empty App.USERID is required to reach the detail screen;
							// without it LoginActivity is started.
							if(App.USERID.length() > 0){								
							Intent intent = new Intent(context, EvolutionCardActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bundle = new Bundle();
							bundle.putSerializable("EmThing", et);
							bundle.putInt("position", position);
							intent.putExtras(bundle);
							context.startActivity(intent);
							}else{
								Intent intent = new Intent(context, LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}										
						}
					});		
			//填充分享点击事件				
				viewHolder.em_share.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {	
						new PopupWindows(context,viewHolder.em_share,et);
					}
				});
		}
	}
	//点赞
	public void sendPraise(final EmThing em) {
		
		// With no network only a toast is shown and nothing is sent, so the like already applied
		// by the caller stays on the item. Otherwise the body carries version, appUUID, contentId
		// and an empty userId, posted with a tunnel-command header.
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			ToastHelper.showToast(context, "获取网络连接失败");
		} else {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", em.getContentId());
				obj.put("userId", "");		
				// Appends one NUL character after the JSON text; the collection request uses the
				// same framing.
				String jsonString = obj.toString() + '\0';			
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001010");
				// StringEntity encodes the text as UTF-8. If building the body throws, params
				// stays the empty RequestParams made above and the request is still sent.
				params.setBodyEntity(new StringEntity(jsonString, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}			
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					if (result != null && result.length() > 0) {
						JSONObject jsonObject;
						String message = null;
						String code = null;
						try {
							jsonObject = new JSONObject(result);
							code = jsonObject.getString("code");
							message = jsonObject.getString("message");
							if (code.equals("0")) {
								if (message.equals("BS_E_OK")) {

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// Any transport failure reverts the like: the item is marked "赞" again, one is
					// taken off the count and the list is redrawn, so a count of 8 goes back to 7.
					em.setIsGood("赞");
					em.setGoodNumber(em.getGoodNumber() - 1);
					notifyDataSetChanged();
					ToastHelper.showToast(context, "请求失败");
				}
			});
		}
	}
	// 收藏
	public void sendColloction(final EmThing em) {
		// Sends contentId and App.USERID with its own tunnel-command value; the result only
		// reaches the user as a toast.
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			ToastHelper.showToast(context, "获取网络连接失败");
		} else {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("contentId", em.getContentId());
				obj.put("userId", App.USERID);
				System.out.println("我的收藏"+App.USERID);
				String jsonString = obj.toString() + '\0';
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001011");
				params.setBodyEntity(new StringEntity(jsonString, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					if (result != null && result.length() > 0) {
						JSONObject jsonObject;						
						try {
							jsonObject = new JSONObject(result);
							String code = jsonObject.getString("code");
							String message = jsonObject.getString("message");
							// code "0" with BS_E_OK reports success and code "11" with
							// BS_E_ALREADY_COLLECT reports that the item is already collected; any
							// other pair shows nothing.
							if (code.equals("0")) {
								if (message.equals("BS_E_OK")) {
									ToastHelper.showToast(context, "收藏成功");
								}
							} else if (code.equals("11")) {
								if (message.equals("BS_E_ALREADY_COLLECT")) {									
									ToastHelper.showToast(context, "该段子已被收藏");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// A transport failure only shows a toast; this request never changes the item.
					ToastHelper.showToast(context, "收藏失败");
				}
			});
		}
	}
	public void closeReceiver(){
		
	}
	/**
	 * Width in pixels of the default display, read through the activity on each call; it sets the
	 * target width of pictures in text and GIF rows.
	 */
	private int getScreenWidth(){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
	      return wm.getDefaultDisplay().getWidth();
	}
	/**
	 * Splits on '/' and drops empty pieces, because StringTokenizer skips repeated delimiters:
	 * "a//b/" gives [a, b], and an empty string gives an empty list.
	 */
	private List<String> paserString(String str){
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(str, "/");
		while(st.hasMoreTokens()){
			list.add(st.nextToken());
		}		
		return list;
	}

}
