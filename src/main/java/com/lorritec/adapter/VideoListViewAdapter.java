/*
 * Binds a list of EmThing items to recycled list rows, showing each item's text, praise count and
 * cover image, and wires taps to player, detail, share and praise actions. getView inflates or
 * reuses a row and caches its widgets in a ViewHolder, then initData fills that row from the item
 * at the same position. A praise tap changes the item in place and redraws the list, then
 * sendPraise posts to Url.URL_HEAD; if the request fails, the item's praise state and count are
 * rolled back. sendColloction posts a collection request the same way and only reports failures
 * with a toast. The adapter keeps the caller's list reference, so later changes to that list show
 * after notifyDataSetChanged.
 */
package com.lorritec.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.common.Url;
import com.lorritec.ui.R;
import com.lorritec.ui.VideoEvolutionActivity;
import com.lorritec.ui.VideoPlayerActivity;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ToastHelper;
import com.lorritec.widget.PopupWindows;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.ZrcListView;

@SuppressLint("NewApi")
public class VideoListViewAdapter extends BaseAdapter {
	/**
	 * The Activity is used to inflate rows, start activities, reach the clipboard service and show
	 * toasts.
	 */
	private Activity context;
	/**
	 * Read by position in getCount, getItem and getView; praise clicks and failed requests change
	 * these items in place.
	 */
	private List<EmThing> EmThings;// 数据源
	private ZrcListView listView;
	private MediaController mMediaCtrl;
	private int currentIndex = 0;
	private boolean isPlay = false;
	private boolean isStop = false;

	/**
	 * Holds the widgets of one inflated row and is stored as that row's tag, so a reused row skips
	 * the findViewById lookups.
	 */
	public static class ViewHolder {
		TextView video_content;
		TextView video_goodNumber;
		TextView video_share;
		ImageView video_image;
		ImageView video_start_btn;
		ImageView video_good;
		TextView video_envolution;
	}

