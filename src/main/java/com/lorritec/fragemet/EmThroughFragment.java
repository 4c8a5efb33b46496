/*
 * Shows a pull-to-refresh list of posts fetched by POST from Url.URL_HEAD. A pull or a broadcast
 * runs refresh(), which replaces emThings with the first page. Reaching the footer runs
 * loadMore(), which appends the page after the last item's contentId. Both requests send the same
 * JSON body with a different updateType, parse the same "contents" array into EmThing objects and
 * redraw through the shared adapter. The isLoadMore flag stops a second load-more from starting
 * while one is pending, and the visibility hint, onStop and onDestroy cancel the stored request
 * handles.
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

public class EmThroughFragment extends Fragment implements View.OnClickListener {
	private  ZrcListView emListView;
	private ListViewAdapter adapter;
	/**
	 * Backing list shared with the adapter: refresh clears and refills it and load-more appends to
	 * it, so its last element's contentId is the paging cursor.
	 */
	private List<EmThing> emThings = new ArrayList<EmThing>();
	private Handler handler;
	private View view;
	/**
	 * True when a load-more may start; LoadMoreData sets it false and every outcome of that
	 * request sets it back to true, so a path that skipped the reset would block all further
	 * paging.
	 */
	private boolean isLoadMore = true;
	private ImageView noWebImage;
	/**
	 * Handles of the latest requests, kept so they can be cancelled when the page is hidden,
	 * stopped or destroyed.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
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
		// The inflated view is cached across view re-creation, so initUI, and the receiver
		// registration inside it, runs only once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_em_images, container,
					false);
			initUI();
		}
		// A cached view may still be attached to the container it had before; it is detached here
		// because a View can have only one parent.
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
		// Becoming visible triggers a load only when nothing has been loaded yet and initUI has
		// already run; with no network the placeholder image replaces the list.
		if(isVisibleToUser) {
			if(emThings.size()<=0 && emListView != null){
				if(NetWorkUtil.isNetworkAvailable(getActivity())){
					noWebImage.setVisibility(View.GONE);
					emListView.setVisibility(View.VISIBLE);
					emListView.refresh();
				}else{
					noWebImage.setVisibility(View.VISIBLE);
					emListView.setVisibility(View.GONE);
				}
			}
		} else {
			// Leaving the page cancels pending requests, and the load-more gate is reopened and
			// the footer closed so paging can start again on the next visit.
			if(refreshRequest != null){
				refreshRequest.cancel();
			}
			if(loadMoreRequest != null){
				loadMoreRequest.cancel();
				isLoadMore = true;
				emListView.setLoadMoreSuccess();
			}
		}
	}

	private void initUI() {
		noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
		emListView = (ZrcListView) view.findViewById(R.id.em_images_list);
		emListView.setDivider(null);
		handler = new Handler();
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
				refresh();
			}
		});

		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
		adapter = new ListViewAdapter(getActivity(), emThings);
		emListView.setAdapter(adapter);
		// Starts the first refresh as soon as the list is built, which fires the refresh listener
		// set above.
		emListView.refresh();
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.EmThrough.refresh");
		// Highest priority so that, for an ordered broadcast of this action, this receiver is
		// among the first to get it.
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, filter);
	}
	/**
	 * Sends the request and closes the header straight away; the reply callbacks close it again
	 * once data or an error arrives.
	 */
	private void refresh() {
		refreshSend();
		emListView.setRefreshSuccess("刷新成功");
	}

	/**
	 * Ignored while a previous load-more is pending; the footer is closed at once and
	 * LoadMoreData's callbacks close it again.
	 */
	private void loadMore() {
		if(isLoadMore){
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
	 * updateType "1" asks for the first page and lastContentId is a fixed value here; without
	 * network the list is emptied and the no-network image is shown instead.
	 */
	private void refreshSend() {
		if(NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version",  App.currentVersion+"");
				obj.put("updateType","1");
				obj.put("lastContentId","abcd1234");

				String json = obj.toString() + "\0"; // 注意此处在json串末尾加了一个结束符
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF00101b");
				// If building the body throws, params stays the empty RequestParams created above
				// and is sent without a body.
				params.setBodyEntity(new StringEntity(json, "utf-8"));

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpUtils httpUtils = new HttpUtils();
			refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST,
					Url.URL_HEAD, params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							// Old items are cleared before parsing, so a reply with a nonzero code
							// or malformed JSON leaves the list empty.
							emThings.clear();
							adapter.notifyDataSetChanged();
							try {
								JSONObject jsonObject = new JSONObject(result);
								// Only code 0 counts as success; any other code keeps the list
								// empty and skips the second setRefreshSuccess.
								if(jsonObject.getInt("code") == 0){
									JSONArray mess = jsonObject.getJSONArray("contents");
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess.getJSONObject(i);
										EmThing em = new EmThing();
										// contentType selects which media fields are read: 1 has
										// no image, 2 and 4 carry an image with its height and
										// width, and 3 carries an image and a video URL; other
										// values set no media fields. A missing key makes
										// getInt/getString throw JSONException, which abandons the
										// rest of the array but keeps the items already added.
										em.setContentType(jsonData.getInt("contentType"));
										if(jsonData.getInt("contentType") == 1){
											em.setImageUrl("");
										}else if(jsonData.getInt("contentType") == 2){
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setImageHiegh(jsonData.getInt("imageHeight"));
											em.setImageWidth(jsonData.getInt("imageWidth"));
										}else if(jsonData.getInt("contentType") == 3){
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setVideoUrl(jsonData.getString("videoUrl"));
										}else if(jsonData.getInt("contentType") == 4){
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setImageHiegh(jsonData.getInt("imageHeight"));
											em.setImageWidth(jsonData.getInt("imageWidth"));
										}
										em.setContentId(jsonData.getString("contentId"));
										em.setContent(jsonData.getString("content"));
										em.setGoodNumber(jsonData.getInt("praiseCount"));
										em.setLoginTime(jsonData.getString("createTime"));
										em.setIfPraise(jsonData.getInt("ifPraise"));
										em.setUserIconUrl("");
										em.setUserName("");
										// ifPraise 0 shows the like label "赞"; any other value
										// shows the liked label "已赞".
										if(jsonData.getInt("ifPraise") == 0){
											em.setIsGood("赞");
										}else{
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
							// 当出现网络问题的时候调用
							emListView.setRefreshSuccess("刷新成功");
							ToastHelper.showToast(getActivity(), "请求失败");
						}
					});
		}else{
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			emThings.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The gate closes first so a second footer trigger cannot send a duplicate request; updateType
	 * "2" asks for the page after lastContentId. With 20 items, for example, the 20th item's
	 * contentId is sent; with no items the key is left out.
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
			if(emThings.size()>0){
				obj.put("lastContentId", emThings.get(emThings.size()-1).getContentId());
			}

			String json = obj.toString() + "\0"; // 注意此处在json串末尾加了一个结束符
			params = new RequestParams();
			params.addHeader("tunnel-command", "0xFF00101b");
			params.setBodyEntity(new StringEntity(json, "utf-8"));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpUtils httpUtils = new HttpUtils();
		loadMoreRequest =httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD,
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getInt("code") == 0) {
								JSONArray mess = jsonObject.getJSONArray("contents");
								// An empty contents array means nothing further: the gate reopens
								// but the list and adapter are left unchanged.
								if (mess.length() > 0) {
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess
												.getJSONObject(i);
										EmThing em = new EmThing();
										em.setContentType(jsonData.getInt("contentType"));
										if (jsonData.getInt("contentType") == 1) {
											em.setImageUrl("");
										} else if (jsonData.getInt("contentType") == 2) {
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setImageHiegh(jsonData.getInt("imageHeight"));
											em.setImageWidth(jsonData.getInt("imageWidth"));
										} else if (jsonData.getInt("contentType") == 3) {
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setVideoUrl(jsonData.getString("videoUrl"));
										} else if (jsonData.getInt("contentType") == 4) {
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setImageHiegh(jsonData.getInt("imageHeight"));
											em.setImageWidth(jsonData.getInt("imageWidth"));
										}
										em.setContentId(jsonData.getString("contentId"));
										em.setContent(jsonData.getString("content"));
										em.setGoodNumber(jsonData.getInt("praiseCount"));
										em.setLoginTime(jsonData.getString("createTime"));
										em.setIfPraise(jsonData.getInt("ifPraise"));
										em.setUserIconUrl("");
										em.setUserName("");
										if(jsonData.getInt("ifPraise") == 0){
											em.setIsGood("赞");
										}else{
											em.setIsGood("已赞");
										}
										emThings.add(em);
									}
									isLoadMore = true;
									emListView.setLoadMoreSuccess();
									adapter.notifyDataSetChanged();
								}else{
									isLoadMore = true;
									emListView.setLoadMoreSuccess();
								}
							} else {
								isLoadMore = true;
								emListView.setLoadMoreSuccess();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							isLoadMore = true;
							adapter.notifyDataSetChanged();
							emListView.setLoadMoreSuccess();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 当出现网络问题的时候调用
						isLoadMore = true;
						emListView.setLoadMoreSuccess();
						ToastHelper.showToast(getActivity(), "请求失败");
					}
				});
		}else{
			// Without network no request is sent, so no callback will reopen the gate; it is
			// reopened here.
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
			ToastHelper.showToast(getActivity(), "获取网络连接失败");
		}
	}

	/**
	 * Answers the "com.EmThrough.refresh" broadcast sent when this tab's button is tapped: it
	 * scrolls to the top and starts a pull refresh, which runs refresh().
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.EmThrough.refresh")) {
				emListView.setSelection(0);
				emListView.refresh();
			}
		}
	};
	@Override
	public void onStop() {
		super.onStop();
		// Cancels both requests when the fragment stops, as the visibility hint does, so their
		// callbacks do not update a stopped page.
		if(refreshRequest != null){
			refreshRequest.cancel();
		}
		if(loadMoreRequest != null){
			loadMoreRequest.cancel();
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(refreshRequest != null){
			refreshRequest.cancel();
		}
		if(loadMoreRequest != null){
			loadMoreRequest.cancel();
		}
		if(receiver != null){
			// Pairs with the single registration in initUI, which runs once per instance because
			// the view is cached.
			getActivity().unregisterReceiver(receiver);
		}
		adapter.closeReceiver();
	}
}
