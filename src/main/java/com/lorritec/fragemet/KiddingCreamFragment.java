/*
 * Shows a pull-to-refresh list of content items that it fetches from the server with xUtils POST
 * requests, through a ListViewAdapter backed by the shared emThings list. A refresh can start from
 * a pull, from the fragment becoming visible while the list is empty, or from the
 * "com.KiddingCream.refresh" broadcast; its response clears the list and refills it. Load-more
 * appends items after the last item's contentId. The isLoadMore flag stops a second load-more from
 * starting while one is pending, and the two HttpHandler fields let the visibility and lifecycle
 * callbacks cancel pending requests.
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

public class KiddingCreamFragment extends Fragment implements View.OnClickListener{

	/**
	 * Cached across onCreateView calls, so initUI, the receiver registration and the first refresh
	 * happen only once per fragment instance.
	 */
	private View view;
	private ImageView noWebImage;
	private ZrcListView emListView;
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
	/**
	 * Owned here and shared with the adapter: refresh responses clear and refill it and load-more
	 * appends to it, so each change must be followed by notifyDataSetChanged.
	 */
	private List<EmThing> emThings=new ArrayList<EmThing>();
	private Handler handler;
	/**
	 * True when a load-more may start. LoadMoreData sets it false, and each of its completion
	 * paths sets it back to true: items, empty page, non-zero code, parse error, failure and no
	 * network. Cancelling in setUserVisibleHint or onStop also sets it back.
	 */
	private boolean isLoadMore=true;
	private ListViewAdapter adapter;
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
			view = inflater.inflate(R.layout.fragment_kidding_cream, container,false);
			initUI();
		}
		//清除frag中空view的问题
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
		// setUserVisibleHint can run before onCreateView, so the null check on emListView skips
		// loading until initUI has run. Loading happens only while the list is empty.
		if (isVisibleToUser) {
			//fragment可见时执行加载数据或者进度条等
			if (emThings.size()<=0 && emListView != null) {
				if (NetWorkUtil.isNetworkAvailable(getActivity())) {
					noWebImage.setVisibility(View.GONE);
					emListView.setVisibility(View.VISIBLE);
					emListView.refresh();
				} else {
					noWebImage.setVisibility(View.VISIBLE);
					emListView.setVisibility(View.GONE);
				}
			}
		}else{
			//fragment不可见时取消请求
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

	
	private void initData() {
		
	}
	
	private void initUI() {
		noWebImage=(ImageView) view.findViewById(R.id.no_web_bg);
		emListView=(ZrcListView) view.findViewById(R.id.kidding_cream_list);
		emListView.setDivider(null);
		emListView.setDrawSelectorOnTop(false);
		handler= new Handler() ;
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
        adapter=new ListViewAdapter(getActivity(), emThings);
        emListView.setAdapter(adapter);
        // Starts a refresh as soon as the list is ready, so the first page loads without a pull.
        emListView.refresh();
      //在这里注册一个接收Intent的广播,用来接收开心事广播发来的信息,让刷新按钮实现即刻刷新
      	IntentFilter filter = new IntentFilter();
      	filter.addAction("com.KiddingCream.refresh");
      	filter.setPriority(Integer.MAX_VALUE);
      	getActivity().registerReceiver(receiver, filter);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.KiddingCream.refresh")){
				// Jumps to the first row before refreshing, so a tap on the tab returns to the top
				// and reloads.
				emListView.setSelection(0);
				emListView.refresh();
			}
		}
	};
	
	/**
	 * 下拉刷新
	 */
	private void refresh() {
		// refreshSend only queues the asynchronous request, so these two lines run before any
		// response arrives. The onSuccess callback notifies the adapter again when the new data is
		// in.
		refreshSend();
		adapter.notifyDataSetChanged();
		emListView.setRefreshSuccess("刷新成功");
	}
	/**XUtils刷新请求*/
	private void refreshSend() {
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				// updateType "1" marks a refresh, and LoadMoreData sends "2". The body is the JSON
				// text followed by a NUL character, sent as UTF-8.
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "");
				obj.put("updateType", "1");
				obj.put("lastContentId", "abcd1234");
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001013");
				params.setBodyEntity(new StringEntity(json,"utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST,Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("KiddingCream"+result);
							// Old items are dropped as soon as any response arrives, before
							// parsing. A non-zero code or a parse error therefore leaves the list
							// empty.
							emThings.clear();
							adapter.notifyDataSetChanged();
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject.getJSONArray("contents");
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess.getJSONObject(i);
										EmThing em=new EmThing();
										em.setContentType(jsonData.getInt("contentType"));
										//根据不同的内容类型填充不同的URL。
										if (jsonData.getInt("contentType")==1) {
											em.setImageUrl("");
										}else if (jsonData.getInt("contentType")==2) {
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setImageHiegh(jsonData.getInt("imageHeight"));
											em.setImageWidth(jsonData.getInt("imageWidth"));
										}else if (jsonData.getInt("contentType")==3) {
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setVideoUrl(jsonData.getString("videoUrl"));
										}else if(jsonData.getInt("contentType")==4){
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
										// ifPraise 0 gives the "赞" label, and any other value
										// gives "已赞".
										if (jsonData.getInt("ifPraise")==0) {
											em.setIsGood("赞");
										}else {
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
							// The header is closed with the same text as on success. A toast
							// reports the failure, and the current items stay in place.
							emListView.setRefreshSuccess("刷新成功");
							ToastHelper.showToast(getActivity(), "请求失败");
						}
					});
		} else {
			// With no network the list is hidden and emptied, and the no-network image is shown.
			// setUserVisibleHint reverses this once the network is back.
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			emThings.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 加载更多  
	 */
	private void loadMore() {
		// Ignored while a load-more is pending. setLoadMoreSuccess runs right after the request is
		// queued, and the callbacks call it again when the request finishes.
		if (isLoadMore) {
			LoadMoreData();
			emListView.setLoadMoreSuccess();
		}
	}

	/**XUtils加载更多请求的LoadMoreMethod*/
	private void LoadMoreData() {
		// Cleared before the network check, and every branch below restores it, so the flag cannot
		// stay false.
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", App.currentVersion+"");
				obj.put("updateType", "2");
				// The last item serves as the paging cursor. With 20 items, index 19's contentId
				// is sent. With an empty list no lastContentId is sent.
				if (emThings.size()>0) {
					obj.put("lastContentId", emThings.get(emThings.size()-1).getContentId());
				}
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001013");
				params.setBodyEntity(new StringEntity(json,"utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST,Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.getInt("code") == 0) {
									JSONArray mess = jsonObject.getJSONArray("contents");
									// An empty contents array leaves the list unchanged and only
									// resets the flag and the footer.
									if (mess.length()>0) {
										for (int i = 0; i < mess.length(); i++) {
											JSONObject jsonData = mess.getJSONObject(i);
											EmThing em=new EmThing();
											em.setContentType(jsonData.getInt("contentType"));
											//根据不同的内容类型填充不同的URL。
											if (jsonData.getInt("contentType")==1) {
												em.setImageUrl("");
											}else if (jsonData.getInt("contentType")==2) {
												em.setImageUrl(jsonData.getString("imageUrl"));
												em.setImageHiegh(jsonData.getInt("imageHeight"));
												em.setImageWidth(jsonData.getInt("imageWidth"));
											}else if (jsonData.getInt("contentType")==3) {
												em.setImageUrl(jsonData.getString("imageUrl"));
												em.setVideoUrl(jsonData.getString("videoUrl"));
											}else if(jsonData.getInt("contentType")==4){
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
											if (jsonData.getInt("ifPraise")==0) {
												em.setIsGood("赞");
											}else {
												em.setIsGood("已赞");
											}
											emThings.add(em);
										}
										isLoadMore = true;
										emListView.setLoadMoreSuccess();
										adapter.notifyDataSetChanged();
									}else {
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
		// Same cancellation as in the invisible branch of setUserVisibleHint, so leaving the
		// screen also leaves load-more ready to start again.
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
		// receiver is set when the field is initialised, so this always unregisters. It depends on
		// initUI having registered the receiver, which happens in onCreateView.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		
		adapter.closeReceiver();
	}
}