	/**
	 * Built once in the constructor and shared by every displayImage call: stub, empty-URI and
	 * failure images, exact stretched scaling, RGB_565 bitmaps, and memory and disk caching.
	 */
	DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * 构造方法
	 * 
	 * @param con
	 *            上下文对象
	 */
	public VideoListViewAdapter(Activity con, List<EmThing> list) {
		this.context = con;
		EmThings = list;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)
				.showImageForEmptyUri(com.ant.liao.R.drawable.icon)
				.showImageOnFail(R.drawable.myicon1)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc()
				.build();
		// Runs before any row is bound, so whatever image loader setup App.initImageLoader does
		// comes before the first displayImage call in initData.
		App.initImageLoader(context);
	}

	public int getCount() {
		return EmThings.size();
	}

	public Object getItem(int position) {
		return EmThings.get(position);
	}

	/**
	 * The id is just the position, so an item's id changes when items are inserted or removed
	 * ahead of it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final EmThing et = EmThings.get(position);
		// A null convertView means no row is available for reuse, so a new row is inflated and its
		// ViewHolder is attached as its tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_video_01, null);

			viewHolder = new ViewHolder();
			viewHolder.video_content = (TextView) convertView
					.findViewById(R.id.video_content_01);
			viewHolder.video_goodNumber = (TextView) convertView
					.findViewById(R.id.video_good_number_01);
			viewHolder.video_image = (ImageView) convertView
					.findViewById(R.id.video_image_01);
			viewHolder.video_share = (TextView) convertView
					.findViewById(R.id.video_share_01);
			viewHolder.video_start_btn = (ImageView) convertView
					.findViewById(R.id.video_start_btn_01);
			viewHolder.video_good = (ImageView) convertView
					.findViewById(R.id.video_good_01);
			viewHolder.video_envolution = (TextView) convertView
					.findViewById(R.id.video_envolution_01);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// New and reused rows both pass through here, so initData has to reset every widget state
		// on each bind, or a reused row keeps values from its previous item.
		initData(et, viewHolder, position);
		return convertView;
	}

	/**
	 * 初始化数据
	 */
	@SuppressLint("NewApi")
	private void initData(final EmThing et, final ViewHolder viewHolder,
			int position) {
		// A null item leaves the row untouched, so a reused row keeps showing its earlier item.
		if (et != null) {
			viewHolder.video_content.setText(et.getContent());
			viewHolder.video_goodNumber.setText(et.getGoodNumber() + "");
			// "赞" means not yet praised and gives the plain icon with a gray count; any other
			// value, "已赞" included, gives the selected icon with a red count. A null isGood throws
			// here.
			if (et.getIsGood().equals("赞")) {
				viewHolder.video_good.setImageResource(R.drawable.good);
				viewHolder.video_goodNumber.setTextColor(Color.GRAY);
			} else {
				viewHolder.video_good.setImageResource(R.drawable.good_select);
				viewHolder.video_goodNumber.setTextColor(Color.RED);
			}
			// An empty URL shows the local mytest drawable; a null URL throws.
			if (et.getImageUrl().length() > 0) {
				imageLoader.displayImage(et.getImageUrl(),
						viewHolder.video_image, options);
			} else {
				viewHolder.video_image.setImageResource(R.drawable.mytest);
			}
			// Without a video URL the play button does nothing.
			if (et.getVideoUrl().length() > 0) {
				viewHolder.video_start_btn
						.setOnClickListener(new OnClickListener() {
							@SuppressLint("NewApi")
							@Override
							public void onClick(View v) {

								Intent intent = new Intent(context,
										VideoPlayerActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Bundle bundle = new Bundle();
								// All three launch handlers pass the whole item under the same key
								// "EmThing".
								bundle.putSerializable("EmThing", et);
								intent.putExtras(bundle);
								context.startActivity(intent);
							}
						});
			} else {
				// The listener is cleared because a reused row may still hold the play handler of
				// an item that had a video.
				viewHolder.video_start_btn.setOnClickListener(null);
			}

			viewHolder.video_content.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context,
							VideoEvolutionActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			// Only an item still marked "赞" reacts, so a second tap on an already praised item
			// does nothing.
			viewHolder.video_good.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (et.getIsGood().equals("赞")) {
						viewHolder.video_good
								.setImageResource(R.drawable.good_select);
						// The shown count is the old value plus one before setGoodNumber runs:
						// with goodNumber 5, the text becomes "6", then the item is set to 6 and
						// "已赞".
						viewHolder.video_goodNumber.setText(et.getGoodNumber()
								+ 1 + "");
						viewHolder.video_goodNumber.setTextColor(Color.RED);
						et.setIsGood("已赞");
						et.setGoodNumber(et.getGoodNumber() + 1);
						sendPraise(et);
						// The direct widget updates above show the change at once; this redraw
						// rebinds the rows from the updated items.
						notifyDataSetChanged();
					}
				}
			});

			viewHolder.video_envolution.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context,
							VideoEvolutionActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle bundle = new Bundle();
					bundle.putSerializable("EmThing", et);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});

			// 弹出popupwindows
			viewHolder.video_share.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The popup is not kept in a field; it receives the share view and the item.
					new PopupWindows(context, viewHolder.video_share, et);
				}
			});
		}
	}

	/**
	 * 复制文本到剪贴板
	 */
	@SuppressWarnings("deprecation")
	private void copy(String content) {
		// Uses the older android.text.ClipboardManager and copies plain text only.
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content);
	}

	/**
	 * Posts a praise for the item's contentId with an empty userId. Without a network connection
	 * it only shows a toast and sends nothing; a request that fails takes the praise back.
	 */
	public void sendPraise(final EmThing et) {
		// Without a network, the praise that the click handler already applied stays in place,
		// because only onFailure reverts it.
		if (NetWorkUtil.isNetworkAvailable(context)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.currentVersion);
				obj.put("appUUID", App.AppUUId);
				System.out.println(App.AppUUId);
				obj.put("contentId", et.getContentId());
				obj.put("userId", "");

				// The body is the JSON text followed by one NUL character, sent as UTF-8, for
				// example {"version":…,"appUUID":…,"contentId":"42","userId":""} followed by \0.
				String json = obj.toString() + '\0';
				params = new RequestParams();
				// sendPraise and sendColloction post to the same URL and differ in this header
				// value and in their payload fields.
				params.addHeader("tunnel-command", "0xFF001010");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();

			// The send is asynchronous, and this method returns before either callback runs.
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("result>>>>>>>"+result);
							// A reply with code "0" and "BS_E_OK" does nothing more, and any other
							// reply is ignored too, so only a transport failure undoes the praise.
							// A reply missing either key throws JSONException, which is caught and
							// printed.
							if (result != null && result.length() > 0) {
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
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
							// This reverses the click handler's change: a count raised from 5 to 6
							// goes back to 5, the state returns to "赞", and the row's plain icon
							// comes back on redraw.
							et.setIsGood("赞");
							et.setGoodNumber(et.getGoodNumber() - 1);
							notifyDataSetChanged();
							ToastHelper.showToast(context, "请求失败");
						}
					});
		} else {
			ToastHelper.showToast(context, "获取网络连接失败");
		}
	}

	/**
	 * Builds the request like sendPraise, but with App.USERID as the user and no appUUID. It
	 * leaves the item unchanged and shows "收藏失败" when the code is not "0", the message is not
	 * "BS_E_OK", or the request fails.
	 */
	public void sendColloction(final EmThing et) {
		if (NetWorkUtil.isNetworkAvailable(context)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.currentVersion);
				obj.put("contentId", et.getContentId());
				obj.put("userId", App.USERID);
				String json = obj.toString() + '\0';
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001011");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();

			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							// An empty or null reply shows no toast.
							if (result != null && result.length() > 0) {
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									if (code.equals("0")) {
										if (message.equals("BS_E_OK")) {
										} else {
											ToastHelper.showToast(context,
													"收藏失败");
										}
									} else {
										ToastHelper.showToast(context,
												"收藏失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ToastHelper.showToast(context, "收藏失败");
						}
					});
		} else {
			ToastHelper.showToast(context, "获取网络连接失败");
		}
	}
}
