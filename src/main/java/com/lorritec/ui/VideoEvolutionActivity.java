package com.lorritec.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorritec.adapter.EvolutionListViewAdapter;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.bean.Evolution;
import com.lorritec.common.Url;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ToastHelper;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoEvolutionActivity extends BaseActivity implements View.OnClickListener {

	private int position;// 点击item的位置
	private EmThing em;
	private ImageView back;// 退回键
	private ListViewForScrollView contents;
	private ImageView video_start_btn;
	DisplayImageOptions options;
	private TextView send;
	private Handler handler;
	private EditText contentEdit;
	private EvolutionListViewAdapter adapter;
	private HttpHandler loadMoreRequest;
	private PullToRefreshScrollView scro;// 上拉刷新
	/** 视频内容<br> */
	private TextView video_content;
	/** 用户昵称 <br> */
	private TextView video_userName;
	/** 视频时间 <br> */
	private TextView video_loginTime;
	/** 点赞数 <br> */
	private TextView video_goodNumber;
	/** 视频简略图 <br> */
	private ImageView video_image;
	/** 视频分享 <br> */
	private TextView video_share;
	/** 点赞 <br> */
	private ImageView video_good;
	/** 视频评论 <br> */
	private TextView video_envolution;
	/** 视频名称 <br> */
	private TextView video_title;
	private List<Evolution> datas = new ArrayList<Evolution>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Handler mHandler = new Handler();
	/**
	 * 上啦加载更多数据，避免多次加载同一位置数据，所以加次开关
	 * */
	private boolean isLoadMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_evolution);

		em = (EmThing) this.getIntent().getSerializableExtra("EmThing");
		position = this.getIntent().getIntExtra("position", 0);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageOnFail(R.drawable.loading_fail).cacheInMemory(true)
				.cacheOnDisk(true).build();

		App.initImageLoader(this);
		initData();
		initUI();
		initEmThing();
		initEvent();
	}

	private void initUI() {
		back = (ImageView) findViewById(R.id.btn_evolution_back);
		send = (TextView) findViewById(R.id.btn_evolution);
		contentEdit = (EditText) findViewById(R.id.evolution_edit);
		contentEdit.setLongClickable(false);
		// 过滤单个空格输入
		contentEdit.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				if (source.equals(" ")) {
					return "";
				} else {
					return source;
				}
			}
		} });
		contents = (ListViewForScrollView) findViewById(R.id.lv_01);

		video_content = (TextView) findViewById(R.id.video_content_01);
		video_goodNumber = (TextView) findViewById(R.id.video_good_number_01);
		video_image = (ImageView) findViewById(R.id.video_image_01);
		video_share = (TextView) findViewById(R.id.video_share_01);
		video_good = (ImageView) findViewById(R.id.video_good_01);
		video_envolution = (TextView) findViewById(R.id.video_envolution_01);
		video_start_btn = (ImageView) findViewById(R.id.video_start_btn_01);
		handler = new Handler();
		scro = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_01);
		scro.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		scro.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMore();
			}
		});
	}

	/** 设置监听 <br> */
	private void initEvent() {
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		video_good.setOnClickListener(this);
		video_share.setOnClickListener(this);
		video_start_btn.setOnClickListener(this);
		video_envolution.setOnClickListener(this);
		adapter = new EvolutionListViewAdapter(this, datas, em);
		contents.setAdapter(adapter);
	}

	private void initEmThing() {
		video_content.setText(em.getContent());
		video_goodNumber.setText(em.getGoodNumber() + "");
		if (em.getImageUrl().length() > 0) {
			video_image.setVisibility(View.VISIBLE);
			imageLoader.displayImage(em.getImageUrl(), video_image, options);
		}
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_evolution_back:
			this.finish();
			break;
		case R.id.btn_evolution:
			send();
			break;
		case R.id.video_start_btn_01:
			Intent intent = new Intent(VideoEvolutionActivity.this,
					VideoPlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("EmThing", em);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.video_good_01:
			if (em.getIsGood().equals("赞")) {
				video_good.setImageResource(R.drawable.good_select);
				video_goodNumber.setTextColor(Color.RED);
				video_goodNumber.setText((em.getGoodNumber() + 1) + "");
				em.setIsGood("已赞");
				em.setGoodNumber(em.getGoodNumber() + 1);
				sendPraise(em);
			}
			break;
		case R.id.video_share_01:
			new PopupWindows(this, video_share, em);
			break;
		case R.id.video_envolution_01:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		default:
			break;
		}
	}

	private void loadMore() {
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
		if (App.USERID.length() > 0) {
			if (contentEdit.getText().toString().length() > 0) {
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
	 * 获取评论列表，请求字段：version、appUUID、contentId
	 */
	public void getEvolution() {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", em.getContentId());
				String json = obj.toString() + '\u0000';
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001007");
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
							datas.clear();
							adapter.notifyDataSetChanged();
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);

									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									if (code.equals("0")
											&& message.equals("BS_E_OK")) {
										JSONArray topData = jsonObject
												.getJSONArray("topData");
										if (topData.length() > 0) {
											for (int i = 0; i < topData.length(); i++) {
												JSONObject jsonData = topData
														.getJSONObject(i);
												Evolution ev = new Evolution();
												ev.setCommentId(jsonData
														.getString("commentId"));
												ev.setContent(jsonData
														.getString("content"));
												ev.setContentId(jsonData
														.getString("contentId"));
												ev.setCreateTime(jsonData
														.getString("createTime"));
												ev.setUserIconUrl(jsonData
														.getString("userImageUrl"));
												ev.setUserName(jsonData
														.getString("userName"));
												ev.setPraiseCount(jsonData
														.getInt("praiseCount"));
												ev.setIfPraise(jsonData
														.getInt("ifPraise"));
												ev.setHigh(jsonData
														.getInt("floor"));
												ev.setTop(true);
												datas.add(ev);
											}
											adapter.notifyDataSetChanged();
										}

										JSONArray mess = jsonObject
												.getJSONArray("data");
										if (mess.length() > 0) {
											for (int i = 0; i < mess.length(); i++) {
												JSONObject jsonData = mess
														.getJSONObject(i);
												Evolution ev = new Evolution();
												ev.setCommentId(jsonData
														.getString("commentId"));
												ev.setContent(jsonData
														.getString("content"));
												ev.setCreateTime(jsonData
														.getString("createTime"));
												ev.setUserIconUrl(jsonData
														.getString("userImageUrl"));
												ev.setUserName(jsonData
														.getString("userName"));
												ev.setPraiseCount(jsonData
														.getInt("praiseCount"));
												ev.setIfPraise(jsonData
														.getInt("ifPraise"));
												ev.setHigh(jsonData
														.getInt("floor"));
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
							ToastHelper.showToast(VideoEvolutionActivity.this,
									"获取数据失败");
						}
					});
		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	/**
	 * 发送个人评论，请求字段：version、appUUID、contentId、userId、comment
	 * */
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
				String json = obj.toString() + '\u0000';
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001008");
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
							System.out.println("result>>>>>>>" + result);
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);

									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									if (code.equals("0")
											&& message.equals("BS_E_OK")) {
										ToastHelper.showToast(
												VideoEvolutionActivity.this,
												"评论成功");
										contentEdit.setText("");
										getEvolution();
									} else if (code.equals("12")
											&& message.equals("BS_E_INCORRECT_STRING")) {
										ToastHelper.showToast(
												VideoEvolutionActivity.this,
												"非法字符");
									} else {
										ToastHelper.showToast(
												VideoEvolutionActivity.this,
												"评论失败");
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

	// 发送点赞信息

	public void sendPraise(EmThing et) {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", et.getContentId());
				obj.put("userId", "");
				String json = obj.toString() + '\u0000';
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001010");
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
							System.out.println("result>>>>>>>" + result);
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);

									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									if (code.equals("0")
											&& message.equals("BS_E_OK")) {
										ToastHelper.showToast(
												VideoEvolutionActivity.this,
												"点赞成功");
									} else {
										ToastHelper.showToast(
												VideoEvolutionActivity.this,
												"点赞失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ToastHelper.showToast(VideoEvolutionActivity.this,
									"请求失败");
						}
					});
		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	public void sendColloction(EmThing et) {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("contentId", et.getContentId());
				obj.put("userId", App.USERID);
				String json = obj.toString() + '\u0000';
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

						@SuppressWarnings("deprecation")
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("result>>>>>>>" + result);
							if (result != null && result.length() > 0) {
								JSONObject jsonObject;
								try {
									jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									if (code.equals("0")
											&& message.equals("BS_E_OK")) {
										ToastHelper.showToast(
												VideoEvolutionActivity.this,
												"收藏成功");
									} else if (code.equals("11")
											&& message.equals("BS_E_ALREADY_COLLECT")) {
										ToastHelper.showToast(
												VideoEvolutionActivity.this,
												"该段子已被收藏");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ToastHelper.showToast(VideoEvolutionActivity.this,
									"请求失败");
						}
					});
		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}

	/**
	 * 实现文本复制功能
	 * 
	 * @param content
	 */
	@SuppressWarnings("deprecation")
	private void copy(String content) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content);
	}

	private void LoadMoreData() {
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", App.currentVersion + "");
				obj.put("contentId", em.getContentId());
				if (datas.size() > 0) {
					obj.put("commentId",
							datas.get(datas.size() - 1).getCommentId());
				}
				String json = obj.toString() + '\u0000';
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
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST,
					Url.URL_HEAD, params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println(result);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result);
								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject
											.getJSONArray("data");
									if (mess.length() > 0) {
										for (int i = 0; i < mess.length(); i++) {
											JSONObject jsonData = mess
													.getJSONObject(i);
											System.out.println("myjson"
													+ jsonData.toString());
											Evolution ev = new Evolution();
											ev.setCommentId(jsonData
													.getString("commentId"));
											ev.setContent(jsonData
													.getString("content"));
											ev.setCreateTime(jsonData
													.getString("createTime"));
											ev.setUserIconUrl(jsonData
													.getString("userImageUrl"));
											ev.setUserName(jsonData
													.getString("userName"));
											ev.setPraiseCount(jsonData
													.getInt("praiseCount"));
											ev.setIfPraise(jsonData
													.getInt("ifPraise"));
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
							ToastHelper.showToast(VideoEvolutionActivity.this,
									"请求失败");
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
		getEvolution();
	}
}
