/*
 * Shows a pull-to-refresh, load-more list of content items fetched by POST from Url.URL_HEAD and
 * parsed into EmThing objects in emThings, which the ListViewAdapter displays. Refresh replaces
 * the list, and load-more appends items after the last item's content id. isLoadMore blocks a
 * second load-more until the first one ends. The parent pager drives loading through
 * setUserVisibleHint: it loads when the page is shown with an empty list and cancels in-flight
 * requests when the page is hidden. The "com.VideoNews.refresh" broadcast also triggers loading;
 * its receiver is registered in initUI and unregistered in onDestroy.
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

public class VideoNewsFragment extends Fragment implements View.OnClickListener{

	private View view;
	private ZrcListView emListView;
	private Handler handler;
	private ListViewAdapter adapter;
	private ImageView noWebImage;
	/**
	 * Held so in-flight requests can be cancelled when the page is hidden, stopped or destroyed.
	 */
	private HttpHandler refreshRequest, loadMoreRequest;
    /**
     * The adapter is built on this same list, so any change here needs notifyDataSetChanged to
     * reach the screen.
     */
    private List<EmThing> emThings= new ArrayList<EmThing>();
    /**
     * Load-more gate: set false when a request starts and back to true on each way it ends.
     */
    private boolean isLoadMore = true;
    /**
     * Scrolls to the top, then starts the list's refresh, which runs the refresh-start listener
     * and so refresh().
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			  if(intent.getAction().equals("com.VideoNews.refresh"))
              {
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
		// The view is built once and reused across onCreateView calls, so setup and receiver
		// registration happen only once. It is removed from any old parent first, because a view
		// with a parent cannot be added to another one.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_video_news, container,false);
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
		if (isVisibleToUser) {
			// The list can be null when the hint arrives before onCreateView; a fetch starts only
			// when the list is empty, so returning to a filled page does not reload it.
			if (emThings.size() <= 0 && emListView != null) {
				if(NetWorkUtil.isNetworkAvailable(getActivity())){
					noWebImage.setVisibility(View.GONE);
					emListView.setVisibility(View.VISIBLE);
					emListView.refresh();
				} else {
					noWebImage.setVisibility(View.VISIBLE);
					emListView.setVisibility(View.GONE);
				}
			}
		
		} else {
			// Cancelling a load-more also reopens the gate and resets the footer, so a later
			// load-more is not blocked.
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
		emListView = (ZrcListView) view.findViewById(R.id.video_news_list);
		emListView.setDivider(null);  
        emListView.setDrawSelectorOnTop(false);
        
		handler = new Handler();

        SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();
		emListView.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);

		// Pulling down starts refresh() and reaching the footer starts loadMore(); both are wired
		// through these listeners.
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
		// Starts the first load as soon as the list is built.
		emListView.refresh();
		
	    IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.VideoNews.refresh");
		intentFilter.setPriority(Integer.MAX_VALUE);
		// Registered on the activity, so onDestroy must unregister it from the same activity.
		getActivity().registerReceiver(receiver,intentFilter);
	}

	/**
	 * refreshSend only starts an asynchronous request, so the notify and success calls that follow
	 * run at once, before any response arrives; the callback updates the list again later.
	 */
	private void refresh() {
		refreshSend();
             adapter.notifyDataSetChanged();
             emListView.setRefreshSuccess("刷新成功");
	}
	/**
	 * While a load-more is in flight the gate is false, and this call does nothing.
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
		switch (v.getId()) {
		
		default:
			break;
		}
	}

	/**
	 * Sends updateType "1" with a fixed lastContentId to fetch a fresh page. When there is no
	 * network it ends the refresh indicator, swaps the list for the placeholder image and clears
	 * the data.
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
				// A NUL character is appended after the JSON text in the request body.
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001016");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD,params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					// The old items are cleared before parsing, so a response that fails to parse
					// leaves the list empty.
					emThings.clear();
					adapter.notifyDataSetChanged();
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("code") == 0) {
							JSONArray mess = jsonObject.getJSONArray("contents");
							for (int i = 0; i < mess.length(); i++) {
								JSONObject jsonData = mess.getJSONObject(i);
								EmThing em = new EmThing();
								em.setContentType(jsonData.getInt("contentType"));
								// Fields are read by type: 1 has no image, 2 and 4 carry an image
								// URL and size, 3 carries an image URL and a video URL. For
								// example, contentType 3 sets imageUrl and videoUrl but reads no
								// size, and other types keep the EmThing defaults.
								if (jsonData.getInt("contentType") == 1) {
									em.setImageUrl("");
								} else if (jsonData.getInt("contentType") == 2){
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setImageHiegh(jsonData.getInt("imageHeight"));
									em.setImageWidth(jsonData.getInt("imageWidth"));
								} else if (jsonData.getInt("contentType") == 3){
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setVideoUrl(jsonData.getString("videoUrl"));
								} else if (jsonData.getInt("contentType") == 4){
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
								// ifPraise 0 selects the first label, and any other value selects
								// the second.
								if (jsonData.getInt("ifPraise") == 0) {
									em.setIsGood("赞");
								} else {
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
					// A failed request still ends the refresh indicator, then shows a toast.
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
	 * Closes the gate first. Each outcome (success with items, empty contents, non-zero code, JSON
	 * error, request failure, no network) reopens it and resets the footer.
	 */
	private void LoadMoreData() {
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				// Unlike refresh, this sends the app's current version converted to a string.
				obj.put("version", App.currentVersion + "");
				obj.put("updateType", "2");
				// Paging cursor: the last item's contentId, for example "b" after items "a" and
				// "b"; when the list is empty the key is left out.
				if (emThings.size() > 0) {
					obj.put("lastContentId", emThings.get(emThings.size() - 1).getContentId());
				}
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001016");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD,params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("code") == 0) {
							JSONArray mess = jsonObject.getJSONArray("contents");
							// Empty contents append nothing, and the gate reopens in the else
							// branch.
							if (mess.length() > 0) {
							for (int i = 0; i < mess.length(); i++) {
								JSONObject jsonData = mess.getJSONObject(i);
								EmThing em = new EmThing();
								em.setContentType(jsonData
										.getInt("contentType"));
								if (jsonData.getInt("contentType") == 1) {
									em.setImageUrl("");
								} else if (jsonData.getInt("contentType") == 2){
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setImageHiegh(jsonData.getInt("imageHeight"));
									em.setImageWidth(jsonData.getInt("imageWidth"));
								} else if (jsonData.getInt("contentType") == 3){
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setVideoUrl(jsonData.getString("videoUrl"));
								} else if (jsonData.getInt("contentType") == 4){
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
		// Same cancel-and-reset as when the page is hidden, so no request outlives the stopped
		// page.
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
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);	
		}
		// Also tells the adapter to close its own receiver.
		adapter.closeReceiver();
	}
}
