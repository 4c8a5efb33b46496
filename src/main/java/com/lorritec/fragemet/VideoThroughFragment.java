/*
 * Shows a pull-to-refresh, load-more list of content items that it fetches by POSTing a
 * NUL-terminated JSON body to Url.URL_HEAD with xUtils. A refresh clears emThings and refills it
 * from the response, and a load-more appends the next page, using the last item's contentId as the
 * cursor. emThings is the list that backs the adapter, so every change is followed by
 * notifyDataSetChanged. The isLoadMore flag and the two request handles are shared by the list
 * callbacks, the visibility hint and the lifecycle methods, which cancel pending requests. A
 * "com.VideoThrough.refresh" broadcast scrolls to the top and starts a refresh.
 */
package com.lorritec.fragemet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorritec.adapter.ListViewAdapter;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.common.Url;
import com.lorritec.ui.R;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ToastHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class VideoThroughFragment extends Fragment implements View.OnClickListener {
	// 显示内容的list
	private List<EmThing> emThings = new ArrayList<EmThing>();
	/**
	 * Inflated once and reused, so the list keeps its items when onCreateView runs again.
	 */
	private View view;
	private ZrcListView emListView;
	private ListViewAdapter adapter;
	private Handler handler;
	private ImageView noWebImage;
	// 判断加载是否完成，完成为True ,加载未完成为False
	private boolean isLoadMore = true;
	/**
	 * Only the most recent handle of each kind is kept, so cancel() reaches only the latest
	 * request.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
	/**
	 * Registered in initUI and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.VideoThrough.refresh")) {
				// Scrolls to the top before refreshing the list, so the header is in view.
				emListView.setSelection(0);
				emListView.refresh();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initUI runs only on first inflation, so the listeners and the receiver are set up once
		// per fragment instance.
		if (null == view) {
			view = inflater.inflate(R.layout.fragment_video_through, container,
					false);
			initUI();
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		// The cached view may still be attached to an earlier container, and a View with a parent
		// cannot be added again.
		if (parent != null) {// 从父控件中移除
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	// 监听Fragmnet的状态
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before onCreateView, so the null check skips the fetch until the
		// list exists; the fetch also runs only while emThings is empty.
		if (isVisibleToUser) {
			if (emThings.size() <= 0 && emListView != null) {
				if (NetWorkUtil.isNetworkAvailable(getActivity())) {
					noWebImage.setVisibility(View.GONE);
					emListView.setVisibility(View.VISIBLE);
					emListView.refresh();
				} else {
					noWebImage.setVisibility(View.VISIBLE);
					emListView.setVisibility(View.GONE);
				}
			}

		} else {
			// When the fragment is hidden, pending requests stop and the footer is released, so a
			// later load-more is not blocked.
			if (refreshRequest != null) {
				refreshRequest.cancel();
			}
			if (loadMoreRequest != null) {
				loadMoreRequest.cancel();
				isLoadMore = true;
				emListView.setLoadMoreSuccess();
			}
		}
	}

	private void initUI() {
		noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
		emListView = (ZrcListView) view.findViewById(R.id.video_through_list);
		emListView.setDivider(null);
		emListView.setDrawSelectorOnTop(false);
		handler = new Handler();
		/**
		 * 设置下拉刷新HEADER
		 */
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();
		emListView.setHeadable(header);

		// 设置加载更多FOOTER
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);

		// 下拉刷新事件回调（可选）
		emListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});

		// 加载更多事件回调（可选）
		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}

		});
		adapter = new ListViewAdapter(getActivity(), emThings);
		emListView.setAdapter(adapter);
		// Starts the first fetch as soon as the list is built.
		emListView.refresh();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.VideoThrough.refresh");
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, filter);

	}

	/**
	 * refreshSend only starts an async request, so these two calls run before any response
	 * arrives; onSuccess repeats them once the data is parsed.
	 */
	private void refresh() {
		refreshSend();
		adapter.notifyDataSetChanged();
		emListView.setRefreshSuccess("刷新成功");

	}

	private void loadMore() {
		// While a load-more request is in flight, isLoadMore is false and the call does nothing.
		if (isLoadMore) {
			LoadMoreData();
			emListView.setLoadMoreSuccess();
		}

	}

	private void initData() {
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 刷新发送的请求
	 */
	private void refreshSend() {
		// Without a network this sends nothing and switches to the no-network image instead.
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {

			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "");
				// updateType "1" marks a refresh here, while LoadMoreData sends "2".
				obj.put("updateType", "1");
				obj.put("lastContentId", "abcd1234");
				// 请求体以'\0'结尾
				String json = obj.toString() + "\0";
				// If building the body throws, the catch blocks only log, and the request is still
				// sent with the params built so far.
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF00101e");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("videoThrough>>>>>" + result);
							// Cleared before parsing, so a refresh replaces the old items, and a
							// response that fails to parse leaves the list empty.
							emThings.clear();
							adapter.notifyDataSetChanged();
							try {
								JSONObject jsonObject = new JSONObject(result);
								// A non-zero code leaves the list cleared and skips the
								// setRefreshSuccess call below.
								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject
											.getJSONArray("contents");
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess
												.getJSONObject(i);
										EmThing em = new EmThing();
										em.setContentType(jsonData
												.getInt("contentType"));
										// contentType 1 has no image, 2 and 4 carry an image and
										// its size, and 3 carries an image and a video URL; any
										// other type leaves these media fields unset.
										if (jsonData.getInt("contentType") == 1) {
											em.setImageUrl("");
										} else if (jsonData
												.getInt("contentType") == 2) {
											em.setImageUrl(jsonData
													.getString("imageUrl"));
											em.setImageHiegh(jsonData
													.getInt("imageHeight"));
											em.setImageWidth(jsonData
													.getInt("imageWidth"));
										} else if (jsonData
												.getInt("contentType") == 3) {
											em.setImageUrl(jsonData
													.getString("imageUrl"));
											em.setVideoUrl(jsonData
													.getString("videoUrl"));
										} else if (jsonData
												.getInt("contentType") == 4) {
											em.setImageUrl(jsonData
													.getString("imageUrl"));
											em.setImageHiegh(jsonData
													.getInt("imageHeight"));
											em.setImageWidth(jsonData
													.getInt("imageWidth"));
										}
										// getString and getInt throw JSONException when a key is
										// missing, which ends the loop; items added before the
										// failing one stay in the list.
										em.setContentId(jsonData.getString("contentId"));
										em.setContent(jsonData.getString("content"));
										em.setGoodNumber(jsonData.getInt("praiseCount"));
										em.setLoginTime(jsonData.getString("createTime"));
										em.setIfPraise(jsonData.getInt("ifPraise"));
										em.setUserIconUrl("");
										em.setUserName("");
										// ifPraise 0 shows "赞"; any other value, for example 1,
										// shows "已赞".
										if(jsonData.getInt("ifPraise")==0)
										{
											em.setIsGood("赞");
										}else
										{
											em.setIsGood("已赞");
										}
										emThings.add(em);
									}
									adapter.notifyDataSetChanged();
									emListView.setRefreshSuccess("刷新成功");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								adapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// The header is released on failure too, so the pull animation does
							// not stay open.
							emListView.setRefreshSuccess("刷新成功");
							ToastHelper.showToast(getActivity(), "请求失败");
						}

					});
		} else {
			// No network: hide the list, show the image, and empty the items so a later visible
			// hint triggers a fresh load.
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			emThings.clear();
			adapter.notifyDataSetChanged();
		}

	}

	// 加载更多(xUtils)
	private void LoadMoreData() {
		// Cleared before any branch, so a second loadMore call does nothing until a path below
		// sets it back.
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				// Unlike refreshSend, this sends App.currentVersion as a string.
				obj.put("version", App.currentVersion + "");
				obj.put("updateType", "2");
				// The cursor is the contentId of the last shown item; for example, with three
				// items it is the third item's contentId. With an empty list, lastContentId is
				// left out of the body.
				if (emThings.size() > 0) {
					obj.put("lastContentId",
							emThings.get(emThings.size() - 1).getContentId());
				}
				// 请求体以'\0'结尾
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF00101e");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD,
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject
											.getJSONArray("contents");
									// An empty page appends nothing and only releases the footer.
									if (mess.length() > 0) {
										for (int i = 0; i < mess.length(); i++) {
											JSONObject jsonData = mess
													.getJSONObject(i);
											EmThing em = new EmThing();
											em.setContentType(jsonData
													.getInt("contentType"));
											if (jsonData
													.getInt("contentType") == 1) {
												em.setImageUrl("");
											} else if (jsonData
													.getInt("contentType") == 2) {
												em.setImageUrl(jsonData
														.getString("imageUrl"));
												em.setImageHiegh(jsonData
														.getInt("imageHeight"));
												em.setImageWidth(jsonData
														.getInt("imageWidth"));
											} else if (jsonData
													.getInt("contentType") == 3) {
												em.setImageUrl(jsonData
														.getString("imageUrl"));
												em.setVideoUrl(jsonData
														.getString("videoUrl"));
											} else if (jsonData
													.getInt("contentType") == 4) {
												em.setImageUrl(jsonData
														.getString("imageUrl"));
												em.setImageHiegh(jsonData
														.getInt("imageHeight"));
												em.setImageWidth(jsonData
														.getInt("imageWidth"));
											}
											em.setContentId(jsonData.getString("contentId"));
											em.setContent(jsonData.getString("content"));
											em.setGoodNumber(jsonData.getInt("praiseCount"));
											em.setLoginTime(jsonData.getString("createTime"));
											em.setIfPraise(jsonData.getInt("ifPraise"));
											em.setUserIconUrl("");
											em.setUserName("");
											if(jsonData.getInt("ifPraise")==0)
											{
												em.setIsGood("赞");
											}else
											{
												em.setIsGood("已赞");
											}
											emThings.add(em);
										}
										// The flag is reset before notifying, so the next scroll
										// to the bottom can request the following page.
										isLoadMore = true;
										emListView.setLoadMoreSuccess();
										adapter.notifyDataSetChanged();
									}else
									{
										isLoadMore = true;
										emListView.setLoadMoreSuccess();
									}
								} else {
									isLoadMore = true;
									emListView.setLoadMoreSuccess();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// On a parse error, items appended before the bad entry are kept,
								// and the notify call shows them.
								isLoadMore = true;
								adapter.notifyDataSetChanged();
								emListView.setLoadMoreSuccess();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							isLoadMore = true;
							emListView.setLoadMoreSuccess();
							ToastHelper.showToast(getActivity(), "请求失败");
						}

					});
		} else {
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
			ToastHelper.showToast(getActivity(), "获取网络连接失败");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The same cancellation as when the fragment is hidden, so no callback touches the list
		// while the fragment is stopped.
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both pending requests are cancelled before the receiver is removed, so neither the
		// network nor the broadcast reaches this fragment afterward.
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
		}
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		// The adapter was created in initUI; closeReceiver is the last teardown call.
		adapter.closeReceiver();
	}

}
