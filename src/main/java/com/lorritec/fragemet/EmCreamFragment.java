/*
 * Shows a pull-to-refresh list of content items fetched by POSTing JSON to the server base
 * address. A refresh replaces the whole list, and a load-more appends the items that follow the
 * last item's contentId. initUI wires the list's header and footer listeners to these two
 * requests, starts the first refresh and registers a broadcast receiver that refreshes again on
 * demand. Both requests share the emThings list shown by the adapter and the isLoadMore flag that
 * keeps load-more requests from overlapping. Pending requests are cancelled when the fragment is
 * hidden, stopped or destroyed, and onDestroy unregisters what initUI registered.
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
import com.lidroid.xutils.DbUtils;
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

public class EmCreamFragment extends Fragment implements View.OnClickListener {

	private ZrcListView emListView;
	private View view;
	private Handler handler;
	private ListViewAdapter adapter;
	/**
	 * Passed to the adapter in initUI; both requests change this list in place and then call
	 * notifyDataSetChanged, so it must not be replaced by a new list.
	 */
	private List<EmThing> emThings = new ArrayList<EmThing>();
	private boolean isLoadMore = true;
	private DbUtils db;
	/**
	 * Only the most recent request of each kind is kept, so that hiding, stopping or destroying
	 * the fragment can cancel it.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
	/**
	 * Shown in place of the list whenever a request or a visibility check finds no network.
	 */
	private ImageView noWebImage;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and initUI is run only once per fragment instance, so the adapter,
		// listeners and receiver registration are not repeated when the view is recreated.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_em_cream, container, false);
			initUI();
		}
		// A cached view can still be attached to the container from an earlier call, and Android
		// rejects adding a view that already has a parent, so it is detached first.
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
		// Becoming visible with an empty list starts a refresh, or shows the no-network image; before
		// the view exists initUI's own refresh does that. Becoming hidden cancels both requests.
		if(isVisibleToUser)
		{
			if(emThings.size()<=0 && emListView != null)
			{
        		if(NetWorkUtil.isNetworkAvailable(getActivity())){
        			noWebImage.setVisibility(View.GONE);
        			emListView.setVisibility(View.VISIBLE);
        			emListView.refresh();
            	}else{
            		noWebImage.setVisibility(View.VISIBLE);
            		emListView.setVisibility(View.GONE);
            	}
			}
		}else{
			if(refreshRequest != null)
				refreshRequest.cancel();
			// The request callback handles only success and failure, so the flag and footer are
			// reset here; otherwise isLoadMore would stay false and loadMore would ignore every
			// later trigger.
			if(loadMoreRequest != null) {
				loadMoreRequest.cancel();
				isLoadMore = true;
				emListView.setLoadMoreSuccess();
			}
		}
	}
	
	/**
	 * Needs the inflated view. It ends by starting the first refresh and by registering a receiver
	 * on the activity, which onDestroy unregisters.
	 */
	private void initUI(){
		noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
		emListView = (ZrcListView) view.findViewById(R.id.em_cream_list);
		emListView.setDivider(null);
		handler = new Handler();
		
		// 下拉刷新样式
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();
		emListView.setHeadable(header);
		
		// 加载更多样式
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);
				
		// 下拉刷新事件回调
		emListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
				
		// 加载更多事件回调
		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
				
		adapter = new ListViewAdapter(getActivity(), emThings);
		emListView.setAdapter(adapter);
		// This first refresh is why setUserVisibleHint checks that emListView is non-null before
		// refreshing on its own.
		emListView.refresh();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.EmCream.refresh");
		// Priority only orders delivery of ordered broadcasts; the action must match the one that
		// onReceive checks.
		intentFilter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, intentFilter);
	}
	@Override
	public void onClick(View v) {
	}
	
	// 刷新事件
	private void refresh() {
		refreshSend();
	}
	
	private void initData(){
	}
	
	// 加载更多事件回调
	private void loadMore() {
		// isLoadMore is false while a load-more request is pending, so repeated footer triggers do
		// not start a second one. It is set back to true on any reply, HTTP failure, no network
		// and when the request is cancelled.
		if(isLoadMore){
			// The footer is marked finished as soon as the request is sent, and the reply marks it
			// again when it arrives.
			LoadMoreData();
			emListView.setLoadMoreSuccess();
		}
	}
	
	/**
	 * Sends updateType 1. A success clears the list and refills it from the reply, while having no
	 * network empties the list and shows the no-network image instead.
	 */
	private void refreshSend() {
		if(NetWorkUtil.isNetworkAvailable(getActivity())){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				System.out.println("AppId"+App.AppUUId);
				obj.put("version", App.currentVersion+"");
				obj.put("updateType", "1");
				// Refresh always sends this fixed lastContentId, while load-more sends the id of
				// the last item in the list.
				obj.put("lastContentId", "abcd1234");
				// Both requests append a NUL character after the JSON text and send the body as
				// UTF-8, with the same tunnel-command header, to the base address rather than to
				// Url.LIST.
				String json = obj.toString()+"\0";
				params = new RequestParams();
				params.addHeader("tunnel-command","0xFF001019");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					System.out.println("cream" + result);
					// The list is emptied before the reply is parsed, so a non-zero code leaves it
					// empty and a parse error keeps only the items added before the error.
					emThings.clear();
					adapter.notifyDataSetChanged();
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only code 0 fills the list; any reply ends the refresh header.
						if (jsonObject.getInt("code") == 0) {
							JSONArray mess = jsonObject.getJSONArray("contents");
							for (int i = 0; i < mess.length(); i++) {
								JSONObject jsonData = mess.getJSONObject(i);
								EmThing em = new EmThing();
								em.setContentType(jsonData.getInt("contentType"));
								// contentType 1 has no image, 2 and 4 carry an image with its
								// height and width, and 3 carries an image and a video URL; any
								// other value sets none of these fields.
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
								// These keys are read for every item. A missing key throws
								// JSONException, which ends the loop and drops that item and all
								// the items after it.
								em.setContentId(jsonData.getString("contentId"));
								em.setContent(jsonData.getString("content"));
								em.setGoodNumber(jsonData.getInt("praiseCount"));
								em.setLoginTime(jsonData.getString("createTime"));
								em.setIfPraise(jsonData.getInt("ifPraise"));
								em.setUserIconUrl("");
								em.setUserName("");
								// An ifPraise of 0 gives the label 赞, and any other value gives
								// 已赞.
								if(jsonData.getInt("ifPraise") == 0){
									em.setIsGood("赞");
								}else{
									em.setIsGood("已赞");
								}	
								emThings.add(em);
							}
							adapter.notifyDataSetChanged();
							emListView.setRefreshSuccess("刷新成功");
						} else {
							emListView.setRefreshSuccess("刷新成功");
						}
					} catch (JSONException e) {
						// The adapter is still notified, so the items parsed before the error are
						// shown.
						e.printStackTrace();
						adapter.notifyDataSetChanged();
						emListView.setRefreshSuccess("刷新成功");
					}
				}
		
				@Override
				public void onFailure(HttpException error, String msg) {
					// A failure does not clear the list, so the items from the previous refresh
					// stay on screen.
					emListView.setRefreshSuccess("刷新成功");
					ToastHelper.showToast(getActivity(), "请求失败");
				}
			});
		}else{
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			// With the list empty, becoming visible again makes setUserVisibleHint check the
			// network and refresh.
			emThings.clear();
			adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Sends updateType 2 and appends the results. isLoadMore is cleared first and set back on
	 * every exit path.
	 */
	private void LoadMoreData(){
		isLoadMore = false;
		if(NetWorkUtil.isNetworkAvailable(getActivity())){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", App.currentVersion+"");
				obj.put("updateType", "2");
				// An empty list sends no lastContentId at all.
				if(emThings.size()>0){
					obj.put("lastContentId", emThings.get(emThings.size()-1).getContentId());
				}
				String json = obj.toString()+"\0";
				params = new RequestParams();
				params.addHeader("tunnel-command","0xFF001019");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				@Override
				public void onStart() {
					super.onStart();
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					System.out.println("newCreamloadmore>>>>>>>>" + result);
					try{
						JSONObject jsonObject = new JSONObject(result);
						// Results are only ever appended. A non-zero code or an empty contents
						// array leaves the list unchanged and just ends the footer.
						if (jsonObject.getInt("code") == 0) {
							JSONArray mess = jsonObject.getJSONArray("contents");
							if(mess.length()>0){
								for (int i = 0; i < mess.length(); i++) {
									JSONObject jsonData = mess.getJSONObject(i);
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
								adapter.notifyDataSetChanged();
								emListView.setLoadMoreSuccess();
							}else{
								isLoadMore = true;
								emListView.setLoadMoreSuccess();
							}
						}else{
							isLoadMore = true;
							emListView.setLoadMoreSuccess();
						}
					}catch (JSONException e) {
						// Items appended before the bad entry stay in the list and are shown.
						e.printStackTrace();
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
		}else{
			// The flag is reset, so the next footer trigger can try again once a network is
			// available.
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
			ToastHelper.showToast(getActivity(),  "获取网络连接失败");
		}
	}
	
	/**
	 * Scrolls to the top and starts a refresh, which runs refreshSend through the header listener.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.EmCream.refresh")) {
				emListView.setSelection(0);
				emListView.refresh();
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stopping cancels the same requests as being hidden does, and resets the load-more state
		// in the same way.
		if(refreshRequest != null)
			refreshRequest.cancel();
		if(loadMoreRequest != null) {
			loadMoreRequest.cancel();
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what initUI set up: the receiver registered on the activity, and the adapter's
		// own receiver through closeReceiver.
		if(refreshRequest != null)
			refreshRequest.cancel();
		if(loadMoreRequest != null)
			loadMoreRequest.cancel();
		if (receiver != null){
			getActivity().unregisterReceiver(receiver);
		}
		adapter.closeReceiver();
	}
}
