/*
 * Shows a pull-to-refresh list of content items fetched from a server: a refresh reloads the first
 * page and a scroll to the end appends the next page. The list's refresh and load-more listeners
 * call refresh() and loadMore(). These POST a JSON body to Url.URL_HEAD through xUtils HttpUtils
 * and parse the returned "contents" array into EmThing objects in emThings, which is the list the
 * adapter displays. The isLoadMore flag blocks a second load-more while one is pending, and every
 * exit path sets it back to true. Becoming visible, a broadcast with action
 * "com.KiddingNews.refresh" and the lifecycle callbacks start or cancel these requests.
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

public class KiddingNewsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shared by the adapter and both response handlers: a refresh clears it and a load-more
	 * appends to it, so the adapter must be notified after each change.
	 */
	private List<EmThing> emThings = new ArrayList<EmThing>();
	private ZrcListView emListView;
	private Handler handler;
	private View view;
	/**
	 * Request handles are kept so pending requests can be cancelled when the fragment is hidden,
	 * stopped or destroyed; they are never reset to null after a request completes.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
	private ImageView noWebImage;// 无网络图片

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
		// The inflated view is cached in a field so the list and its data survive view recreation;
		// on reuse it is first detached from its old parent, because a view with a parent cannot
		// be added to the new container.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_kidding_news, container,
					false);
			initUI();
		}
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
		// 判断Fragment是否可见
		if (isVisibleToUser) {
			// Auto-refreshes only when nothing is loaded yet and the UI exists; setUserVisibleHint
			// can run before onCreateView, while emListView is still null.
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
			// When hidden, pending requests are cancelled; the load-more flag is reset and the
			// footer closed here, so later load-more attempts are accepted whether or not the
			// cancelled callback runs.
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

	private ListViewAdapter adapter;

	private void initUI() {
		noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
		emListView = (ZrcListView) view.findViewById(R.id.kidding_news_list);
		emListView.setDivider(null);
		emListView.setDrawSelectorOnTop(false);

		handler = new Handler();
		// 设置下拉刷新的样式
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();
		emListView.setHeadable(header);
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);

		emListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();// 刷新
			}
		});

		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();// 更多
			}
		});

		adapter = new ListViewAdapter(getActivity(), emThings);
		emListView.setAdapter(adapter);
		// Triggers the initial load right away: the refresh listener registered above calls
		// refresh(), which sends the first-page request.
		emListView.refresh(); // 主动下拉刷新
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.KiddingNews.refresh");
		// The receiver is registered on the host Activity, so it has to be unregistered there in
		// onDestroy.
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * Jumps to the first row before refreshing, so the reloaded first page is shown from the top.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 收到刷新广播后回到顶部并刷新
			if (intent.getAction().equals("com.KiddingNews.refresh")) {
				emListView.setSelection(0);
				emListView.refresh();
			}
		}
	};

	/**
	 * refreshSend only starts an asynchronous request, so the header is closed and the adapter
	 * notified at once, before any response; onSuccess notifies the adapter again when the data
	 * arrives.
	 */
	private void refresh() {
		// 重新从第一页加载
		refreshSend();
		adapter.notifyDataSetChanged();
		emListView.setRefreshSuccess("刷新成功");
	}

	/**
	 * True while no load-more request is pending; LoadMoreData sets it to false, and each callback
	 * branch, as well as the no-network branch, sets it back to true.
	 */
	private boolean isLoadMore = true;

	/**
	 * While a load-more request is pending this does nothing, so the same next page is not
	 * requested twice in parallel.
	 */
	private void loadMore() {
		// 从下一页开始加载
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
	 * Builds the first-page request with updateType "1" and a fixed lastContentId, and on success
	 * replaces emThings entirely. Without a network, the list is cleared and hidden and the
	 * no-network image is shown instead.
	 */
	private void refreshSend() {

		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			// If building the body throws, the trace is printed and the request is still sent with
			// whatever params hold at that point.
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "");
				obj.put("updateType", "1");
				obj.put("lastContentId", "abcd1234");
				// The body is the JSON text followed by one NUL character, encoded as UTF-8; the
				// same format is used for load-more.
				String bodyStr = obj.toString() + '\0';
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001012");
				params.setBodyEntity(new StringEntity(bodyStr, "utf-8"));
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
							// The list is cleared before parsing, so a nonzero code or unparsable
							// JSON leaves the list empty.
							emThings.clear();
							adapter.notifyDataSetChanged();

							try {
								JSONObject jsonObject = new JSONObject(result);
								// Only code 0 counts as success; any other code leaves emThings
								// empty, and this branch does not close the header.
								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject
											.getJSONArray("contents");
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess
												.getJSONObject(i);
										EmThing em = new EmThing();
										em.setContentType(jsonData
												.getInt("contentType"));
										// contentType decides the extra fields: 1 has no image, 2
										// and 4 carry imageUrl, imageHeight and imageWidth, and 3
										// carries imageUrl and videoUrl. Any other value sets none
										// of these, so a type 3 item never gets a size.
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
										// These keys are read for every type; a missing key throws
										// JSONException, which ends the loop and keeps the items
										// already added.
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
										// An ifPraise of 0 gives the label "赞", and any other
										// value gives "已赞".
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
							} catch (JSONException e) {
								e.printStackTrace();
								adapter.notifyDataSetChanged();
							} 
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A failed request also closes the header with the same text as a
							// success, then shows a toast.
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
	 * Requests the page after the last loaded item and appends the results to emThings instead of
	 * replacing them.
	 */
	private void LoadMoreData() {
		// 通过网络加载更多的数据
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", App.currentVersion+"");
				obj.put("updateType", "2");
				// With an empty list, the lastContentId key is left out of the body entirely;
				// otherwise it carries the contentId of the last element in emThings.
				if (emThings.size() > 0) {
					obj.put("lastContentId",
							emThings.get(emThings.size() - 1).getContentId());
				}
				String bodyStr = obj.toString() + '\0';
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001012");
				params.setBodyEntity(new StringEntity(bodyStr, "utf-8"));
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
									// An empty contents array adds nothing, so only the footer is
									// closed and the adapter is not notified.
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
												em.setImageWidth(jsonData.getInt("imageWidth"));
											} else if (jsonData
													.getInt("contentType") == 3) {
												em.setImageUrl(jsonData
														.getString("imageUrl"));
												em.setVideoUrl(jsonData
														.getString("videoUrl"));
											}  else if (jsonData
													.getInt("contentType") == 4) {
												em.setImageUrl(jsonData
														.getString("imageUrl"));
												em.setImageHiegh(jsonData
														.getInt("imageHeight"));
												em.setImageWidth(jsonData.getInt("imageWidth"));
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
							} catch (JSONException e) {
								// Items parsed before the failing entry stay appended, so the
								// adapter is still notified here.
								e.printStackTrace();
								isLoadMore = true;
								adapter.notifyDataSetChanged();
								emListView.setLoadMoreSuccess();
							} 
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Each failure path sets the flag back to true before closing the
							// footer; otherwise no later load-more would be sent.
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
	 * Performs the same cancellation and flag reset as hiding the fragment, since the requests
	 * would otherwise deliver into a stopped fragment.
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}

		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
		}
		// receiver is assigned when the fragment is constructed, so this check always passes; this
		// call pairs with the registration in initUI.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		adapter.closeReceiver();
	}
}
