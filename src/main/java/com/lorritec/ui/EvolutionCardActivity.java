/*
 * Shows one item passed in through the launching Intent, with its comment list below it, and lets
 * the user post a comment, praise the item, share it or open its image. onCreate reads the extras,
 * builds the image options and sends the first comment fetch; it then binds the views, fills the
 * header from the item and wires the click handlers, and onResume fetches the comments again.
 * Every request is a POST to Url.URL_HEAD with a JSON body ending in a NUL character, and a
 * tunnel-command header selects the operation. getEvolution replaces the shared datas list,
 * LoadMoreData appends to it after the last comment id, and isLoadMore keeps page requests from
 * overlapping.
 */
package com.lorritec.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorritec.R;
import com.lorritec.adapter.EvolutionListViewAdapter;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.bean.Evolution;
import com.lorritec.common.Url;
import com.lorritec.utils.DialogHelper;
import com.lorritec.utils.FileUtils;
import com.lorritec.utils.GifDownLoad;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.StringParseUtils;
import com.lorritec.utils.ToastHelper;
import com.lorritec.widget.CircleImageView;
import com.lorritec.widget.ListViewForScrollView;
import com.lorritec.widget.PopupWindows;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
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

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * A single onClick serves all seven views that initEvent registers, and it switches on the view
 * id.
 */
