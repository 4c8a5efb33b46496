/*
 * Feeds a ListView with posts shown as one of three row kinds (text and picture, video, or GIF),
 * chosen from each item's content type. getView creates or reuses the row and its view holder,
 * then hands both to the matching init method, which sets the text, the like state, the picture
 * and every click handler. Pictures go through the shared ImageLoader, while GIFs are read from
 * App.mCache by the last path segment of their URL or are fetched by GifDownLoad. A like tap
 * updates the item first and then calls sendPraise, whose failure callback reverts it; the share
 * label opens PopupWindows with collect, copy and cancel buttons. The constructor prepares the
 * image loader and cache through App before any row is bound.
 */
package com.lorritec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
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

/**
 * 使用ImageLoader加载图片
 */
public class TestListViewAdapter extends BaseAdapter {

	/**
	 * Holds the view holder for the row being bound now; getView sets one of these three fields
	 * and passes it straight on to the matching init method in the same call. Click listeners
	 * capture the method parameter, not these fields, so a later getView that reassigns them does
	 * not redirect listeners of rows bound earlier.
	 */
	private KiddingViewHolder kiddingHolder;
	private VideoViewHolder videoHolder;
	private GifViewHolder gifHolder;
	// 恶搞
	final int TYPE_KIDDING = 0;
	// 视频
	final int TYPE_VIDEO = 1;
	// 恶搞gif
	final int TYPE_GIF = 2;
	/**
	 * Read by the picture click handler, which opens the detail screen only while this is false;
	 * the shown code only ever assigns false to it.
	 */
	private boolean isFling = false;

	// 上下文对象
	private Activity context;

	// 图片加载框架
	private ImageLoader imageLoader = ImageLoader.getInstance();

	// 数据模型
	private List<EmThing> EmThings;

	/**
	 * Shared by every displayImage and loadImage call: a placeholder while loading, a failure
	 * drawable on error, RGB_565 bitmaps at two bytes per pixel, and caching both in memory and on
	 * disk.
	 */
	DisplayImageOptions options;

	/**
	 * Cache key for the GIF row being bound: the last "/" segment of its image URL, looked up in
	 * App.mCache and handed to GifDownLoad.
	 */
	private String imageName;

