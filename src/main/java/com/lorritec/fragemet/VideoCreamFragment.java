/*
 * Shows a pull-to-refresh, load-more list of content entries fetched from a server, and swaps to a
 * no-network image when the device is offline. onCreateView inflates the layout once, and initUI
 * wires the list's refresh and load-more start callbacks to refresh and loadMore, starts a first
 * refresh and registers a receiver that triggers another. Both fetches POST a JSON body to
 * Url.URL_HEAD and parse the reply into EmThing objects in the shared emThings list that the
 * adapter displays: a refresh replaces the list and a load-more appends to it. Hiding the
 * fragment, onStop and onDestroy cancel any pending request.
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

public class VideoCreamFragment extends Fragment implements View.OnClickListener{
	/**
	 * Kept across onCreateView calls, so the layout is inflated and initUI runs only once per
	 * fragment instance.
	 */
	private View view;
	
	private ZrcListView emListView;
	private Handler handler;
	private ListViewAdapter adapter;
	/**
	 * The adapter gets this same list instance in initUI, so it is only cleared and appended to in
	 * place, and each change is followed by notifyDataSetChanged.
	 */
	private List<EmThing> emThings=new ArrayList<EmThing>();
	/**
	 * These handles hold the most recently started requests so that lifecycle and visibility
	 * changes can cancel them. They are not cleared when a request finishes.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
	private ImageView noWebImage;
	/**
	 * Gate for load-more: when false, loadMore sends nothing, so only one load-more request is in
	 * flight at a time.
	 */
	private boolean isLoadMore=true;
	
	private BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Scrolls to the first row and then starts the list's own refresh, which reaches
			// refresh() through the start listener set in initUI.
			if(intent.getAction().equals("com.VideoCream.refresh")){
				emListView.setSelection(0);
				emListView.refresh();
			}
			
		}
	};

	@Override
	public  void onAttach(Activity activity){
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			Bundle savedInstanceState){
		if(view==null){
			view=inflater.inflate(R.layout.fragment_video_cream, container,false);
			initUI();
		}
		// A cached view can still be attached to the container it was given last time, and Android
		// rejects adding a view that already has a parent, so it is detached before being
		// returned.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can arrive before onCreateView, so emListView is checked for null. A
		// fetch starts only when the list is still empty.
		if(isVisibleToUser){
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
		}else{
			// A cancelled load-more never reaches the callbacks that reset isLoadMore, so the flag
			// is reset and the footer closed here. Otherwise load-more would stay blocked.
			if(refreshRequest!=null){
				refreshRequest.cancel();
		}
			if(loadMoreRequest!=null){
				loadMoreRequest.cancel();
				isLoadMore = true;
				emListView.setLoadMoreSuccess();
			}
		}
	}
	/**
	 * The adapter is attached before the first refresh because the refresh path calls
	 * notifyDataSetChanged on it. The receiver is registered on the activity and unregistered in
	 * onDestroy.
	 */
	private void initUI(){
		noWebImage=(ImageView) view.findViewById(R.id.no_web_bg);
		emListView=(ZrcListView) view.findViewById(R.id.video_cream_list);
		emListView.setDivider(null);
		emListView.setDrawSelectorOnTop(false);
		handler=new Handler();
		SimpleHeader header=new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();
		emListView.setHeadable(header);
		SimpleFooter footer=new SimpleFooter(getActivity());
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
		// Starts the first fetch through the refresh-start listener set above.
		emListView.refresh();
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.VideoCream.refresh");
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, filter);
	
	}
	/**
	 * refreshSend only starts an asynchronous request, so the two calls after it run before any
	 * reply arrives. The callbacks call setRefreshSuccess again once the request ends.
	 */
	private void refresh(){

		refreshSend();
		adapter.notifyDataSetChanged();
		emListView.setRefreshSuccess("刷新成功");
	}
	/**
	 * setLoadMoreSuccess runs right after the request is sent. The request's callbacks call it
	 * again when they finish.
	 */
	private void loadMore(){
		if(isLoadMore){
			LoadMoreData();
		emListView.setLoadMoreSuccess();
		}
	}
	@Override
	public void onClick(View v){
	}
	private void initData(){
		emThings.clear();
		EmThing et=new EmThing();
		et.setContent("只是一件小事只是一件小只是一件小事只是一件小只是一件小事只是一件小只是一件小事只是一件小只是一件小事只是一件小只是一件小事只是一件小只是一件小事只是一件小1");
		et.setUserName("张三");
		et.setGoodNumber(100);
		et.setLoginTime("10:00");
		et.setIsGood("赞");
		et.setVideoUrl("http://pl.youku.com/playlist/m3u8?vid=174867986&type=mp4&ts=1397812170&keyframe=0&ep=ciGdHUGMVM8G7CLbij8bNiWzdiEHXP8N8heDhttqBtQnTey8&sid=039781216914212a9a2f8&token=3543&ctype=12&ev=1&oip=1876824509");
		et.setImageUrl("");
		et.setUserIconUrl("");
		emThings.add(et);
		EmThing et1=new EmThing();
		et1.setContent("只是一件小事只是一件小事2");
		et1.setUserName("张死");
		et1.setGoodNumber(100);
		et1.setLoginTime("10:00");
		et1.setIsGood("已赞赞");
		et1.setVideoUrl("http://pl.youku.com/playlist/m3u8?ctype=12&ep=dyaWH0qKUMkI5CvYjT8bbyW0J3VdXJZ3kkjP/6YTBcRANaHQmzbWxw==&ev=1&keyframe=1&oip=3073773511&sid=54253767818751289fc2b&token=2870&type=mp4&vid=XMTgzNDA5OTMy");
		et1.setImageUrl("");
		et1.setUserIconUrl("");
		emThings.add(et1);
		EmThing et2=new EmThing();
		et2.setContent("只是一件小事只是一件小事只是3");
		et2.setUserName("张五");
		et2.setGoodNumber(100);
		et2.setVideoUrl("http://hot.vrs.sohu.com/ipad1340910.m3u8");
		et2.setLoginTime("10:00");
		et2.setImageUrl("");
		et2.setIsGood("赞");
		et2.setUserIconUrl("");
		emThings.add(et2);
		EmThing et4=new EmThing();
		et4.setContent("只是一件小事只是一件4");
		et4.setUserName("张留");
		et4.setGoodNumber(100);
		et4.setLoginTime("10:00");
		et4.setVideoUrl("http://hot.vrs.sohu.com/ipad1340910.m3u8");
		et4.setIsGood("赞");
		et4.setImageUrl("");
		et4.setUserIconUrl("");
		emThings.add(et4);
		EmThing et5=new EmThing();
		et5.setContent("只是一件小事只5");
		et5.setUserName("张留");
		et5.setGoodNumber(100);
		et5.setLoginTime("10:00");
		et5.setVideoUrl("http://hot.vrs.sohu.com/ipad1340910.m3u8");
		et5.setIsGood("赞");
		et5.setImageUrl("");
		et5.setUserIconUrl("");
		emThings.add(et5);
		EmThing et6=new EmThing();
		et6.setContent("只是一件小事只是6");
		et6.setUserName("张留");
		et6.setGoodNumber(100);
		et6.setLoginTime("10:00");
		et6.setVideoUrl("http://hot.vrs.sohu.com/ipad1340910.m3u8");
		et6.setIsGood("赞");
		et6.setImageUrl("");
		et6.setUserIconUrl("");
		emThings.add(et6);
		EmThing et7=new EmThing();
		et7.setContent("只是一件小事只是一件小事只7");
		et7.setUserName("张留");
		et7.setGoodNumber(100);
		et7.setLoginTime("10:00");
		et7.setVideoUrl("http://hot.vrs.sohu.com/ipad1340910.m3u8");
		et7.setIsGood("赞");
		et7.setImageUrl("");
		et7.setUserIconUrl("");
		emThings.add(et7);
		adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * 刷新
	 */
	private void refreshSend(){
		// Without a network, the else branch below empties the list and shows the no-network image
		// instead.
		if(NetWorkUtil.isNetworkAvailable(getActivity())){
			// Both requests go to Url.URL_HEAD with the same tunnel-command. They differ only in
			// updateType: "1" for refresh, "2" for load-more.
			JSONObject obj=new JSONObject();
			RequestParams params=new RequestParams();
			try{
				
				// Unlike load-more, refresh sends an empty version and a fixed lastContentId, not
				// the id of the last entry shown.
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "");
				obj.put("updateType", "1");
				obj.put("lastContentId", "abcd1234");
				
				// The body is the JSON text followed by one '\0' character, the same framing that
				// LoadMoreData uses.
				String json=obj.toString()+'\0';
				
				params=new RequestParams();
				params.addHeader("tunnel-command", "0xFF001017");
				params.setBodyEntity(new StringEntity(json,"utf-8"));
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
			HttpUtils httpUtils=new HttpUtils();
			refreshRequest=httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result=responseInfo.result;
					// The list is cleared before parsing. A reply with a non-zero code or bad JSON
					// therefore leaves the list empty.
					emThings.clear();
					adapter.notifyDataSetChanged();
					System.out.println("video"+result);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						// Only code 0 fills the list, and only this branch ends the refresh
						// indicator in this callback.
						if(jsonObject.getInt("code")==0){//请求成功后将消息显示到界面上
							JSONArray mess=jsonObject.getJSONArray("contents");
							for(int i=0;i<mess.length();i++){
								JSONObject jsonData=mess.getJSONObject(i);
								EmThing em=new EmThing();
								em.setContentType(jsonData.getInt("contentType"));
								// contentType 1 has no image, 2 and 4 carry an image with its
								// size, and 3 carries an image and a video URL. Any other value
								// leaves the image and video fields unset.
								if(jsonData.getInt("contentType")==1){
									em.setImageUrl("");
								}else if(jsonData.getInt("contentType")==2){
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setImageHiegh(jsonData.getInt("imageHeight"));
									em.setImageWidth(jsonData.getInt("imageWidth"));
								}else if(jsonData.getInt("contentType")==3){
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setVideoUrl(jsonData.getString("videoUrl"));
								}else if(jsonData.getInt("contentType")==4){
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setImageHiegh(jsonData.getInt("imageHeight"));
									em.setImageWidth(jsonData.getInt("imageWidth"));
								}
								// getString and getInt throw JSONException when a key is missing.
								// The loop then stops, and entries added before the bad one stay
								// in the list.
								em.setContentId(jsonData.getString("contentId"));
								em.setContent(jsonData.getString("content"));
								em.setGoodNumber(jsonData.getInt("praiseCount"));
								em.setLoginTime(jsonData.getString("createTime"));
								em.setIfPraise(jsonData.getInt("ifPraise"));
								em.setUserIconUrl("");
								em.setUserName("");
								// An ifPraise of 0 gets the not-yet-praised label. Any other
								// value, for example 1, gets the praised label.
								if(jsonData.getInt("ifPraise")==0){
									em.setIsGood("赞");
								}else{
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
					// On a network or HTTP failure the refresh indicator is closed and a toast is
					// shown. The list keeps its old contents because it is only cleared on
					// success.
					emListView.setRefreshSuccess("刷新成功");
					ToastHelper.showToast(getActivity(), "请求失败");

				}
			});
		
		}else{
			// Offline: the indicator closes, the list is hidden behind the no-network image, and
			// its data is dropped.
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			emThings.clear();
			adapter.notifyDataSetChanged();
		}

	}
	/**
	 * Appends entries older than the last loaded one. isLoadMore goes false here. It returns to
	 * true on any response, on a network failure, when there is no network, or on cancel.
	 */
	private void LoadMoreData(){
		// The flag is set false before the network check, so each branch below must set it back to
		// true.
		isLoadMore=false;
		if(NetWorkUtil.isNetworkAvailable(getActivity())){
			JSONObject obj=new JSONObject();
			RequestParams params=new RequestParams();
			try{
			obj.put("appUUID",App.AppUUId);
			// Load-more sends App.currentVersion, which refresh leaves empty.
			obj.put("version", App.currentVersion+"");
			obj.put("updateType", "2");
			// The server is given the id of the last entry shown. With 20 entries, for example,
			// that is the contentId at index 19. With an empty list, the key is left out.
			if(emThings.size()>0)obj.put("lastContentId", emThings.get(emThings.size()-1).getContentId());
			String json=obj.toString()+'\0';
			params=new RequestParams();
			params.addHeader("tunnel-command", "0xFF001017");
			params.setBodyEntity(new StringEntity(json,"utf-8"));
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
			HttpUtils httpUtils=new HttpUtils();
			 loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result=responseInfo.result;
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						if(jsonObject.getInt("code")==0){
							JSONArray mess=jsonObject.getJSONArray("contents");
							// An empty contents array appends nothing and skips
							// notifyDataSetChanged.
							if(mess.length()>0){
								for(int i=0;i<mess.length();i++){
									JSONObject jsonData=mess.getJSONObject(i);
									EmThing em=new EmThing();
									em.setContentType(jsonData.getInt("contentType"));
									if(jsonData.getInt("contentType")==1){
										em.setImageUrl("");
									}else if(jsonData.getInt("contentType")==2){
										em.setImageUrl(jsonData.getString("imageUrl"));
										em.setImageHiegh(jsonData.getInt("imageHeight"));
										em.setImageWidth(jsonData.getInt("imageWidth"));
									}else if(jsonData.getInt("contentType")==3){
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
									if(jsonData.getInt("ifPraise")==0){
										em.setIsGood("赞");
									}else{
										em.setIsGood("已赞");
									}

								
									emThings.add(em);
								}
								// The flag is reset only after all entries are appended. A
								// JSONException partway through is handled by the catch below.
								isLoadMore=true;
								emListView.setLoadMoreSuccess();
							adapter.notifyDataSetChanged();
							}else{
								isLoadMore=true;
								emListView.setLoadMoreSuccess();
							}
							
						}else{
							// A non-zero code adds nothing but still reopens load-more.
							isLoadMore = true;
							emListView.setLoadMoreSuccess();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// The adapter is notified here because entries added before the bad one
						// are already in the list.
						isLoadMore = true;
						adapter.notifyDataSetChanged();
						emListView.setLoadMoreSuccess();
					}
				
					
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// After a network or HTTP failure the flag is reset, so the user can retry by
					// pulling up again.
					isLoadMore=true;
					emListView.setLoadMoreSuccess();
					ToastHelper.showToast(getActivity(), "请求失败");

				}
			});
		
		}else{
			// With no network, no request is sent, and the flag is reset right away.
			isLoadMore=true;
			emListView.setLoadMoreSuccess();
			ToastHelper.showToast(getActivity(), "获取网络连接失败");
		}
	
	}
	/**
	 * Pending requests are cancelled when the fragment stops, and load-more is reopened for the
	 * same reason as in setUserVisibleHint.
	 */
	@Override
	public void onStop(){
		super.onStop();
		if(refreshRequest!=null){
			refreshRequest.cancel();
	}
		if(loadMoreRequest!=null){
			loadMoreRequest.cancel();
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
		}
	}
	@Override
	public void onDestroy(){
		// Cancels any pending requests and unregisters the receiver registered in initUI. The
		// adapter's closeReceiver is also called.
		super.onDestroy();
		if(refreshRequest!=null){
			refreshRequest.cancel();
	}
		if(loadMoreRequest!=null){
			loadMoreRequest.cancel();
		}
		if(receiver!=null){
			getActivity().unregisterReceiver(receiver);
		}
		adapter.closeReceiver();
	}
}