public class EvolutionCardActivity extends BaseActivity implements View.OnClickListener {
	private ListViewForScrollView lv;
	private EvolutionListViewAdapter adapter;
	/**
	 * The adapter is given this same list object, so every clear or add here must be followed by
	 * notifyDataSetChanged. Pinned entries come first, then ordinary ones.
	 */
	private List<Evolution> datas = new ArrayList<Evolution>();
	private ImageView back;// 返回
	private TextView send;// 评论按钮
	private EditText contentEdit;
	private GifImageView img_gif;
	private ImageView em_image, em_good;
	private TextView em_share, em_envolution;
	private TextView em_content, em_goodNumber;
	private TextView em_loginTime, em_userName;
	private CircleImageView em_userIcon;
	private EmThing em;
	private int position;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Handler handler;
	private HttpHandler loadMoreRequest;// 加载更多
	private AsyncHttpClient asyncHttpClient;
	/**
	 * The last element that StringParseUtils.paserString returns for the image URL. It is used
	 * both for the local existence check and as the file name read from the gif directory.
	 */
	private String imageName;
	private ProgressBar progress;
	private PullToRefreshScrollView scro;
	private Handler mHandler = new Handler();
	/**
	 * True means a page request may start. LoadMoreData clears it before sending, and every
	 * outcome of that call sets it back.
	 */
	private boolean isLoadMore = true; // 是否加载结束，最后一条
	// 常规图片加载配置
	DisplayImageOptions options;
	DisplayImageOptions options2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evolution_card);
		// The caller must put a serializable EmThing under the key "EmThing". initData and
		// initEmThing read it at once without a null check.
		em = (EmThing) getIntent().getSerializableExtra("EmThing");
		position = getIntent().getIntExtra("position", 0);
		// options stretches the decoded image to exactly the requested target size. RGB_565 uses 2
		// bytes per pixel instead of 4, and the download is cached on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading_now)
				.showImageOnFail(R.drawable.loading_fail).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
		// Same as options, except that ImageScaleType.NONE keeps the decoded size.
		options2 = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading_now)
				.showImageOnFail(R.drawable.loading_fail).imageScaleType(ImageScaleType.NONE)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
		// Runs before initEmThing, which makes the loadImage calls on the shared imageLoader.
		App.initImageLoader(this);
		asyncHttpClient = new AsyncHttpClient();
		// This only sends the request. Its callback uses adapter, which initEvent creates further
		// down, and this works because xUtils delivers the reply on the main thread after onCreate
		// has returned.
		initData();// 先获取网络数据
		initUI();
		initEmThing();
		initEvent();
	}

	// 初始化UI
	private void initUI() {
		progress = (ProgressBar) findViewById(R.id.loading_prograss_evolution);
		back = (ImageView) this.findViewById(R.id.btn_evolution_back);
		send = (TextView) findViewById(R.id.btn_evolution);
		contentEdit = (EditText) this.findViewById(R.id.evolution_edit);
		// With long click off, the selection and paste menu is not offered.
		contentEdit.setLongClickable(false);
		// The filter drops an inserted chunk only when it is exactly one space. A typed space is
		// therefore discarded, but a chunk such as "a b" passes unchanged because it does not
		// equal " ".
		contentEdit.setFilters(new InputFilter[] { new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				return source.equals(" ") ? "" : source;
			}
		} });
		em_content = (TextView) this.findViewById(R.id.ev_content);
		em_goodNumber = (TextView) this.findViewById(R.id.ev_good_number);
		img_gif = (GifImageView) findViewById(R.id.ev_gif_image);
		em_image = (ImageView) this.findViewById(R.id.ev_image);
		em_share = (TextView) this.findViewById(R.id.ev_share);
		em_good = (ImageView) this.findViewById(R.id.ev_good);
		em_envolution = (TextView) this.findViewById(R.id.ev_envolution);
		handler = new Handler();
		lv = (ListViewForScrollView) this.findViewById(R.id.lv);
		scro = (PullToRefreshScrollView) this.findViewById(R.id.pull_refresh_scrollview);
		// Only pulling up from the bottom of the scroll view triggers the refresh, and that
		// refresh goes to loadMore.
		scro.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		scro.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMore();
			}
		});
	}

	// 初始化事件
	private void initEvent() {
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		em_good.setOnClickListener(this);
		em_share.setOnClickListener(this);
		em_image.setOnClickListener(this);
		img_gif.setOnClickListener(this);
		em_envolution.setOnClickListener(this);
		adapter = new EvolutionListViewAdapter(this, datas, em);
		lv.setAdapter(adapter);
	}

	/**
	 * Fills the header from em and takes one of three image paths: a GIF already on disk, a GIF
	 * fetched by GifDownLoad, or a still image loaded through ImageLoader. An empty URL just hides
	 * the progress bar.
	 */
	private void initEmThing() {
		em_content.setText(em.getContent());
		em_goodNumber.setText(em.getGoodNumber() + "");
		// 加载图片用
		if (em.getImageUrl().length() > 0) {
			em_image.setVisibility(View.VISIBLE);
			// The test matches ".gif" anywhere in the URL, not only at its end.
			if (em.getImageUrl().contains(".gif")) {
				// paserString is called up to three times with the same URL. If it returns an
				// empty list, imageName keeps whatever value it already had.
				if (StringParseUtils.paserString(em.getImageUrl()).size() > 0) {
					imageName = StringParseUtils.paserString(em.getImageUrl()).get(
							StringParseUtils.paserString(em.getImageUrl()).size() - 1);
				}
				em_image.setImageResource(R.drawable.image_loading_now);
				// 如果gif图存在本地
				if (FileUtils.fileIsExists(imageName)) {
					try {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) img_gif.getLayoutParams(); // 取控件当前的布局参数
								// The GIF view is scaled to the full screen width with its aspect
								// ratio kept. For example, a 500x750 image on a 1080 px wide
								// screen gets a height of 1080*750/500 = 1620. A zero width keeps
								// the layout's height rather than dividing by zero.
								if (em.getImageWidth() != 0) {
									layoutParams.height = getScreenWidth() * em.getImageHiegh() / em.getImageWidth();// 控件的高强制设置
								}
								layoutParams.width = getScreenWidth();
								img_gif.setLayoutParams(layoutParams); // 使设置好的布局参数应用到控件

						// The GIF view is shown and the still image and progress bar are hidden
						// before decoding. If reading or decoding throws IOException, the GIF view
						// stays visible with no drawable.
						img_gif.setVisibility(View.VISIBLE);
						em_image.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						// The whole file is read into memory and decoded from those bytes.
						GifDrawable gif = new GifDrawable(FileUtils.getBytesFromFile(new File("/sdcard/qsjh/gif/"
								+ imageName)));
						img_gif.setBackgroundDrawable(gif);
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					// 下载gif图到本地
					new GifDownLoad(img_gif, progress,em, this, em_image, imageName)
							.downloadgif();
				}
			} else { // 加载图片
				img_gif.setVisibility(View.GONE);
				em_image.setVisibility(View.VISIBLE);
				// 图片高度大于2000
				if (em.getImageHiegh() > 2000) {
					ImageSize mImageSize;
					// A zero width would divide by zero, so null is passed and the target size is
					// left to ImageLoader. Otherwise the size fits the screen width, for example a
					// 720x3000 image on a 1080 px screen becomes 1080x4500.
					if (em.getImageWidth() == 0) {
						mImageSize = null;
					} else {
						mImageSize = new ImageSize(getScreenWidth(), getScreenWidth() * em.getImageHiegh()
								/ em.getImageWidth());
					}

					imageLoader.loadImage(em.getImageUrl(), mImageSize, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							em_image.setImageResource(R.drawable.image_loading_now);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							progress.setVisibility(View.GONE);
							em_image.setImageResource(R.drawable.loading_fail);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progress.setVisibility(View.GONE);
							em_image.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							progress.setVisibility(View.GONE);
							em_image.setImageResource(R.drawable.loading_fail);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							// The percentage uses float arithmetic: 300 of 1200 bytes gives
							// round(25.0) = 25. A zero total yields NaN or Infinity rather than an
							// exception.
							progress.setProgress(Math.round(100.0f * current / total));
						}
					});
				} else {
					ImageSize imageSize;
					if (em.getImageWidth() == 0) {
						imageSize = null;
					} else {
						imageSize = new ImageSize(getScreenWidth(), getScreenWidth() * em.getImageHiegh()
								/ em.getImageWidth());
					}
					imageLoader.loadImage(em.getImageUrl(), imageSize, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							em_image.setImageResource(R.drawable.image_loading_now);
							// The progress bar is made visible here because this branch relies on
							// it.
							progress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							em_image.setImageResource(R.drawable.loading_fail);
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progress.setVisibility(View.GONE);
							em_image.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							progress.setVisibility(View.GONE);
							em_image.setImageResource(R.drawable.loading_fail);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							progress.setProgress(Math.round(100.0f * current / total));
						}
					});
				}

			}
		} else {
			progress.setVisibility(View.GONE);
		}
		// Only the exact string "赞" counts as not yet praised. Any other value, such as the "已赞"
		// that onClick sets, shows the selected icon and red count.
		if (em.getIsGood().equals("赞")) {
			em_good.setImageResource(R.drawable.good);
			em_goodNumber.setTextColor(Color.GRAY);
		} else {
			em_good.setImageResource(R.drawable.good_select);
			em_goodNumber.setTextColor(Color.RED);
		}
	}

	// 初始化数据
	private void initData() {
		getEvolution();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.btn_evolution:
			send();
			break;
		case R.id.ev_image:
			// Both heights are in pixels. An image 2400 px tall on a 1920 px screen opens the
			// long-image viewer, which receives only the URL, while shorter ones pass the whole em
			// to PicViewActivity.
			if (em.getImageHiegh()>getScreenHeigh()) {
				intent = new Intent(this, PicViewForLongIamgeActivity.class);
				bundle = new Bundle();
				bundle.putString("imageUrl", em.getImageUrl());
				intent.putExtras(bundle);
				startActivity(intent);
			}else {
				intent = new Intent(this, PicViewActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("em", em);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		// 查看大图
		case R.id.ev_gif_image:
			intent = new Intent(this, PicViewActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("em", em);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.ev_good:
			// Praising works once per item here: after the first tap isGood is "已赞", so later taps
			// do nothing. The view and em are updated before sendPraise is called.
			if (em.getIsGood().equals("赞")) {
				em_good.setImageResource(R.drawable.good_select);
				em_goodNumber.setTextColor(Color.RED);
				// The int addition runs first, so a count of 41 shows "42", not "411".
				em_goodNumber.setText(em.getGoodNumber() + 1 + "");
				em.setIsGood("已赞");
				em.setGoodNumber(em.getGoodNumber() + 1);
				sendPraise(em);
			}
			break;

		case R.id.ev_share:
			// The share popup is anchored to the share button and receives em.
			new PopupWindows(this, em_share, em);
			break;

		case R.id.ev_envolution:
			// 调出软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// With show flags 0, this shows the keyboard if it is hidden and hides it if it is
			// shown.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.btn_evolution_back:
			finish();
			break;
		}
	}

	// 加载更多
	private void loadMore() {
		// The check runs 2000 ms after the pull. With an empty list there is no last comment id to
		// page from, so the indicator just closes. While isLoadMore is false nothing happens, and
		// the pending request closes the indicator.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isLoadMore) {
					if (!datas.isEmpty()) {
						LoadMoreData();
					} else {
						scro.onRefreshComplete();
					}
				}
			}
		}, 2000);
	}

	private void send() {
		// An empty App.USERID means no user is logged in, so LoginActivity opens instead of the
		// comment being sent.
		if (App.USERID.length() > 0) {
			if (!contentEdit.getText().toString().equals("")) {
				// 提交评论
				sendMyEvolution(contentEdit.getText().toString());
			} else {
				ToastHelper.showToast(this, "大侠，说点什么吧！");
			}
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * The first load calls this from onCreate and again from onResume, and it also runs after a
	 * successful comment. Each reply clears the list and rebuilds it.
	 */
	public void getEvolution() {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", em.getContentId());
				// Every request body in this class gets the same trailing NUL character after the
				// JSON text.
				String json = obj.toString() + "\0";
				// If an exception is thrown before this point, the empty RequestParams from the
				// declaration is still sent.
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001007");
				// A failure to encode as UTF-8 is caught by the general Exception handler below.
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			// 发送请求
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {

				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					System.out.println("evolution" + result);
					// The list is emptied before parsing. A reply that is empty, unparsable or not
					// "0"/"BS_E_OK" therefore leaves the comment list blank.
					datas.clear();
					adapter.notifyDataSetChanged();
					if (result != null && result.length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String code = jsonObject.getString("code");
							String message = jsonObject.getString("message");
							// Success requires both the code "0" and the message "BS_E_OK".
							if (code.equals("0") && message.equals("BS_E_OK")) {
								// If the "topData" key is missing, the JSONException skips the
								// "data" array as well. Pinned entries also store contentId, which
								// ordinary entries do not.
								JSONArray topData = jsonObject.getJSONArray("topData");
								if (topData.length() > 0) {
									for (int i = 0; i < topData.length(); i++) {
										JSONObject jsonData = topData.getJSONObject(i);
										Evolution ev = new Evolution();
										ev.setCommentId(jsonData.getString("commentId"));
										ev.setContent(jsonData.getString("content"));
										ev.setContentId(jsonData.getString("contentId"));
										ev.setCreateTime(jsonData.getString("createTime"));
										ev.setUserIconUrl(jsonData.getString("userImageUrl"));
										ev.setUserName(jsonData.getString("userName"));
										ev.setPraiseCount(jsonData.getInt("praiseCount"));
										ev.setIfPraise(jsonData.getInt("ifPraise"));
										ev.setHigh(jsonData.getInt("floor"));
										ev.setTop(true);
										datas.add(ev);
									}
									adapter.notifyDataSetChanged();
								}

								JSONArray mess = jsonObject.getJSONArray("data"); // 获取详细信息
								if (mess.length() > 0) {
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess.getJSONObject(i);
										Evolution ev = new Evolution();
										ev.setCommentId(jsonData.getString("commentId"));
										ev.setContent(jsonData.getString("content"));
										ev.setCreateTime(jsonData.getString("createTime"));
										ev.setUserIconUrl(jsonData.getString("userImageUrl"));
										ev.setUserName(jsonData.getString("userName"));
										ev.setPraiseCount(jsonData.getInt("praiseCount"));
										ev.setIfPraise(jsonData.getInt("ifPraise"));
										ev.setHigh(jsonData.getInt("floor"));
										ev.setTop(false);
										datas.add(ev);
									}
									adapter.notifyDataSetChanged();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// On a transport failure datas is left as it was and only a toast is shown.
					ToastHelper.showToast(EvolutionCardActivity.this, "获取数据失败");
				}
			});

		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	/**
	 * Like getEvolution, but the body also carries userId and the comment text. The progress
	 * dialog opened in onStart is closed on every path below.
	 */
	public void sendMyEvolution(String content) {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", em.getContentId());
				obj.put("userId", App.USERID);
				obj.put("comment", content);
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001008");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			// 发送请求
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {

				public void onStart() {
					super.onStart();
					DialogHelper.showProgressDialog(EvolutionCardActivity.this, "");
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					if (result != null && result.length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String code = jsonObject.getString("code");
							String message = jsonObject.getString("message");
							if (code.equals("0") && message.equals("BS_E_OK")) {
								ToastHelper.showToast(EvolutionCardActivity.this, "评论成功");
								contentEdit.setText("");
								// 重新获取网络数据
								getEvolution();
								DialogHelper.hideProgressDialog();
							} else if (code.equals("12") && message.equals("BS_E_INCORRECT_STRING")) {
								ToastHelper.showToast(EvolutionCardActivity.this, "非法字符");
								DialogHelper.hideProgressDialog();
							} else {
								ToastHelper.showToast(EvolutionCardActivity.this, "评论失败");
								DialogHelper.hideProgressDialog();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastHelper.showToast(EvolutionCardActivity.this, "评论失败");
							DialogHelper.hideProgressDialog();
						}
					} else {
						ToastHelper.showToast(EvolutionCardActivity.this, "评论失败");
						DialogHelper.hideProgressDialog();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// A transport failure only closes the dialog and shows no toast.
					DialogHelper.hideProgressDialog();
				}
			});

		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	// 点赞
	public void sendPraise(EmThing et) {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", et.getContentId());
				obj.put("userId", "");
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001010");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			// 发送请求
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					System.out.println("result>>>>>>>" + result);
					if (result != null && result.length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String code = jsonObject.getString("code");
							String message = jsonObject.getString("message");
							if (code.equals("0") && message.equals("BS_E_OK")) {

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});
		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	// 收藏
	public void sendColloction(EmThing et) {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("contentId", et.getContentId());
				obj.put("userId", App.USERID);
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001011");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			// 发送请求
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					System.out.println("result>>>>>>>" + result);
					if (result != null && result.length() > 0) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String code = jsonObject.getString("code");
							String message = jsonObject.getString("message");
							if (code.equals("0") && message.equals("BS_E_OK")) {
								ToastHelper.showToast(EvolutionCardActivity.this, "收藏成功");
							} else if (code.equals("11") && message.equals("BS_E_ALREADY_COLLECT")) {
								ToastHelper.showToast(EvolutionCardActivity.this, "该段子已被收藏");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					ToastHelper.showToast(EvolutionCardActivity.this, "请求失败");
				}
			});

		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	/**
	 * android.text.ClipboardManager is the deprecated clipboard API, which is why the warning is
	 * suppressed.
	 */
	@SuppressWarnings("deprecation")
	private void copy(String content) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content);
	}

	private void LoadMoreData() {
		// The flag is cleared before the request so that further pulls during the 2000 ms delay or
		// the request do nothing. It is set back, and the refresh indicator closed, on every
		// reply, on failure, and when there is no network.
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				// Here version is sent as a string, while the other requests put currentVersion in
				// unchanged.
				obj.put("version", App.getApplication().currentVersion + "");
				obj.put("contentId", em.getContentId());
				if (datas.size() > 0) {
					// The last entry's commentId is the paging cursor. With 2 pinned and 10
					// ordinary comments it is the tenth ordinary one, and with only pinned entries
					// it is the last pinned one.
					obj.put("commentId", datas.get(datas.size() - 1).getCommentId());
				}
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001007");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			// 发送请求
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					System.out.println(result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only the numeric code is checked here, not the message. Appended entries
						// are always marked as not pinned.
						if (jsonObject.getInt("code") == 0) {
							JSONArray mess = jsonObject.getJSONArray("data"); // 获取详细信息
							if (mess.length() > 0) {
								for (int i = 0; i < mess.length(); i++) {
									JSONObject jsonData = mess.getJSONObject(i);
									Evolution ev = new Evolution();
									ev.setCommentId(jsonData.getString("commentId"));
									ev.setContent(jsonData.getString("content"));
									ev.setCreateTime(jsonData.getString("createTime"));
									ev.setUserIconUrl(jsonData.getString("userImageUrl"));
									ev.setUserName(jsonData.getString("userName"));
									ev.setPraiseCount(jsonData.getInt("praiseCount"));
									ev.setIfPraise(jsonData.getInt("ifPraise"));
									ev.setHigh(jsonData.getInt("floor"));
									ev.setTop(false);
									datas.add(ev);
								}
								isLoadMore = true;
								adapter.notifyDataSetChanged();
								scro.onRefreshComplete();
							} else {
								isLoadMore = true;
								adapter.notifyDataSetChanged();
								scro.onRefreshComplete();
							}
						} else {
							isLoadMore = true;
							scro.onRefreshComplete();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						isLoadMore = true;
						scro.onRefreshComplete();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					isLoadMore = true;
					scro.onRefreshComplete();
					ToastHelper.showToast(EvolutionCardActivity.this, "请求失败");
				}
			});
		} else {
			isLoadMore = true;
			scro.onRefreshComplete();
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the login screen or an image viewer reloads the list. On first start this
		// follows the request already sent from onCreate.
		getEvolution();
	}
	
	//获得屏幕高度
	private int getScreenHeigh(){
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// The height in pixels of the default display, which onClick compares with the image
		// height.
		int height = wm.getDefaultDisplay().getHeight();
		System.out.println("height"+height);
		return height;
	}
	
	//获得屏幕宽度
	private int getScreenWidth(){
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// This width sizes the GIF view and the ImageLoader target in initEmThing.
		return wm.getDefaultDisplay().getWidth();
	}
}