	/**
	 * The list is kept by reference, so a caller that changes it must call notifyDataSetChanged.
	 * The two App calls set up the image loader and the cache that initGifData later reads through
	 * App.mCache.
	 */
	public TestListViewAdapter(Activity con, List<EmThing> list) {
		this.context = con;
		this.EmThings = list;
		// 初始化图片加载控件
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_now)
				.showImageOnFail(R.drawable.loading_fail)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(true).build();
		App.initImageLoader(context);
		App.initACache(context);
	}

	@Override
	public int getCount() {
		// This equals the list size, because a size is never negative; 0 tells the ListView there
		// are no rows.
		return EmThings.size() > 0 ? EmThings.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions come from the ListView and lie between 0 and getCount()-1.
		return EmThings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id changes whenever items before it are added or
		// removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// This must match the three TYPE_ constants 0, 1 and 2, because the ListView keeps a
		// separate recycle pool for each type.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Content types 1 and 2 map to TYPE_KIDDING, type 3 to TYPE_VIDEO, and type 4 to TYPE_GIF.
		// Any other value falls back to TYPE_KIDDING. Results must stay within 0 to
		// getViewTypeCount()-1, or the ListView recycler will misbehave.
		int type = TYPE_KIDDING;
		// For example, a post with content type 3 returns 1, so it only ever receives recycled
		// video rows.
		EmThing em = EmThings.get(position);
		if (em.getContentType() == 1
				|| em.getContentType() == 2) {
			type = TYPE_KIDDING;
		} else if (em.getContentType() == 3) {
			type = TYPE_VIDEO;
		} else if (em.getContentType() == 4) {
			type = TYPE_GIF;
		}
		return type;

	}

	/**
	 * Builds or reuses the row in two passes. The first switch inflates a layout and fills a
	 * holder with its child views, or takes the holder stored as the view's tag. The second switch
	 * hands the item and holder to the matching init method. The ListView only recycles a view
	 * into a position of the same type, so the tag cast in each reuse branch matches the holder
	 * that was stored.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EmThing et = EmThings.get(position);
		// The type computed here picks the layout, and it must agree with the type the ListView
		// used to choose convertView.
		int type = this.getItemViewType(position);
		switch (type) {
		case TYPE_KIDDING:
			// 优化getview
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_em_news, null);
				kiddingHolder = new KiddingViewHolder();
				kiddingHolder.em_content = (TextView) convertView
						.findViewById(R.id.em_content);
				kiddingHolder.em_goodNumber = (TextView) convertView
						.findViewById(R.id.em_good_number);
				kiddingHolder.em_image = (ImageView) convertView
						.findViewById(R.id.em_image);
				kiddingHolder.em_share = (TextView) convertView
						.findViewById(R.id.em_share);
				kiddingHolder.em_good = (ImageView) convertView
						.findViewById(R.id.em_good);
				kiddingHolder.em_image_loading = (ProgressBar) convertView
						.findViewById(R.id.loading_prograss);
				kiddingHolder.rl_image_zoom_out = (RelativeLayout) convertView
						.findViewById(R.id.rl_zoom_out_image);
				kiddingHolder.em_envolution = (TextView) convertView
						.findViewById(R.id.em_envolution);
				convertView.setTag(kiddingHolder);
			} else {
				kiddingHolder = (KiddingViewHolder) convertView.getTag();
			}
			break;
		case TYPE_VIDEO:
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_video_01,
						null);
				videoHolder = new VideoViewHolder();
				videoHolder.video_content = (TextView) convertView
						.findViewById(R.id.video_content_01);
				videoHolder.video_goodNumber = (TextView) convertView
						.findViewById(R.id.video_good_number_01);
				videoHolder.video_image = (ImageView) convertView
						.findViewById(R.id.video_image_01);
				videoHolder.video_share = (TextView) convertView
						.findViewById(R.id.video_share_01);
				videoHolder.video_start_btn = (ImageView) convertView
						.findViewById(R.id.video_start_btn_01);
				videoHolder.video_good = (ImageView) convertView
						.findViewById(R.id.video_good_01);
				videoHolder.video_envolution = (TextView) convertView
						.findViewById(R.id.video_envolution_01);
				convertView.setTag(videoHolder);
			} else {
				videoHolder = (VideoViewHolder) convertView.getTag();
			}
			break;
		case TYPE_GIF:
				// The GIF case ignores convertView and inflates a new row and holder on every
				// call.
				convertView = View.inflate(context,
						R.layout.item_gif_em_news, null);
				gifHolder = new GifViewHolder();
				gifHolder.em_content_gif = (TextView) convertView
						.findViewById(R.id.em_content_gif);
				gifHolder.em_goodNumber_gif = (TextView) convertView
						.findViewById(R.id.em_good_number_gif);
				gifHolder.em_image_gif = (GifImageView) convertView
						.findViewById(R.id.em_image_gif);
				gifHolder.em_share_gif = (TextView) convertView
						.findViewById(R.id.em_share_gif);
				gifHolder.em_good_gif = (ImageView) convertView
						.findViewById(R.id.em_good_gif);
				gifHolder.gif_image_loading = (ProgressBar) convertView
						.findViewById(R.id.gif_loading_prograss);
				gifHolder.em_good_gif_loading = (ImageView) convertView
						.findViewById(R.id.em_image_gif_loading);
				gifHolder.em_envolution_gif = (TextView) convertView
						.findViewById(R.id.em_envolution_gif);
				convertView.setTag(gifHolder);

			break;
		}
		// Data is filled on every call, for new and recycled rows alike, so each init method has
		// to reset every view it may have changed for a previous item.
		switch (type) {
		case TYPE_KIDDING:
			// 向view中塞数据
			initKiddingData(et, kiddingHolder, position);
			break;
		case TYPE_VIDEO:
			initVideoData(et, videoHolder, position);
			break;
		case TYPE_GIF:
			initGifData(et, gifHolder, position);
			break;
		}
		return convertView;
	}

	/**
	 * 初始化gif数据
	 * 
	 * @param et
	 * @param viewHolder
	 * @param position
	 */
	private void initGifData(final EmThing et, final GifViewHolder viewHolder,
			final int position) {
		// 恶搞项目数据填充
		if (et != null) {
			// Fills a GIF row: text, like count and like state first, then the animation. The GIF
			// comes from App.mCache when bytes are stored under imageName; otherwise a GifDownLoad
			// task starts with the row's views, the item and the same name. Taps on the picture,
			// the text or the evolution label open EvolutionCardActivity, the last only when a
			// user id is set. The share label opens PopupWindows.
			viewHolder.em_content_gif.setText(ToStringUtil.StringFilter(et
					.getContent()));
			viewHolder.em_goodNumber_gif.setText(et.getGoodNumber() + "");
			// 更改点赞状态
			if (et.getIsGood().equals("赞")) {
				// Reached when isGood is the literal 赞, the not-yet-liked state, which shows the
				// plain icon and a grey count; any other value shows the selected icon and a red
				// count.
				viewHolder.em_good_gif.setImageResource(R.drawable.good);
				viewHolder.em_goodNumber_gif.setTextColor(Color.GRAY);
			} else {
				viewHolder.em_good_gif.setImageResource(R.drawable.good_select);
				viewHolder.em_goodNumber_gif.setTextColor(Color.RED);
			}
			// 填充图片数据
			if (et.getImageUrl().length() > 0) {
				
				// For example, an image URL "a/b/c.gif" splits into "a", "b" and "c.gif", so
				// imageName becomes "c.gif".
				if (paserString(et.getImageUrl()).size() > 0) {
					imageName = paserString(et.getImageUrl()).get(
							paserString(et.getImageUrl()).size() - 1);
				}
			// The placeholder and spinner start out visible and the GIF view hidden. The cache-hit
			// branch below swaps them back at once, while on a miss they stay as set here when
			// this method returns.
			viewHolder.em_image_gif.setVisibility(View.GONE);
			viewHolder.em_good_gif_loading.setVisibility(View.VISIBLE);
			viewHolder.em_good_gif_loading.setImageResource(R.drawable.image_loading_now);
			viewHolder.gif_image_loading.setVisibility(View.VISIBLE);
				// The cache is read twice with the same key, once to test for bytes and once to
				// decode them.
				if (App.mCache.getAsBinary(imageName) != null) {
					try {
						// The cast needs the GIF view's layout params to be
						// RelativeLayout.LayoutParams, which holds when its parent is a
						// RelativeLayout; otherwise a ClassCastException is thrown.
						LayoutParams layoutParams = (LayoutParams) viewHolder.em_image_gif
								.getLayoutParams();
						// The GIF is scaled to the full screen width while keeping its aspect
						// ratio. For example, width 1080 and an image of 400 by 300 gives 1080 *
						// 300 / 400 = 810. Integer division drops the remainder. A width of 0
						// leaves the layout's height untouched.
						if (et.getImageWidth() != 0) {
							layoutParams.height = getScreenWidth()
									* et.getImageHiegh() / et.getImageWidth();
						}
						// The width is set to the screen width even when a zero image width left
						// the height unchanged.
						layoutParams.width = getScreenWidth();
						viewHolder.em_image_gif.setLayoutParams(layoutParams);
						viewHolder.em_image_gif.setVisibility(View.VISIBLE);
						viewHolder.em_good_gif_loading.setVisibility(View.GONE);
						viewHolder.gif_image_loading.setVisibility(View.GONE);
						// GifDrawable decodes the cached bytes and throws IOException on data it
						// cannot decode. The views are already switched to visible before that, so
						// a failure leaves the sized GIF view shown without the new animation.
						GifDrawable gif = new GifDrawable(
								App.mCache.getAsBinary(imageName));
						// The animation is set as the view's background, not as its image content.
						viewHolder.em_image_gif.setBackgroundDrawable(gif);
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					// On a cache miss the task gets the full image URL as its argument; what it
					// stores or shows is up to GifDownLoad.
					new GifDownLoad(
							viewHolder.em_image_gif, viewHolder.gif_image_loading, et,context,
							viewHolder.em_good_gif_loading,imageName).execute(et.getImageUrl()); // 执行图片的下载

				}
			} else {
				// Without an image URL, the GIF view and the placeholder are both hidden, and the
				// spinner keeps the state it has in the freshly inflated layout.
				viewHolder.em_image_gif.setVisibility(View.GONE);
				viewHolder.em_good_gif_loading.setVisibility(View.GONE);
			}
			// 设置点击监听
			viewHolder.em_image_gif.setOnClickListener(new OnClickListener() {
				// Passes the item as a Serializable extra under "EmThing" together with its list
				// position.
				@Override
				public void onClick(View v) {
					Intent yetXq = new Intent(context,
							EvolutionCardActivity.class);
					yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					yetXq.putExtras(bundle);
					context.startActivity(yetXq);
				}
			});
			viewHolder.em_good_gif.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点赞
					if (et.getIsGood().equals("赞")) {
						// The like is shown at once, before the server is asked: the selected
						// icon, red text and a count one higher, so 12 shows as 13.
						viewHolder.em_good_gif
								.setImageResource(R.drawable.good_select);
						viewHolder.em_goodNumber_gif.setText((et
								.getGoodNumber() + 1) + "");
						viewHolder.em_goodNumber_gif.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						// The count and state are changed locally before the request. onFailure in
						// sendPraise takes them back; any reply leaves them changed.
						sendPraise(et);
						// This rebinds the visible rows from the updated item, so after it the
						// count and icon come from et, not from the texts set just above.
						notifyDataSetChanged();
						// 调用发赞接口
					}
				}
			});
			viewHolder.em_content_gif.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent yetXq = new Intent(context,
							EvolutionCardActivity.class);
					yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					yetXq.putExtras(bundle);
					context.startActivity(yetXq);
				}
			});
			viewHolder.em_envolution_gif
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A non-empty App.USERID counts as logged in; otherwise LoginActivity
							// opens and the item is not passed.
							if (App.USERID.length() > 0) {
								Intent yetXq = new Intent(context,
										EvolutionCardActivity.class);
								yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Bundle bundle = new Bundle();
								bundle.putSerializable("EmThing", et);
								bundle.putInt("position", position);
								yetXq.putExtras(bundle);
								context.startActivity(yetXq);
							} else {
								Intent yetXq = new Intent(context,
										LoginActivity.class);
								yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(yetXq);
							}
						}
					});
			viewHolder.em_share_gif.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Constructing PopupWindows is enough, because its constructor shows the
					// window anchored to this label.
					new PopupWindows(context, viewHolder.em_share_gif, et);
				}
			});
		}
	}

	/**
	 * Fills a video row the same way as the other rows. The cover picture is loaded by
	 * displayImage, and taps on the start button, the text or the evolution label open
	 * VideoTestActivity with the item but no position.
	 */
	@SuppressLint("NewApi")
	private void initVideoData(final EmThing et, final VideoViewHolder viewHolder,
			final int position) {
		if (et != null) {
			viewHolder.video_content.setText(ToStringUtil.StringFilter(et
					.getContent()));
			viewHolder.video_goodNumber.setText(et.getGoodNumber() + "");
			// 更改点赞状态
			if (et.getIsGood().equals("赞")) {
				viewHolder.video_good.setImageResource(R.drawable.good);
				viewHolder.video_goodNumber.setTextColor(Color.GRAY);
			} else {
				viewHolder.video_good.setImageResource(R.drawable.good_select);
				viewHolder.video_goodNumber.setTextColor(Color.RED);
			}
			// 填充图片
			if (et.getImageUrl().length() > 0) {
				// displayImage binds the request to the view and applies the loading and failure
				// drawables from options by itself.
				imageLoader.displayImage(et.getImageUrl(),
						viewHolder.video_image, options);
			} else {
				// Without a cover URL a bundled drawable is shown, so a recycled row does not keep
				// the previous item's cover.
				viewHolder.video_image.setImageResource(R.drawable.mytest);
			}
			// 填充视频url
			if (et.getVideoUrl().length() > 0) {
				// The listener is replaced on every bind and cleared below when there is no video
				// URL, so a recycled row never starts the previous item's video.
				viewHolder.video_start_btn
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent yetVideo = new Intent(context,
										VideoTestActivity.class);
								yetVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Bundle bundle = new Bundle();
								bundle.putSerializable("EmThing", et);
								yetVideo.putExtras(bundle);
								context.startActivity(yetVideo);
							}
						});
			} else {
				viewHolder.video_start_btn.setOnClickListener(null);
			}
			// 设置点击监听
			viewHolder.video_content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent yetVideo = new Intent(context,
							VideoTestActivity.class);
					yetVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					yetVideo.putExtras(bundle);
					context.startActivity(yetVideo);
				}
			});
			viewHolder.video_good.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the not-yet-liked state reacts. Once the item is set to "已赞", further
					// taps do nothing until the failure path of sendPraise sets the literal 赞
					// again.
					if (et.getIsGood().equals("赞")) {
						viewHolder.video_good
								.setImageResource(R.drawable.good_select);
						viewHolder.video_goodNumber.setText((et.getGoodNumber() + 1)
								+ "");
						viewHolder.video_goodNumber.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						sendPraise(et);
						notifyDataSetChanged();
						// 调用发赞接口
					}
				}
			});
			viewHolder.video_envolution
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Logged-out users go to LoginActivity instead of the player.
							if (App.USERID.length() > 0) {
								Intent yetVideo = new Intent(context,
										VideoTestActivity.class);
								yetVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Bundle bundle = new Bundle();
								bundle.putSerializable("EmThing", et);
								yetVideo.putExtras(bundle);
								context.startActivity(yetVideo);
							} else {
								Intent yetXq = new Intent(context,
										LoginActivity.class);
								yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(yetXq);
							}
						}
					});
			viewHolder.video_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new PopupWindows(context, viewHolder.video_share, et);
				}
			});
		}
	}

	/**
	 * 初始化数据
	 * 
	 * @param et
	 * @param viewHolder
	 * @param position
	 */
	private void initKiddingData(final EmThing et, final KiddingViewHolder viewHolder,
			final int position) {
		// 恶搞项目数据填充
		if (et != null) {
			// Fills a text-and-picture row. Pictures load through loadImage with a listener rather
			// than displayImage, so the adapter itself sets the placeholder, the result, the
			// failure drawable and the progress bar. The URL stored as the image view's tag
			// decides whether a late result still belongs to this row. The picture, the text and
			// the evolution label open EvolutionCardActivity, the last only for a logged-in user.
			viewHolder.em_content.setText(ToStringUtil.StringFilter(et
					.getContent()));
			viewHolder.em_goodNumber.setText(et.getGoodNumber() + "");
			// 更改点赞状态
			if (et.getIsGood().equals("赞")) {
				viewHolder.em_good.setImageResource(R.drawable.good);
				viewHolder.em_goodNumber.setTextColor(Color.GRAY);
			} else {
				viewHolder.em_good.setImageResource(R.drawable.good_select);
				viewHolder.em_goodNumber.setTextColor(Color.RED);
			}
			// 填充图片数据
			int imageWidth = 0;
			// Both stay 0 when the item has no image URL, and they are only read inside the branch
			// below.
			int imageHeigh = 0;
			// The row keeps the address of the picture it shows: a load started for the item it
			// showed before is ignored when it ends.
			viewHolder.em_image.setTag(et.getImageUrl());
			// An empty URL hides the picture, its progress bar and the zoom control.
			if (et.getImageUrl().length() > 0) {
				// 获取图片高度
				if (et.getImageHiegh() < 2000) {
					// 设置放大按钮不可用
					viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
					// Both height branches hide the zoom control and show the picture. They differ
					// only in that this branch, for heights below 2000, also makes the progress
					// bar visible when loading starts.
					viewHolder.em_image.setVisibility(View.VISIBLE);
					imageWidth = et.getImageWidth();
					imageHeigh = et.getImageHiegh();
					ImageSize imageSize;
					// A width of 0 would divide by zero in the height formula, so no target size
					// is passed in that case.
					if (imageWidth == 0) {
						imageSize = null;
					} else {
						// The target is the screen width, with the height scaled to keep the
						// aspect ratio; a 720 screen and a 500 by 1000 picture give 720 by 1440.
						imageSize = new ImageSize(getScreenWidth(),
								getScreenWidth() * imageHeigh / imageWidth);
					}
					// loadImage does not bind the result to a view, so the callbacks below must
					// set the bitmap themselves.
					imageLoader.loadImage(et.getImageUrl(), imageSize, options,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									viewHolder.em_image
											.setImageResource(R.drawable.image_loading_now);
									viewHolder.em_image_loading
											.setVisibility(View.VISIBLE);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									// The URI differs from the tag once the row has been rebound
									// to another item; the result is then dropped, so the row
									// keeps its current content.
									if (!imageUri.equals(viewHolder.em_image.getTag())) {
										return;
									}
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (!imageUri.equals(viewHolder.em_image.getTag())) {
										return;
									}
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image.setImageBitmap(loadedImage);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									if (!imageUri.equals(viewHolder.em_image.getTag())) {
										return;
									}
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
								}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									// Progress is shown as a whole percentage: 300 of 1200 bytes
									// gives 25.
									viewHolder.em_image_loading.setProgress(Math
											.round(100.0f * current / total));
								}
							});
				} else {
					// Pictures 2000 or more high take this path; its start callback only sets the
					// placeholder and leaves the progress bar as it was.
					viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
					viewHolder.em_image.setVisibility(View.VISIBLE);
					imageWidth = et.getImageWidth();
					imageHeigh = et.getImageHiegh();
					ImageSize mImageSize;
					if (imageWidth == 0) {
						mImageSize = null;
					} else {
						// The scaling is the same as above, and the height can be several screens
						// tall: a 720 screen and a 1000 by 4000 picture give 2880.
						mImageSize = new ImageSize(getScreenWidth(),
								getScreenWidth() * imageHeigh / imageWidth);
					}

					imageLoader.loadImage(et.getImageUrl(), mImageSize,
							options, new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									viewHolder.em_image
											.setImageResource(R.drawable.image_loading_now);
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									// This is the same stale-result check as in the branch above.
									if (!imageUri.equals(viewHolder.em_image.getTag())) {
										return;
									}
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									if (!imageUri.equals(viewHolder.em_image.getTag())) {
										return;
									}
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image.setImageBitmap(loadedImage);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									if (!imageUri.equals(viewHolder.em_image.getTag())) {
										return;
									}
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
								}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									viewHolder.em_image_loading.setProgress(Math
											.round(100.0f * current / total));
								}
							});
				}
			} else {
				viewHolder.em_image.setVisibility(View.GONE);
				viewHolder.em_image_loading.setVisibility(View.GONE);
				viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
			}
			// 设置点击监听
			viewHolder.rl_image_zoom_out
					.setOnClickListener(new OnClickListener() {
						// The zoom control opens the detail screen without a position extra,
						// unlike the taps on the picture and the text.
						@Override
						public void onClick(View v) {
							// 此处跳转到进化卡页面
							Intent yetXq = new Intent(context,
									EvolutionCardActivity.class);
							yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bundle = new Bundle();
							bundle.putSerializable("EmThing", et);
							yetXq.putExtras(bundle);
							context.startActivity(yetXq);
						}
					});
			viewHolder.em_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail screen opens only while isFling is false, after which isFling is
					// set false again.
					if (!isFling) {
						Intent yetXq = new Intent(context,
								EvolutionCardActivity.class);
						yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putSerializable("EmThing", et);
						bundle.putInt("position", position);
						yetXq.putExtras(bundle);
						context.startActivity(yetXq);
						isFling = false;
					}
				}
			});
			viewHolder.em_good.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点赞
					if (et.getIsGood().equals("赞")) {
						// This is the same local like as in the GIF row: 7 becomes 8 both on
						// screen and in the item, and then sendPraise posts it.
						viewHolder.em_good
								.setImageResource(R.drawable.good_select);
						// 此处点赞数本地+1
						viewHolder.em_goodNumber.setText((et
								.getGoodNumber() + 1) + "");
						viewHolder.em_goodNumber.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						sendPraise(et);
						notifyDataSetChanged();
						// 调用发赞接口
					}
				}
			});
			viewHolder.em_content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent yetXq = new Intent(context,
							EvolutionCardActivity.class);
					yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					yetXq.putExtras(bundle);
					context.startActivity(yetXq);

				}
			});
			viewHolder.em_envolution.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This is the same logged-in check as in the other rows; the position is
					// passed only on the logged-in path.
					if (App.USERID.length() > 0) {
						Intent yetXq = new Intent(context,
								EvolutionCardActivity.class);
						yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putSerializable("EmThing", et);
						bundle.putInt("position", position);
						yetXq.putExtras(bundle);
						context.startActivity(yetXq);
					} else {
						Intent yetXq = new Intent(context, LoginActivity.class);
						yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(yetXq);

					}

				}
			});

			// 给分享监听事件
			viewHolder.em_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup gets the item, so its collect and copy buttons act on this post.
					new PopupWindows(context, viewHolder.em_share, et);
				}
			});
		}

	}

	/**
	 * 复制数据
	 * 
	 * @param content
	 */
	@SuppressWarnings("deprecation")
	private void copy(String content) {
		// Uses the older android.text.ClipboardManager API, whose setText replaces the clipboard
		// contents with plain text.
		android.text.ClipboardManager cmb = (android.text.ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content);
	}

	/**
	 * 发布点赞数据接口
	 */
	public void sendPraise(final EmThing et) {
		// Posts one like for the item. Without a network connection it only shows a toast and
		// changes nothing, so a like the caller already applied locally stays. With a connection
		// it builds a JSON body and sends it asynchronously, and only the failure callback changes
		// the item again.
		if (NetWorkUtil.isNetworkAvailable(context)) {
			// 点赞成功，调用发布接口
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				// The body fields are the app version, the app's UUID, the post's content id and
				// an empty user id.
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", et.getContentId());
				obj.put("userId", "");
				// The JSON text is followed by a NUL character, so the body ends with a zero byte
				// after the closing brace.
				String jsonParams = obj.toString() + "\0";
				params = new RequestParams();
				// sendColloction posts to the same URL but sends a different value in this header.
				params.addHeader("tunnel-command", "0xFF001010");
				// 添加字符json数据流（android默认编码utf-8）
				params.setBodyEntity(new StringEntity(jsonParams, "utf-8"));
			} catch (JSONException e1) {
				// If building fails, params is still a RequestParams without this body, and the
				// request below is sent anyway.
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			// send returns at once, and the outcome arrives later through one of the two
			// callbacks.
			httpUtils.send(HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							// Rolls the local like back: a count shown as 13 after the tap returns
							// to 12, the state returns to the not-yet-liked literal, and then the
							// rows are rebound.
							et.setIsGood("赞");
							et.setGoodNumber(et.getGoodNumber() - 1);
							notifyDataSetChanged();
							ToastHelper.showToast(context, "请求失败");
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							// A null or empty reply is ignored.
							if (result != null && result.length() > 0) {// 表示接受到了服务器端的数据
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									// getString throws JSONException when code or message is
									// missing; it is caught below and only printed.
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									// A reply with code "0" and message BS_E_OK is recognised but
									// leads to no action, because the local like already shows it.
									if (code.equals("0")) {
										if (message.equals("BS_E_OK")) {// 表示服务器端点赞成功
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		} else {
			ToastHelper.showToast(context, "获取网络连接失败");
		}
	}

	/**
	 * 收藏数据接口
	 */
	public void sendColloction(EmThing et) {
		// Saves the post to the logged-in user's collection through the same URL as sendPraise.
		// The body carries the version, the content id and App.USERID. Results appear only as
		// toasts, and the item itself is never changed.
		if (NetWorkUtil.isNetworkAvailable(context)) {
			// 收藏成功，调用发布接口
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("contentId", et.getContentId());
				obj.put("userId", App.USERID);
				System.out.println("我的收藏"+App.USERID);
				String jsonParams = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001011");
				// 添加字符json数据流（android默认编码utf-8）
				params.setBodyEntity(new StringEntity(jsonParams, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							ToastHelper.showToast(context, "收藏失败");
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							if (result != null && result.length() > 0) {// 表示接受到了服务器端的数据
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									// Only two replies give feedback: code "0" with BS_E_OK shows
									// the success toast, and code "11" with BS_E_ALREADY_COLLECT
									// shows the already-collected toast; all other replies are
									// silent.
									if (code.equals("0")) {
										if (message.equals("BS_E_OK")) {// 表示服务器端收藏成功
											ToastHelper.showToast(context, "收藏成功");
										}
									} else if (code.equals("11") && message.equals("BS_E_ALREADY_COLLECT")) {
										ToastHelper.showToast(context, "该段子已被收藏");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
		} else {
			ToastHelper.showToast(context, "获取网络连接失败");
		}
	}

	/**
	 * Has no body, so calling it has no effect.
	 */
	public void closeReceiver() {
	}

	/**
	 * Reads the width from the default display, in pixels, on every call; each picture or GIF
	 * sizing above calls it twice.
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	/**
	 * Views of a text-and-picture row, looked up once in getView and kept in the row's tag, so a
	 * recycled row skips findViewById.
	 */
	public static class KiddingViewHolder {
		TextView em_content;
		TextView em_goodNumber;
		ImageView em_good;
		ImageView em_image;
		TextView em_share;
		ProgressBar em_image_loading;
		RelativeLayout rl_image_zoom_out;
		TextView em_envolution;
	}

	/**
	 * Views of a video row, kept in the row's tag like KiddingViewHolder.
	 */
	public static class VideoViewHolder {
		TextView video_content;
		TextView video_goodNumber;
		TextView video_share;
		ImageView video_image;
		ImageView video_start_btn;
		ImageView video_good;
		TextView video_envolution;
	}

	/**
	 * Views of a GIF row; getView builds a new one for every GIF row it returns.
	 */
	public static class GifViewHolder {
		TextView em_content_gif;
		TextView em_goodNumber_gif;
		ImageView em_good_gif;
		GifImageView em_image_gif;
		TextView em_share_gif;
		ProgressBar gif_image_loading;
		ImageView em_good_gif_loading;
		TextView em_envolution_gif;
	}

	/**
	 * An inner, non-static class, so its buttons can call the adapter's sendColloction and copy
	 * and use the adapter's context.
	 */
	public class PopupWindows extends PopupWindow {

		/**
		 * Builds and shows the popup in one step, so callers only need to construct it.
		 */
		public PopupWindows(final Context mContext, View parent,final EmThing et) {

			super(mContext);
			View view = View
					.inflate(mContext, R.layout.more_popupwindows, null);
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);

			// LayoutParams here is RelativeLayout.LayoutParams, and FILL_PARENT makes the popup as
			// large as the window it is shown in.
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.FILL_PARENT);
			// A background drawable is set so that, together with the outside-touchable flag
			// below, a touch outside the content dismisses the popup on older Android versions.
			setBackgroundDrawable(new BitmapDrawable());
			// Being focusable lets the popup take key events, so Back closes it.
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			// The popup appears at the bottom of the window holding the anchor view, and update
			// applies the settings made above.
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button collectButton = (Button) view.findViewById(R.id.btn_colloction);
			Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
			Button copyButton = (Button) view.findViewById(R.id.btn_copy);

			collectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collecting needs a logged-in user, otherwise LoginActivity opens; the popup
					// closes either way.
					if (App.USERID.length() > 0) {
						// 调用收藏接口
						sendColloction(et);
						dismiss();
					} else {
						Intent yetXq = new Intent(context, LoginActivity.class);
						yetXq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(yetXq);
						dismiss();
					}
				}
			});

			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			copyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 调用复制方法
					copy(et.getContent());
					// The raw content is copied, not the filtered text that the row displays.
					ToastHelper.showToast(context, "复制成功！");
					dismiss();
				}
			});
		}
	}

	// 截取数据
	private List<String> paserString(String str) {
		// Splits on "/" and drops empty pieces: "a//b/c.gif" gives "a", "b" and "c.gif", and an
		// empty string gives an empty list.
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(str, "/");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		return list;
	}
}
