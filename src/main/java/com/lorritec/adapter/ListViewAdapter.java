/*
 * Binds a list of EmThing posts to list rows in three layouts: a text-and-image row, a video row
 * and a GIF row, chosen from each post's content type. getView builds or reuses a row and fills
 * one of the shared holder fields, then passes that holder to the matching init method, which sets
 * text, like state, images and click handlers. Taps open a detail screen, a video screen, the
 * login screen or a share popup. A like tap first updates the row and the model, then sendPraise
 * posts it to the server and reverses it on a request failure. GIF files are read from a folder on
 * external storage when already present, otherwise downloaded.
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
import com.lorritec.utils.FileUtils;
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

import java.io.File;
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

public class ListViewAdapter extends BaseAdapter {

	/**
	 * These values are the view types handed to ListView and must stay between 0 and
	 * getViewTypeCount() - 1.
	 */
	final int TYPE_KIDDING = 0;
	final int TYPE_VIDEO = 1;
	final int TYPE_GIF = 2;

	/**
	 * Holders are fields, not locals, so each getView call overwrites them. They are only
	 * meaningful for the row being bound at that moment.
	 */
	private KiddingViewHolder kiddingHolder;
	private VideoViewHolder videoHolder;
	private GifViewHolder gifHolder;

	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private Activity context;
	private List<EmThing> EmThings;
	private AsyncHttpClient asyncHttpClient;
	private boolean isFling = false;
	private ZrcListView listView;
	private List<String> gifNames;
	/**
	 * Set from the last path segment of the current GIF row's URL. It keeps the value from the
	 * previous GIF row when a URL yields no segments.
	 */
	private String imageName;

	/**
	 * The list reference is kept, not copied, so changes the caller makes to it appear after
	 * notifyDataSetChanged.
	 */
	public ListViewAdapter(Activity con, List<EmThing> list) {
		imageLoader = ImageLoader.getInstance();
		context = con;
		EmThings = list;
		asyncHttpClient = new AsyncHttpClient();
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, at the cost of alpha.
		// cacheOnDisk keeps downloaded images across list redraws.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_now) // 设置图片在下载期间的显示图片
				.showImageOnFail(R.drawable.loading_fail) // 图片加载失败的显示图片
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) // 设置图片以如何的编码方式显示
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.cacheOnDisk(true)
				.build();
		// The image loader is configured here after the singleton was fetched above, so it is set
		// up before the first displayImage or loadImage call.
		App.initImageLoader(context);
		App.initACache(context);
	}

	@Override
	public int getCount() {
		// A non-negative size always returns itself, so this equals EmThings.size(). A null list
		// throws here.
		return EmThings.size() > 0 ? EmThings.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list.
		return EmThings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change whenever items are inserted or removed ahead of a
		// row.
		return position;
	}

	/**
	 * 条目类型数量
	 */
	@Override
	public int getViewTypeCount() {
		// Reports 4 while getItemViewType returns only 0, 1 or 2. ListView only requires every
		// returned type to be below this count.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Content types 1 and 2 map to TYPE_KIDDING, type 3 to TYPE_VIDEO and type 4 to TYPE_GIF.
		// Any other content type falls back to TYPE_KIDDING and is drawn as a text row.
		int type = TYPE_KIDDING;
		EmThing em = EmThings.get(position);
		if (em.getContentType() == 1 || em.getContentType() == 2) {
			type = TYPE_KIDDING;
		} else if (em.getContentType() == 3) {
			type = TYPE_VIDEO;
		} else if (em.getContentType() == 4) {
			type = TYPE_GIF;
		}
		return type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final EmThing et = EmThings.get(position);
		// The holder fields kiddingHolder, videoHolder and gifHolder are set by this switch and read
		// by the second switch. The two switches must stay in this order and keep the same type
		// cases.
		int type = getItemViewType(position);
		switch (type) {
			case TYPE_KIDDING:
				// convertView is ignored here, so each text row is inflated anew, even when
				// ListView offers a recycled view.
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
				convertView.setTag(kiddingHolder); // 设置标签
				break;
			case TYPE_VIDEO: {
				// Only video rows reuse a recycled row view. ListView passes back a convertView of
				// the same view type, so its tag is a VideoViewHolder. Text rows and GIF rows always
				// inflate a fresh layout.
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_video_01, null);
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
					convertView.setTag(videoHolder); // 设置标签
					// This break leaves the switch in the same way as the one below the else.
					break;
				} else {
					videoHolder = (VideoViewHolder) convertView.getTag();
				}
				break;
			}
			case TYPE_GIF:
				// GIF rows also ignore convertView and inflate a new layout on every bind.
				convertView = View.inflate(context, R.layout.item_gif_em_news, null);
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

		// There is no default case. getItemViewType only returns the three handled types, so every
		// row gets bound.
		switch (type) {
			case TYPE_KIDDING:
				initKiddingData(et, kiddingHolder, position);
				break;
			case TYPE_VIDEO:
				initVideoData(et, videoHolder, position);
				break;
			case TYPE_GIF:
				initGifData(et, gifHolder, position);
		}

		return convertView;
	}

	/**
	 * gif图片加载
	 * 
	 * @param et
	 * @param viewHolder
	 * @param position
	 */

	private void initGifData(final EmThing et, final GifViewHolder viewHolder,
			final int position) {
		// A null post leaves the freshly inflated row with its layout defaults.
		if (et != null) {

			viewHolder.em_content_gif.setText(ToStringUtil.StringFilter(et
					.getContent()));
			viewHolder.em_goodNumber_gif.setText(et.getGoodNumber() + "");
			// "赞" marks a post not yet liked. Any other value, such as "已赞", shows the liked icon
			// in red. A null isGood would throw here.
			if (et.getIsGood().equals("赞")) {
				viewHolder.em_good_gif.setImageResource(R.drawable.good);
				viewHolder.em_goodNumber_gif.setTextColor(Color.GRAY);
			} else {

				viewHolder.em_good_gif.setImageResource(R.drawable.good_select);
				viewHolder.em_goodNumber_gif.setTextColor(Color.RED);
			}

			// The image URL must be non-null. An empty URL hides both the GIF view and its
			// placeholder.
			if (et.getImageUrl().length() > 0) {

				// The URL is split on '/' and the last token becomes the file name. For example,
				// "x//y/z.gif" gives "x", "y", "z.gif", so imageName is "z.gif".
				if (paserString(et.getImageUrl()).size() > 0) {
					imageName = paserString(et.getImageUrl()).get(
							paserString(et.getImageUrl()).size() - 1);
				}
				// Placeholder and spinner are shown first. The cache branch swaps them for the
				// GIF, and the download branch hands these views to GifDownLoad.
				viewHolder.em_image_gif.setVisibility(View.GONE);
				viewHolder.em_good_gif_loading.setVisibility(View.VISIBLE);
				viewHolder.em_good_gif_loading
						.setImageResource(R.drawable.image_loading_now);
				viewHolder.gif_image_loading.setVisibility(View.VISIBLE);

				// 文件已经存在则直接取文件来设置，否则重新下载
				if (FileUtils.fileIsExists(imageName)) {
					try {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.em_image_gif
								.getLayoutParams();
						// The GIF is scaled to the full screen width while keeping its aspect
						// ratio. For example, a 1080-pixel screen and a 400x300 image give a
						// height of 1080*300/400 = 810. A width of 0 leaves the layout's height
						// untouched.
						if (et.getImageWidth() != 0) {
							layoutParams.height = (this.getScreenWidth()
									* et.getImageHiegh() / et.getImageWidth());
						}
						// The width is always set to the screen width, even when the height was
						// left unchanged because the image width is 0.
						layoutParams.width = this.getScreenWidth();
						viewHolder.em_image_gif.setLayoutParams(layoutParams);
						viewHolder.em_image_gif.setVisibility(View.VISIBLE);
						viewHolder.em_good_gif_loading
								.setVisibility(View.GONE);
						viewHolder.gif_image_loading.setVisibility(View.GONE);
						// The whole file is read into memory as bytes before the GifDrawable is
						// built. If reading fails, the views are already switched, so the row
						// shows an empty GIF area.
						GifDrawable gif = new GifDrawable(
								FileUtils.getBytesFromFile(new File("/sdcard/qsjh/gif/" + imageName)));
						viewHolder.em_image_gif.setBackgroundDrawable(gif);

					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				// 根据imageurl下载gif 图片
				else {

					// The same views and imageName are handed over so the downloader can fill this
					// row once the file arrives.
					new GifDownLoad(viewHolder.em_image_gif,
							viewHolder.gif_image_loading, et, context,
							viewHolder.em_good_gif_loading, imageName).downloadgif();
				}

			} else {
				viewHolder.em_image_gif.setVisibility(View.GONE);
				viewHolder.em_good_gif_loading.setVisibility(View.GONE);
			}

			// gif点击图片或者内容进入进化卡正文界面
			viewHolder.em_image_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					// The keys "EmThing" and "position" are what the detail screen receives.
					// Renaming them here breaks that handoff.
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

			viewHolder.em_good_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A like is counted only once. After the first tap the state becomes "已赞", and
					// later taps do nothing. The row and the model are updated before the request
					// is sent. sendPraise takes them back when the request fails.
					if (et.getIsGood().equals("赞")) {

						viewHolder.em_good_gif
								.setImageResource(R.drawable.good_select);
						viewHolder.em_goodNumber_gif.setText((et
								.getGoodNumber() + 1) + "");
						viewHolder.em_goodNumber_gif.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						sendPraise(et);
						// The redraw rebinds every visible row. Because GIF rows are re-inflated,
						// they run the file check again.
						notifyDataSetChanged();
					}
				}
			});

			viewHolder.em_content_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

			viewHolder.em_envolution_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty App.USERID sends the tap to LoginActivity instead of the detail
					// screen.
					if (App.USERID.length() > 0) {

						Intent intent = new Intent(context,
								EvolutionCardActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putSerializable("EmThing", et);
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});

			viewHolder.em_share_gif.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The share popup is given this row's share view as its anchor, plus the post.
					new PopupWindows(context, viewHolder.em_share_gif, et);
				}
			});
		}
	}

	/**
	 * Video rows are the only recycled rows, so this method must reset every view and listener on
	 * each bind. Otherwise a reused row would keep the previous post's state.
	 */
	@SuppressLint("NewApi")
	private void initVideoData(final EmThing et, final VideoViewHolder viewHolder,
			final int position) {
		if (et != null) {

			viewHolder.video_content.setText(ToStringUtil.StringFilter(et
					.getContent()));
			viewHolder.video_goodNumber.setText(et.getGoodNumber() + "");
			if (et.getIsGood().equals("赞")) {
				viewHolder.video_good.setImageResource(R.drawable.good);
				viewHolder.video_goodNumber.setTextColor(Color.GRAY);
			} else {

				viewHolder.video_good.setImageResource(R.drawable.good_select);
				viewHolder.video_goodNumber.setTextColor(Color.RED);
			}
			// 图片加载
			if (et.getImageUrl().length() > 0) {
				// displayImage ties the request to the ImageView, so a recycled row ends up
				// showing the URL it was last bound to.
				imageLoader.displayImage(et.getImageUrl(), viewHolder.video_image,
						options);
			} else {
				// Without a URL, a fixed drawable replaces whatever image a recycled row still
				// held.
				viewHolder.video_image.setImageResource(R.drawable.mytest);
			}
			// 点击播放按钮进入视频界面
			if (et.getVideoUrl().length() > 0) {
				viewHolder.video_start_btn
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								Intent intent = new Intent(context,
										VideoTestActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Bundle bundle = new Bundle();
								// Video screens receive only the post, without a position.
								bundle.putSerializable("EmThing", et);
								intent.putExtras(bundle);
								context.startActivity(intent);
							}
						});
			} else {
				// Clearing the listener stops a recycled row from still opening the previous
				// post's video.
				viewHolder.video_start_btn.setOnClickListener(null);
			}

			viewHolder.video_content.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							VideoTestActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			viewHolder.video_good.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same one-time like as the other row types. After the first tap the state is
					// "已赞", and sendPraise reverses it if the request fails.
					if (et.getIsGood().equals("赞")) {

						viewHolder.video_good
								.setImageResource(R.drawable.good_select);
						viewHolder.video_goodNumber.setText((et
								.getGoodNumber() + 1) + "");
						viewHolder.video_goodNumber.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						sendPraise(et);
						notifyDataSetChanged();
					}
				}
			});

			viewHolder.video_envolution.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty App.USERID sends the tap to LoginActivity instead of the video
					// screen.
					if (App.USERID.length() > 0) {

						Intent intent = new Intent(context,
								VideoTestActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putSerializable("EmThing", et);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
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
	 * 普通条目加载，图片按屏幕宽度缩放后加载
	 * 
	 * @param et
	 * @param viewHolder
	 * @param position
	 */
	private void initKiddingData(final EmThing et, final KiddingViewHolder viewHolder,
			final int position) {
		// A null post leaves the freshly inflated text row as it was inflated.
		if (et != null) {

			viewHolder.em_content.setText(ToStringUtil.StringFilter(et
					.getContent()));
			viewHolder.em_goodNumber.setText(et.getGoodNumber() + "");
			if (et.getIsGood().equals("赞")) {
				viewHolder.em_good.setImageResource(R.drawable.good);
				viewHolder.em_goodNumber.setTextColor(Color.GRAY);
			} else {

				viewHolder.em_good.setImageResource(R.drawable.good_select);
				viewHolder.em_goodNumber.setTextColor(Color.RED);
			}
			if (et.getImageUrl().length() > 0) {
				// Images under 2000 pixels high and taller ones follow the same steps. The only
				// difference is that the tall branch does not show the spinner when loading
				// starts.
				if (et.getImageHiegh() < 2000) {
					viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
					viewHolder.em_image.setVisibility(View.VISIBLE);
					ImageSize imageSize;
					if (et.getImageWidth() == 0) {
						imageSize = null;
					} else {
						// The target size fills the screen width and keeps the aspect ratio. For
						// example, a 1080-pixel screen and a 600x900 image give 1080x1620. A width
						// of 0 passes a null size instead.
						imageSize = new ImageSize(this.getScreenWidth(),
								this.getScreenWidth() * et.getImageHiegh()
										/ et.getImageWidth());
					}
					// loadImage is not bound to a view, so the listener below places the bitmap
					// into the holder captured for this row.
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
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageBitmap(loadedImage);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
								}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									// Progress is a whole percent. For example, 512 of 2048 bytes
									// gives round(25.0) = 25. A total of 0 makes the float
									// division NaN or Infinity, which Math.round turns into 0 or
									// Integer.MAX_VALUE.
									viewHolder.em_image_loading
											.setProgress(Math.round(100.0f * current
													/ total));
								}
							});
				} else {
					viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
					viewHolder.em_image.setVisibility(View.VISIBLE);
					ImageSize mImageSize;
					if (et.getImageWidth() == 0) {
						mImageSize = null;
					} else {
						mImageSize = new ImageSize(this.getScreenWidth(),
								this.getScreenWidth() * et.getImageHiegh()
										/ et.getImageWidth());
					}
					imageLoader.loadImage(et.getImageUrl(), mImageSize, options,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
									// Unlike the shorter-image branch, the spinner's visibility is
									// not changed when loading starts.
									viewHolder.em_image
											.setImageResource(R.drawable.image_loading_now);

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageBitmap(loadedImage);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									viewHolder.em_image_loading
											.setVisibility(View.GONE);
									viewHolder.em_image
											.setImageResource(R.drawable.loading_fail);
								}
							}, new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									viewHolder.em_image_loading
											.setProgress(Math.round(100.0f * current
													/ total));
								}
							});
				}
			} else {
				// With no image URL, the image, its spinner and the zoom-out layout are all
				// hidden, so only text remains.
				viewHolder.em_image.setVisibility(View.GONE);
				viewHolder.em_image_loading.setVisibility(View.GONE);
				viewHolder.rl_image_zoom_out.setVisibility(View.GONE);
			}

			// Opens the detail screen with the post but no position, unlike the other detail taps
			// in this row.
			viewHolder.rl_image_zoom_out.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

			viewHolder.em_image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps open the detail screen only while isFling is false.
					if (!isFling) {

						Intent intent = new Intent(context,
								EvolutionCardActivity.class);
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

			viewHolder.em_good.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (et.getIsGood().equals("赞")) {

						viewHolder.em_good
								.setImageResource(R.drawable.good_select);
						viewHolder.em_goodNumber.setText((et.getGoodNumber() + 1)
								+ "");
						viewHolder.em_goodNumber.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						sendPraise(et);
						notifyDataSetChanged();
					}
				}
			});

			// Tapping the text opens the same detail screen as tapping the image.
			viewHolder.em_content.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							EvolutionCardActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					bundle.putInt("position", position);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

			// An empty App.USERID sends the tap to LoginActivity instead of the detail screen.
			viewHolder.em_envolution.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (App.USERID.length() > 0) {

						Intent intent = new Intent(context,
								EvolutionCardActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Bundle bundle = new Bundle();
						bundle.putSerializable("EmThing", et);
						bundle.putInt("position", position);
						intent.putExtras(bundle);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			});

			viewHolder.em_share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new PopupWindows(context, viewHolder.em_share, et);
				}
			});
		}
	}

	/**
	 * Takes a post whose like the caller has already applied. When offline, only a toast is shown
	 * and the applied like stays in the model.
	 */
	public void sendPraise(final EmThing et) {
		if (NetWorkUtil.isNetworkAvailable(context)) {

			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				// The body carries the app version, the app UUID and the post id. userId is sent
				// as an empty string.
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", et.getContentId());
				obj.put("userId", "");
				// 请求体以 \0 结尾
				String str = obj.toString() + "\0";
				params = new RequestParams();
				// The "tunnel-command" header selects the server operation, since both requests in
				// this class go to the same Url.URL_HEAD.
				params.addHeader("tunnel-command", "0xFF001010");
				params.setBodyEntity(new StringEntity(str, "utf-8"));
			} catch (JSONException e1) {
				// A failure while building the body is only printed, and the POST below is still
				// sent with the bare params from above.
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// Reverses what the click handler did, setting the state back to "赞"
							// and the count down by one, then redraws the rows.
							et.setIsGood("赞");
							et.setGoodNumber(et.getGoodNumber() - 1);
							notifyDataSetChanged();
							ToastHelper.showToast(context, "请求失败");
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {

							// An empty or null body is ignored. A missing "code" or "message" key
							// throws JSONException, which is caught and printed.
							String result = response.result;
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									// A "0" / "BS_E_OK" reply needs no action because the like was
									// already applied. Any other reply also leaves it in place.
									if (code.equals("0")) {
										if (message.equals("BS_E_OK")) {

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
	 * Uses the same request pattern as sendPraise with a different command header. This body
	 * includes App.USERID and leaves out the app UUID.
	 */
	public void sendColloction(EmThing et) {
		if (NetWorkUtil.isNetworkAvailable(context)) {

			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {

				obj.put("version", App.getApplication().currentVersion);
				obj.put("contentId", et.getContentId());
				obj.put("userId", App.USERID);
				System.out.println("我的收藏" + App.USERID);
				String str = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001011");
				params.setBodyEntity(new StringEntity(str, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							// A failed request only shows a toast, because nothing was changed
							// beforehand.
							ToastHelper.showToast(context, "收藏失败");
						}

						@Override
						public void onSuccess(ResponseInfo<String> response) {

							String result = response.result;
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									// Only two replies show a toast: code "0" with "BS_E_OK", and
									// code "11" with "BS_E_ALREADY_COLLECT". Other replies are
									// silent.
									if (code.equals("0")) {
										if (message.equals("BS_E_OK")) {
											ToastHelper.showToast(context,
													"收藏成功");
										}
									} else if (code.equals("11")) {
										if (message
												.equals("BS_E_ALREADY_COLLECT")) {
											ToastHelper.showToast(context,
													"该段子已被收藏");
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

	public void closeReceiver() {

	}

	/**
	 * Stored as the row's tag. Fields are package-private and filled once per inflate in getView.
	 */
	public static class KiddingViewHolder {
		TextView em_content; // 内容文字
		TextView em_goodNumber; // 好笑数量
		ImageView em_good; // 好笑按钮
		ImageView em_image; // 图片信息
		ProgressBar em_image_loading; // 图片加载进度条
		TextView em_share; // 分享按钮
		/**
		 * Always hidden by initKiddingData, though it still gets a click listener.
		 */
		RelativeLayout rl_image_zoom_out;
		TextView em_envolution;// 通过进化卡进入评论界面
	}

	public static class VideoViewHolder {
		TextView video_content; // 内容文字
		TextView video_goodNumber; // 好笑数量
		ImageView video_good; // 好笑按钮
		ImageView video_image; // 视频图片
		ImageView video_start_btn; // 视频播放按钮
		TextView video_share; // 分享按钮
		TextView video_envolution;// 通过进化卡进入评论界面
	}

	public static class GifViewHolder {
		TextView em_content_gif; // 内容文字
		TextView em_goodNumber_gif; // 好笑数量
		ImageView em_good_gif; // 好笑图片按钮
		/**
		 * Shows the decoded GIF as its background drawable once the file is available.
		 */
		GifImageView em_image_gif; // 好笑gif图片
		ProgressBar gif_image_loading; // 加载进度条
		TextView em_share_gif; // 分享按钮
		/**
		 * An ImageView that shows the loading drawable while the GIF is read or downloaded.
		 */
		ImageView em_good_gif_loading;
		TextView em_envolution_gif;// 通过进化卡进入评论界面
	}

	/**
	 * 获取屏幕宽度
	 */
	private int getScreenWidth() {
		// Gives the current display's width in pixels, which changes with rotation. It is queried
		// on every bind rather than cached.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int width = wm.getDefaultDisplay().getWidth();
		return width;
	}

	/**
	 * 数据分割打散
	 * 
	 * @param str
	 * @return
	 */
	private java.util.List<String> paserString(String str) {
		// StringTokenizer skips empty tokens, so an empty string or one made only of '/' returns
		// an empty list.
		java.util.List<String> reuslt = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(str, "/");
		while (st.hasMoreTokens()) {
			reuslt.add(st.nextToken());
		}
		return reuslt;
	}

	/**
	 * GIF图片下载
	 * 
	 * @param em
	 * @param gifname
	 */
	public void downloadgif(EmThing em, String gifname) {

		// Saves the post's image URL to the same folder initGifData reads, under the given name.
		HttpUtils http = new HttpUtils();
		// The download target path matches the folder that initGifData checks before deciding
		// whether to download.
		http.download(em.getImageUrl(), "/sdcard/qsjh/gif/" + gifname,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						super.onLoading(total, current, isUploading);
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						// Logs the saved file's path. Nothing else is done with the result.
						System.out.println(responseInfo.result.toString());
						File f = new File(responseInfo.result.toString());

					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

}
