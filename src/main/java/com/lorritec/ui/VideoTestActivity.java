/*
 * Plays one item's video in a VideoView with a custom controller, and shows, posts and pages
 * through that item's comments. onCreate reads the EmThing extra, starts the comment fetch, binds
 * views and listeners, and fills in the text and praise state; the item's contentId goes into
 * every request body. The comments live in the shared datas list behind the adapter. getEvolution
 * replaces that list, LoadMoreData appends to it when the user pulls at the end of the scroll
 * view, and a successful comment post reloads it. Playback progress flows from DelayThread through
 * progressHandler into refreshSeekProgress, while dragging the seek bar writes back through
 * curProgress. Orientation changes switch the layout between a full-screen video and the portrait
 * page.
 */
package com.lorritec.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorritec.R;
import com.lorritec.adapter.EvolutionListViewAdapter;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.bean.Evolution;
import com.lorritec.common.Url;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ScreenUtils;
import com.lorritec.utils.ToastHelper;
import com.lorritec.widget.ListViewForScrollView;
import com.lorritec.widget.PopupWindows;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick dispatches on the view id for the back, send, praise,
 * share, comment, full-screen and play buttons.
 */
public class VideoTestActivity extends BaseActivity implements OnClickListener {
	private ImageView back;
	private TextView send, video_content, video_goodNumber, video_share,
			video_envolution, video_loginTime, video_userName;
	private ImageView video_good;
	private EditText contentEdit;
	private ListViewForScrollView contents;
	private EvolutionListViewAdapter adapter;
	/**
	 * Backing list of the adapter built in initEvent. Top comments come first, then ordinary ones,
	 * and the last entry's commentId is the cursor for the next page.
	 */
	private List<Evolution> datas = new ArrayList<Evolution>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView video_image, video_start, video_fullscreen, video_start_btn;
	/**
	 * The item shown, read from the intent extra "EmThing" in onCreate. It is dereferenced without
	 * a null check throughout, and its praise fields are changed in place by onClick.
	 */
	private EmThing em;
	private Handler mHandler = new Handler();
	/**
	 * True when no page request is in flight; the runnable in loadMore acts only while it is true.
	 */
	private boolean isLoadMore = true;

