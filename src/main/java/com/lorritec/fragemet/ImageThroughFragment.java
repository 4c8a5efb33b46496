/*
 * Shows a pull-to-refresh list of content items fetched by POSTing JSON to Url.URL_HEAD, and adds
 * more items when the list is scrolled to its end. A refresh (pull-down, first showing, or the
 * "com.ImageCream.refresh" broadcast) goes through refresh() to refreshSend(), which empties
 * emThings and refills it from the response. Load-more goes through loadMore() to LoadMoreData(),
 * which appends items after the last contentId and is gated by isLoadMore. The emThings list is
 * shared with the adapter and changed in place. Pending requests are cancelled when the fragment
 * is hidden, stopped or destroyed.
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

public class ImageThroughFragment extends Fragment implements
		View.OnClickListener {

	/**
	 * Kept across onCreateView calls, so the list and its data are built once per fragment
	 * instance and reused when the view is recreated.
	 */
	private View view;
	/**
	 * The same list instance is handed to the adapter in initUI, so the callbacks clear and add to
	 * it in place and then notify; assigning a new list here would leave the adapter showing the
	 * old one.
	 */
	private List<EmThing> emThings = new ArrayList<EmThing>();
	private ZrcListView emListView;
	private ListViewAdapter adapter;
	private Handler handler;
	private ImageView noWebImage;

	/**
	 * Handles from HttpUtils.send, kept so setUserVisibleHint, onStop and onDestroy can cancel
	 * requests still in flight.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;

	/**
	 * Gate against overlapping load-more requests: LoadMoreData sets it false before sending, and
	 * each of its exit paths sets it back to true.
	 */
	private boolean isLoadMore = true;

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
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_image_through, container,
					false);
			initUI();
		}
		// A reused view may still be attached to the previous container, and adding a view that
		// already has a parent throws IllegalStateException, so it is detached first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}

		return view;

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// The emListView null check skips this before onCreateView has run; a refresh is only
			// started when no items are loaded yet, so switching back to a filled page does not
			// reload it.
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
			// When the page is hidden, pending requests are cancelled; the load-more gate is
			// reopened and the footer closed so a later load-more is not blocked by the cancelled
			// one.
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
		emListView = (ZrcListView) view.findViewById(R.id.image_through_list);
		emListView.setDivider(null);
		emListView.setDrawSelectorOnTop(false);
		handler = new Handler();

		// 设置下拉刷新的样式（可选，但如果没有Header则无法下拉刷新）
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();
		emListView.setHeadable(header);

		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);

		// 设置下拉刷新的监听
		emListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();

			}
		});

		// 加载更多的监听
		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();

			}
		});

		// The adapter reads emThings directly, which is why both request callbacks only call
		// notifyDataSetChanged after changing the list.
		adapter = new ListViewAdapter(getActivity(), emThings);
		emListView.setAdapter(adapter);
		// Starting the refresh here fires the refresh listener above, so the first request is sent
		// as soon as the view is built.
		emListView.refresh();

		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		// Registered once per instance because initUI runs only when the view is first inflated;
		// it is unregistered in onDestroy.
		intentFilter.addAction("com.ImageCream.refresh");
		intentFilter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, intentFilter);
	}

	/**
	 * refreshSend only queues an asynchronous request, so the notify and setRefreshSuccess here
	 * run at once and close the header before any response; the list is updated again in
	 * onSuccess.
	 */
	private void refresh() {
		refreshSend();
		adapter.notifyDataSetChanged();
		emListView.setRefreshSuccess("刷新成功");

	}

	/**
	 * While a load-more request is pending the call does nothing; setLoadMoreSuccess closes the
	 * footer straight away, and the data arrives later in the callback.
	 */
	private void loadMore() {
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
	 * Builds a JSON body with updateType "1" and a fixed lastContentId, appends a NUL character
	 * and sends it with a tunnel-command header; without a network it skips the request, hides the
	 * list and shows the no-network image.
	 */
	private void refreshSend() {
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "");
				obj.put("updateType", "1");
				obj.put("lastContentId", "abcd1234");
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF00101d");
				// StringEntity can throw UnsupportedEncodingException, caught by the general catch
				// below; the request is then still sent, with no body.
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST,
					Url.URL_HEAD, params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							// The list is emptied before parsing, so a non-zero code or a JSON
							// error leaves the page empty rather than showing the old items.
							emThings.clear();
							adapter.notifyDataSetChanged();

							try {
								JSONObject jsonObject = new JSONObject(result);

								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject
											.getJSONArray("contents");
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess
												.getJSONObject(i);
										EmThing em = new EmThing();
										em.setContentType(jsonData
												.getInt("contentType"));
										// contentType picks which media fields are read: 1 sets an
										// empty image URL, 2 and 4 read the image URL and size, 3
										// reads the image and video URLs; any other value leaves
										// them unset. A missing key throws JSONException, which
										// ends the loop and keeps the items added so far.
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
										em.setContentId(jsonData
												.getString("contentId"));
										em.setContent(jsonData
												.getString("content"));
										em.setGoodNumber(jsonData
												.getInt("praiseCount"));
										em.setLoginTime(jsonData
												.getString("createTime"));
										em.setIfPraise(jsonData
												.getInt("ifPraise"));
										em.setUserIconUrl("");
										em.setUserName("");
										// ifPraise 0 gives one label; any other value gives the
										// other.
										if (jsonData.getInt("ifPraise") == 0) {
											em.setIsGood("赞");
										} else {
											em.setIsGood("已赞");
										}
										emThings.add(em);
									}
									emListView.setRefreshSuccess("刷新成功");
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								adapter.notifyDataSetChanged();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// On a failed request the header is closed and a toast shown, and the
							// previous items stay in place.
							emListView.setRefreshSuccess("刷新成功");
							ToastHelper.showToast(getActivity(), "请求失败");
						}
					});

		} else {
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			emThings.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same request format as refreshSend but with updateType "2", the current app version and the
	 * last item's contentId. Each path, including success with items, an empty array, a non-zero
	 * code, a JSON error, an HTTP failure and no network, sets isLoadMore back to true and closes
	 * the footer.
	 */
	private void LoadMoreData() {
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", App.currentVersion + "");
				obj.put("updateType", "2");
				// With 10 items loaded, the contentId of item index 9 is sent; with an empty list
				// the lastContentId key is left out entirely.
				if (emThings.size() > 0) {
					obj.put("lastContentId", emThings.get(emThings.size() - 1)
							.getContentId());
				}
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF00101d");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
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
							try {
								JSONObject jsonObject = new JSONObject(result);

								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject
											.getJSONArray("contents");
									// An empty contents array only reopens the gate and closes the
									// footer; the list is not notified since nothing changed.
									if (mess.length() > 0) {
										for (int i = 0; i < mess.length(); i++) {
											JSONObject jsonData = mess
													.getJSONObject(i);
											EmThing em = new EmThing();
											em.setContentType(jsonData
													.getInt("contentType"));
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
											em.setContentId(jsonData
													.getString("contentId"));
											em.setContent(jsonData
													.getString("content"));
											em.setGoodNumber(jsonData
													.getInt("praiseCount"));
											em.setLoginTime(jsonData
													.getString("createTime"));
											em.setIfPraise(jsonData
													.getInt("ifPraise"));
											em.setUserIconUrl("");
											em.setUserName("");
											if (jsonData.getInt("ifPraise") == 0) {
												em.setIsGood("赞");
											} else {
												em.setIsGood("已赞");
											}
											emThings.add(em);
										}
										isLoadMore = true;
										emListView.setLoadMoreSuccess();
										adapter.notifyDataSetChanged();
									} else {
										isLoadMore = true;
										emListView.setLoadMoreSuccess();
									}

								} else {
									isLoadMore = true;
									emListView.setLoadMoreSuccess();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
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

	/**
	 * On the refresh action the list scrolls to its first row and starts a refresh, which fires
	 * the refresh listener and so calls refresh().
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ImageCream.refresh")) {
				emListView.setSelection(0);
				emListView.refresh();
			}
		}
	};

	/**
	 * Cancels pending requests when the fragment stops; only the load-more path also resets the
	 * gate and footer, since refresh keeps no gate.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
		}
	}

	/**
	 * Cancels pending requests and unregisters the receiver that initUI registered on the hosting
	 * activity, then calls closeReceiver on the adapter.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
		}
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		adapter.closeReceiver();
	}

}