	private VideoView video;
	private ProgressBar progress;
	private RelativeLayout rl_controller, rl_tools;
	private LinearLayout ll_video_bg;
	private PullToRefreshScrollView scro;
	private SeekBar seek;
	private TextView all_time;
	/**
	 * Created in initUI; it carries the controller-hide runnables and the delayed load-more
	 * runnable.
	 */
	private Handler handler;
	private LinearLayout ll_bg;
	/**
	 * Tracks the requested orientation for the full-screen toggle; it flips in onClick, not in
	 * onConfigurationChanged.
	 */
	private boolean isfullscreen = false;
	private boolean isSeeking = false;// 正在拖动进度条
	/**
	 * Play state as a string: "start" while playing, and "pause" while paused or not yet prepared,
	 * so a tap on the play button before onPrepared calls video.start().
	 */
	private String start_pause = "pause";
	private int position;
	/**
	 * Holds the handle returned for the latest page request.
	 */
	private HttpHandler loadMoreRequest;
	private RelativeLayout rl_title;
	/**
	 * Target position in milliseconds, computed from the bar while it moves; it is applied by
	 * seekTo only when a drag ends.
	 */
	private int curProgress;
	private int videoHeight;// 竖屏时视频的高
	private LinearLayout ll_evolution;
	/**
	 * Created while the activity is being constructed on the main thread, so its messages, and the
	 * VideoView reads inside them, run on the main thread.
	 */
	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 is the periodic tick from DelayThread.
			case 1:
				refreshSeekProgress(video.getCurrentPosition(),
						video.getDuration());
				break;
			}
			super.handleMessage(msg);
		}
	};
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_test);
		// Must be set before initUI and initEmThing, both of which dereference it.
		em = (EmThing) getIntent().getSerializableExtra("EmThing");
		// Image options: a placeholder while loading, a fallback image on failure, and caching in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_fail).cacheInMemory(true)
				.cacheOnDisk(true).build();
		App.initImageLoader(VideoTestActivity.this);
		// The comment request goes out first, and its callback fills the adapter that initEvent
		// creates. The callback replaces datas wholesale, so the second fetch from onResume does
		// not double the list.
		initData();
		initUI();
		initEmThing();
		initEvent();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the position saved under "time" in onSaveInstanceState, then redraws the time
		// label and bar for it.
		int savedPosition = savedInstanceState.getInt("time");
		video.seekTo(savedPosition);
		refreshSeekProgress(savedPosition, video.getDuration());
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Position in milliseconds, read from the VideoView.
		outState.putInt("time", video.getCurrentPosition());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Landscape: the video takes the full screen width and height, everything around it is
		// hidden, and pull-to-load is disabled.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏
			LayoutParams layoutParams = (LayoutParams) video.getLayoutParams();
			layoutParams.width = ScreenUtils.getScreenWidth(this);
			layoutParams.height = ScreenUtils.getScreenHeigh(this);
			video.setLayoutParams(layoutParams);
			ll_video_bg.setBackgroundColor(Color.BLACK);
			scro.setMode(Mode.DISABLED);
			rl_title.setVisibility(View.GONE);
			ll_evolution.setVisibility(View.GONE);
			ll_bg.setBackgroundColor(Color.BLACK);
			contents.setVisibility(View.GONE);
			rl_tools.setVisibility(View.GONE);
			video_content.setVisibility(View.GONE);
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏
			LayoutParams layoutParams = (LayoutParams) video.getLayoutParams();
			layoutParams.width = ScreenUtils.getScreenWidth(this);
			// Portrait restores the height read from the layout in initUI before any resize, so
			// that capture must stay there.
			layoutParams.height = videoHeight;
			video.setLayoutParams(layoutParams);
			rl_title.setVisibility(View.VISIBLE);
			ll_evolution.setVisibility(View.VISIBLE);
			contents.setVisibility(View.VISIBLE);
			// Re-enables pulling from the end, the mode set in initUI.
			scro.setMode(Mode.PULL_FROM_END);
			ll_video_bg.setBackgroundColor(Color.WHITE);
			ll_bg.setBackgroundColor(Color.WHITE);
			rl_tools.setVisibility(View.VISIBLE);
			video_content.setVisibility(View.VISIBLE);
		}
		
	}

	private void initUI() {
		ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
		ll_video_bg = (LinearLayout) findViewById(R.id.ll_video_bg);
		rl_tools = (RelativeLayout) findViewById(R.id.rl_tools);
		ll_evolution = (LinearLayout) findViewById(R.id.ll_evolution_edit);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		progress = (ProgressBar) findViewById(R.id.progressbar);
		rl_controller = (RelativeLayout) findViewById(R.id.media_controller_layout);
		back = (ImageView) findViewById(R.id.btn_evolution_back);
		send = (TextView) findViewById(R.id.btn_evolution);
		contentEdit = (EditText) findViewById(R.id.evolution_edit);
		/* 禁止长按，过滤输入的空格 */
		contentEdit.setLongClickable(false);
		// Drops input whose source is exactly one space, such as a typed space. A source such as
		// "a b" passes whole, so spaces inside longer insertions remain.
		contentEdit.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (source.equals(" "))
					return "";
				return source;
			};
		} });
		contents = (ListViewForScrollView) findViewById(R.id.lv_01);
		video_content = (TextView) findViewById(R.id.video_content);
		video_goodNumber = (TextView) findViewById(R.id.video_good_number);
		video = (VideoView) findViewById(R.id.video);
		// Captured once here, before onPrepared or a rotation changes the layout params;
		// onConfigurationChanged uses it as the portrait height.
		videoHeight = video.getLayoutParams().height;
		video_share = (TextView) findViewById(R.id.video_share);
		video_good = (ImageView) findViewById(R.id.video_good);
		video_envolution = (TextView) findViewById(R.id.video_envolution);
		handler = new Handler();
		
		scro = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_01);
		// Only a pull from the bottom triggers loadMore.
		scro.setMode(Mode.PULL_FROM_END);
		scro.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMore();
			}
		});
		video_start = (ImageView) findViewById(R.id.media_start);
		video_fullscreen = (ImageView) findViewById(R.id.media_fullscreen);
		all_time = (TextView) findViewById(R.id.all_time);
		seek = (SeekBar) findViewById(R.id.video_seekbar);
		seek.setProgress(0);
		// An empty URL leaves the VideoView without a path, so onPrepared never runs and the
		// progress spinner shown below stays visible.
		if(em.getVideoUrl().length() > 0){
			video.setVideoPath(em.getVideoUrl());
			video.requestFocus();
		}else{
			ToastHelper.showToast(VideoTestActivity.this, "视频路径错误");
		}

		
		progress.setVisibility(View.VISIBLE);
		video.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch-down shows the controller and posts a hide 10 s later. Earlier posts
				// are not removed, so after repeated taps the first pending hide closes it.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					rl_controller.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							rl_controller.setVisibility(View.GONE);
						}
					}, 10000);
				}
				// Returning false leaves the event unconsumed, so the VideoView still receives it.
				return false;
			}
		});
		video.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				video.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
				// Only the width is reset here; the height stays as the layout or the last
				// orientation change set it.
				LayoutParams layoutParams = (LayoutParams) video.getLayoutParams();
				layoutParams.width = ScreenUtils.getScreenWidth(VideoTestActivity.this);
				video.setLayoutParams(layoutParams);
				video.start();
				start_pause = "start";
				seek.setFocusable(true);

				video_start.setImageResource(R.drawable.media_pause);
				// A Thread can be started only once; this check skips start when the ticker is
				// already running.
				if (!delaythread.isAlive()) {
					delaythread.start();
				}
			}
		});
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			// The seek happens only once, on release, using the last value from onProgressChanged.
			// Clearing isSeeking then lets refreshSeekProgress drive the bar again.
			public void onStopTrackingTouch(SeekBar seekBar) {
				video.seekTo(curProgress);
				isSeeking = false;
			};

			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeeking = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps bar progress to milliseconds. With a max of 100, progress 41 on a 300000 ms
				// video gives 41 * 300000 / 100 = 123000. It also runs for programmatic updates,
				// but curProgress is applied only when a drag ends.
				curProgress = progress * video.getDuration() / seekBar.getMax();
			}
		});
		video.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinds to the first frame; playback is not restarted here.
				video.seekTo(0);
			}
		});
		video.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp != null) {
					if (mp.isPlaying()) {
						mp.stop();
					}
					// Released through the VideoView, which would otherwise reset and release the
					// same player again when it is torn down.
					video.stopPlayback();
					// Any playback error closes the screen.
					finish();
				}
				// Returning true marks the error as handled, so the completion listener is not
				// called for it.
				return true;
			}
		});
	}

	private void initEvent() {
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		video_good.setOnClickListener(this);
		video_share.setOnClickListener(this);
		video_envolution.setOnClickListener(this);
		video_start.setOnClickListener(this);
		video_fullscreen.setOnClickListener(this);
		// The adapter wraps the same datas list, so the request callbacks only call
		// notifyDataSetChanged after changing it.
		adapter = new EvolutionListViewAdapter(this, datas, em);
		contents.setAdapter(adapter);
	}

	private void initEmThing() {
		video_content.setText(em.getContent());
		video_goodNumber.setText(em.getGoodNumber() + "");
		// "赞" marks an item this user has not yet praised, shown as a grey icon and count; any
		// other value shows the selected icon in red.
		if (em.getIsGood().equals("赞")) {
			video_good.setImageResource(R.drawable.good);
			video_goodNumber.setTextColor(Color.GRAY);
		} else {
			video_good.setImageResource(R.drawable.good_select);
			video_goodNumber.setTextColor(Color.RED);
		}
	}

	private void initData() {
		getEvolution();
	}

	/*
	 * 刷新SeekBar进度
	 */
	private void refreshSeekProgress(int curTime, int totalTime) {
		// Integer division drops partial seconds. For curTime 125400 and totalTime 300000 this
		// gives 125 and 300 seconds, the label "02:05/05:00", and a rate of 125 / 300 * 100 =
		// 41.67, truncated to 41.
		int curSeconds = curTime / 1000;
		int totalSeconds = totalTime / 1000;
		int curminute = curSeconds / 60;
		int cursecond = curSeconds % 60;
		int tominute = totalSeconds / 60;
		int tosecond = totalSeconds % 60;
		String curTimeString = String.format("%02d:%02d", curminute, cursecond);
		String tolTimeString = String.format("%02d:%02d", tominute, tosecond);
		all_time.setText(curTimeString + "/" + tolTimeString);
		int rate = 0;
		// A duration under one second, including a negative one, makes totalSeconds 0 and leaves
		// rate at 0 instead of dividing by zero.
		if (totalSeconds != 0) {
			rate = (int) ((float) curSeconds / (float) totalSeconds * 100);
		}
		// The bar is left alone while the user drags it, so the drag and its target stand.
		if (!isSeeking) {
			seek.setProgress(rate);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_evolution:
			send();
			break;
		case R.id.video_good:
			// Praise goes one way only. Just the "赞" state acts, updating the icon, count and em
			// locally before the request, so a second tap does nothing.
			if (em.getIsGood().equals("赞")) {
				video_good.setImageResource(R.drawable.good_select);
				video_goodNumber.setTextColor(Color.RED);
				video_goodNumber.setText(em.getGoodNumber() + 1 + "");
				em.setIsGood("已赞");
				em.setGoodNumber(em.getGoodNumber() + 1);
				sendPraise(em);
			}

			break;
		case R.id.video_share:
			new PopupWindows(VideoTestActivity.this, video_share, em);
			break;
		// Toggles the soft keyboard; it does not move focus to the edit field.
		case R.id.video_envolution:

			((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
					.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			break;
		case R.id.btn_evolution_back:
			finish();
			break;

		case R.id.media_fullscreen:
			// Only the requested orientation changes here; the resizing happens in
			// onConfigurationChanged once the rotation arrives.
			if(isfullscreen){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				isfullscreen = false;
				break;
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				isfullscreen = true;
				break;
			}

		case R.id.media_start:
			// Flips between the two states; any other value of start_pause would make the tap do
			// nothing.
			if (start_pause.equals("start")) {
				video_start.setImageResource(R.drawable.media_start);
				start_pause = "pause";
				video.pause();
			} else if (start_pause.equals("pause")) {
				video_start.setImageResource(R.drawable.media_pause);
				start_pause = "start";
				video.start();
			}

			break;
		}
	}
	
	private void loadMore(){
		// Waits 2 s before acting. While a page request is in flight, isLoadMore is false and
		// nothing runs, so the indicator stays until that request's reply closes it. With an empty
		// list the pull simply ends.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (isLoadMore) {
					if(!datas.isEmpty()){
						LoadMoreData();
					}else{
						scro.onRefreshComplete();
					}
				}
			}
		}, 2000);
	}

	private void send() {
		// An empty USERID is treated as not logged in, and LoginActivity is opened instead.
		if (!App.USERID.equals("")) {
			// The length counts what the input filter let through, so interior spaces count.
			if (contentEdit.getText().toString().length() > 0) {
				sendMyEvolution(contentEdit.getText().toString());
			} else {
				ToastHelper.showToast(VideoTestActivity.this, "大侠，说点什么吧！");
			}
		} else {
			Intent intent = new Intent(VideoTestActivity.this,
					LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Fetches the first page of comments and replaces datas with top comments followed by ordinary
	 * ones.
	 */
	public void getEvolution() {
		if(NetWorkUtil.isNetworkAvailable(VideoTestActivity.this)){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", em.getContentId());
				// The body is the JSON text followed by a NUL character, the framing every request
				// in this class uses. It is posted to Url.URL_HEAD with the command in the
				// tunnel-command header.
				String json = obj.toString() + "\0";
				params = new RequestParams();
				// Same command value as LoadMoreData, which adds a commentId to ask for the
				// following page.
				params.addHeader("tunnel-command", "0xFF001007");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							// The list is cleared on any successful HTTP reply, before the code is
							// checked, so a reply with an error code or bad JSON leaves it empty.
							datas.clear();
							adapter.notifyDataSetChanged();
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject.getString("message");
									// Both code "0" and message "BS_E_OK" are required.
									if (code.equals("0") && message.equals("BS_E_OK")) {
										// topData entries are flagged as top and, unlike the rest,
										// carry a contentId. A missing key in any entry throws and
										// stops parsing, keeping the entries added before it.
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

										// The data array is required too; if it is absent,
										// getJSONArray throws after the topData entries are
										// already shown.
										JSONArray mess = jsonObject.getJSONArray("data");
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
							ToastHelper.showToast(VideoTestActivity.this,"获取数据失败");
						}
					});
		}else{
			ToastHelper.showToast(this, "获取网络连接失败");
		}
		
	}

	public void sendMyEvolution(final String content) {
		if(NetWorkUtil.isNetworkAvailable(VideoTestActivity.this)){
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
			httpUtils.send(HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("result>>>>>>>" + result);
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject.getString("message");
									// On success the keyboard is toggled, the field cleared and
									// the whole list refetched, so the new comment appears where
									// the server places it.
									if (code.equals("0") && message.equals("BS_E_OK")) {
										ToastHelper.showToast(VideoTestActivity.this, "评论成功");
										((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
												.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
										contentEdit.setText("");
										getEvolution();
									} else if (code.equals("12") && message.equals("BS_E_INCORRECT_STRING")) {
										ToastHelper.showToast(VideoTestActivity.this, "非法字符");
									} else {
										ToastHelper.showToast(VideoTestActivity.this, "评论失败");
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
		}else{
			ToastHelper.showToast(this, "获取网络连接失败");
		}
		
	}

	public void sendPraise(EmThing et) {
		if(NetWorkUtil.isNetworkAvailable(VideoTestActivity.this)){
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
			httpUtils.send(HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("result>>>>>>>" + result);
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject.getString("message");
									if (code.equals("0") && message.equals("BS_E_OK")) {
										ToastHelper.showToast(VideoTestActivity.this, "点赞成功");
									} else {
										ToastHelper.showToast(VideoTestActivity.this, "点赞失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ToastHelper.showToast(VideoTestActivity.this, "请求失败");
						}
					});
		}else{
			ToastHelper.showToast(this, "获取网络连接失败");
		}
		
	}

	/**
	 * Posts a collect request for et. Unlike the other requests, its body has no appUUID. Only
	 * codes "0" and "11", each with its matching message, produce a toast; any other reply is
	 * silent.
	 */
	public void sendColloction(EmThing et) {
		if(NetWorkUtil.isNetworkAvailable(VideoTestActivity.this)){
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
			httpUtils.send(HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("result>>>>>>>" + result);
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject.getString("message");
									if (code.equals("0") && message.equals("BS_E_OK")) {
										ToastHelper.showToast(VideoTestActivity.this, "收藏成功");
									} else if (code.equals("11") && message.equals("BS_E_ALREADY_COLLECT")) {
										ToastHelper.showToast(VideoTestActivity.this, "该段子已被收藏");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ToastHelper.showToast(VideoTestActivity.this, "请求失败");
						}
					});
		}else{
			ToastHelper.showToast(this, "获取网络连接失败");
		}
		
	}

	


	/**
	 * Uses the older android.text.ClipboardManager, whose use draws deprecation warnings, hence
	 * the suppression.
	 */
	@SuppressWarnings("deprecation")
	private void copy(String content) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content);
	}

	/**
	 * Requests the page after the last loaded comment and appends it to datas.
	 */
	@SuppressWarnings("deprecation")
	private void LoadMoreData() {
		// Cleared before any request so loadMore skips further pulls. It is set back, and the
		// refresh indicator closed, on every reply, on HTTP failure and when offline.
		isLoadMore = false;
		if(NetWorkUtil.isNetworkAvailable(VideoTestActivity.this)){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", App.getApplication().currentVersion + "");
				obj.put("contentId", em.getContentId());
				if (datas.size() > 0) {
					// The last entry's commentId is the cursor. loadMore calls this only with a
					// non-empty list, so the field is always present on that path.
					obj.put("commentId", datas.get(datas.size() - 1).getCommentId());
				}
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001007");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
				System.out.println(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			// The returned handle is kept in loadMoreRequest.
			loadMoreRequest = httpUtils.send(HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println(result);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								// Unlike getEvolution, success here is an integer code of 0, with
								// no check of the message.
								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject.getJSONArray("data");
									// An empty page also closes the indicator. isLoadMore goes
									// back to true, so another pull sends the same cursor again.
									if (mess.length() > 0) {
										for (int i = 0; i < mess.length(); i++) {
											JSONObject jsonData = mess.getJSONObject(i);
											System.out.println("myjson" + jsonData.toString());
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
								// A parse error also releases the guard, so the next pull can try
								// again.
								e.printStackTrace();
								isLoadMore = true;
								scro.onRefreshComplete();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							isLoadMore = true;
							scro.onRefreshComplete();
							ToastHelper.showToast(VideoTestActivity.this, "请求失败");
						}
					});
		}else{
			isLoadMore= true;
			scro.onRefreshComplete();
			ToastHelper.showToast(this, "获取网络连接失败");
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches the first page on every resume, including the first one right after onCreate.
		// That reply also drops any pages loaded so far.
		getEvolution();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting wakes the thread from sleep, and its catch returns. An interrupt that lands
		// between sleeps sets the flag instead, and the next sleep throws at once.
		if (delaythread.isAlive()) {
			delaythread.interrupt();
		}
	}
	/**
	 * One ticker per activity, ticking every 1000 ms; it is created with the activity and started
	 * by onPrepared.
	 */
	DelayThread delaythread = new DelayThread(1000);
	/**
	 * Posts message 1 to progressHandler every milliseconds ms until it is interrupted. It is started
	 * from onPrepared.
	 */
	class DelayThread extends Thread {
		/**
		 * Pause between ticks, in milliseconds.
		 */
		int milliseconds;

		public DelayThread(int milliseconds) {
			this.milliseconds = milliseconds;
		};

		public void run() {

			// Each pass sleeps first, so the first tick arrives one interval after start.
			while (true) {
				try {
					sleep(milliseconds);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// 被中断时结束刷新线程
					return;
				}
				// Hands the tick to the main thread, where progressHandler reads the VideoView.
				progressHandler.sendEmptyMessage(1);
			}
		}
	}

}
