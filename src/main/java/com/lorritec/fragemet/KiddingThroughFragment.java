/*
 * Shows a pull-to-refresh list of content items loaded from the server and keeps it in step with
 * paging and with the page being shown or hidden. A pull-down and the refresh broadcast both go
 * through refresh(), which posts a JSON request and, when the reply arrives, replaces the shared
 * emThings list that the adapter draws. Scrolling to the bottom goes through loadMore(), which
 * appends the next page after the last item's contentId. The isLoadMore flag lets only one
 * load-more request run at a time. The two request handles are kept so that hiding, stopping or
 * destroying the fragment can cancel them.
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

/** 
*   
* @ClassName: KiddingThroughFragment 
*/
public class KiddingThroughFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Root view inflated once and reused, so initUI and the receiver registration run only on the
	 * first onCreateView.
	 */
	private View view;
	private ZrcListView emListView;
	
	//无网络图片
	private ImageView noWebImage;
	
	private ListViewAdapter adapter;
	private Handler handler;
	
	//最新网络请求
	private HttpHandler refreshRequest;
	/**
	 * Handles of the latest refresh and load-more POSTs, kept so they can be cancelled when the
	 * page is hidden, stopped or destroyed.
	 */
	private HttpHandler loadMoreRequest;
	
	/**
	 * Backing list shared by reference with the adapter; each change to it is followed by
	 * notifyDataSetChanged so the list redraws.
	 */
	private List<EmThing> emThings = new ArrayList<EmThing>();
	
	//记录加载更多是否执行完毕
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
		// The cached view outlives the fragment's view being torn down, so later calls skip
		// inflation and keep the items already loaded.
		if(view == null){
			view = inflater.inflate(R.layout.fragment_kidding_through, container, false);
			initUI();
		}
        // A cached view can still be attached to its old container; detaching it first avoids the
        // error Android raises when a view that already has a parent is added again.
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
		// May be called before onCreateView, hence the null check on emListView. Showing a page
		// with 0 items starts a refresh if a network is available, otherwise it swaps the list for
		// the no-network image; a page that already has items is left as it is.
		if(isVisibleToUser){
			if(emThings.size() <= 0 && emListView != null){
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
			// Hiding the page cancels pending requests, and the load-more flag and footer are
			// reset here so that cancelling does not leave load-more locked.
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

	/**
	 * Wires the list's header, footer and two start listeners to refresh() and loadMore(), binds
	 * the adapter to emThings and starts the first refresh.
	 */
	private void initUI() {
		
		noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
		
		emListView = (ZrcListView) view.findViewById(R.id.kidding_through_list);
		
		
        // 设置分隔线
		emListView.setDivider(null);
		
		
        // 选择器不绘制在Item之上
		emListView.setDrawSelectorOnTop(false); 
				
		handler = new Handler();
				
        // 设置下拉刷新的样式（可选）
		SimpleHeader header = new SimpleHeader(getActivity());
				
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();
		emListView.setHeadable(header);
				
       // 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);
				
        // 添加下拉刷新监听器（必须）
		emListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
				
       // 添加滑动到底端监听器
		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
							
			}
		});

		//ListView适配器
		adapter = new ListViewAdapter(getActivity(), emThings);
		emListView.setAdapter(adapter);
		
		emListView.refresh();
		
		
		// Lets other components send the refresh action to scroll this list to the top and reload
		// it; it is registered once here and unregistered in onDestroy. The maximum priority only
		// matters when the action is sent as an ordered broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.KiddingThrough.refresh");
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, filter);
		
	}
	
	/**
	 * The request is asynchronous, so the header is marked finished right after sending it; the
	 * success callback marks it again once the new items are in the list.
	 */
	private void refresh(){
		refreshSend();
		adapter.notifyDataSetChanged();
		emListView.setRefreshSuccess("刷新成功");

	}
	
	/**
	 * Ignores the bottom trigger while an earlier load-more request is still pending and closes
	 * the footer straight away; new items appear only when the reply is handled.
	 */
	private void loadMore(){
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
	* @Description: 刷新请求
	    */
	private void refreshSend(){
		if(NetWorkUtil.isNetworkAvailable(getActivity())){
			//初始化请求参数
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
			obj.put("version", "");
			// updateType 1 asks for the newest content with an empty version and a fixed
			// lastContentId, while LoadMoreData sends 2 with the current version and the id of the
			// last shown item.
			obj.put("updateType", "1");
			obj.put("lastContentId", "abcd1234");
			// The body is the JSON text followed by a NUL character, sent as UTF-8 with the
			// tunnel-command header. If building it throws, params stays the blank instance
			// created above and the POST still goes out without body or header.
			String jsonString = obj.toString()+"\0";
			
			params =new RequestParams();
			
			//设置头
			params.addHeader("tunnel-command", "0xFF00101c"); 
			params.setBodyEntity(new StringEntity(jsonString,"utf-8"));
			
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
					//Post请求
			HttpUtils httpUtils = new HttpUtils();
			refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST, 
					Url.URL_HEAD, params, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					// A reply replaces the list: it is emptied before parsing, so a reply with a
					// non-zero code leaves the page empty.
					emThings.clear();
					adapter.notifyDataSetChanged();
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if(code == 0){
							JSONArray mess = jsonObject.getJSONArray("contents");
							for(int i = 0; i < mess.length(); i++){
								JSONObject jsonData = mess.getJSONObject(i);
								EmThing em = new EmThing();
								em.setContentType(jsonData.getInt("contentType"));
								// contentType 1 has no image, 2 and 4 carry an image with its
								// height and width, and 3 carries an image and a video URL; any
								// other value sets no image fields.
								if(jsonData.getInt("contentType") == 1){
									//  无图片
									em.setImageUrl("");
								}else if(jsonData.getInt("contentType") == 2){
									//单图片
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setImageHiegh(jsonData.getInt("imageHeight"));
									em.setImageWidth(jsonData.getInt("imageWidth"));
								}else if(jsonData.getInt("contentType") == 3){
									// 视频
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setVideoUrl(jsonData.getString("videoUrl"));
								}else if(jsonData.getInt("contentType") == 4){
									// gif
									em.setImageUrl(jsonData.getString("imageUrl"));
									em.setImageHiegh(jsonData.getInt("imageHeight"));
									em.setImageWidth(jsonData.getInt("imageWidth"));
								}
								
								em.setContentId(jsonData.getString("contentId"));
								em.setContent(jsonData.getString("content"));
								em.setGoodNumber(jsonData.getInt("praiseCount"));
								//发布时间
								em.setLoginTime(jsonData.getString("createTime"));
								//点赞IfPraise
								em.setIfPraise(jsonData.getInt("ifPraise"));
								em.setUserIconUrl("");
								em.setUserName("");
								// ifPraise 0 gives the label 赞, any other value gives 已赞.
								if(jsonData.getInt("ifPraise") == 0){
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
						// Items parsed before the failing field stay in the list and are shown;
						// the rest of the page is dropped.
						e.printStackTrace();
						adapter.notifyDataSetChanged();
					}
					
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					// Only closes the header and shows a toast; the list was not cleared, so the
					// earlier items stay on screen.
					emListView.setRefreshSuccess("刷新成功");
					ToastHelper.showToast(getActivity(), "请求失败");
				}
			});
		}else{
			// The list is emptied and hidden behind the no-network image, which setUserVisibleHint
			// hides again once a network is back and the page is shown with no items.
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			emThings.clear();
			adapter.notifyDataSetChanged();
		}
		
		

	}
	
	/**
	 * 
	* @Description: 有网络时加载更多
	    */
	private void LoadMoreData(){
		// The flag is cleared before the network check. The success, empty-page, error-reply,
		// failure, no-network and cancel paths each set it back to true.
		isLoadMore = false;
		if(NetWorkUtil.isNetworkAvailable(getActivity())){
			//初始化请求参数
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "" + App.currentVersion);
				obj.put("updateType", "2");
				// Pages from the last shown item: with 20 items the contentId at index 19 is sent,
				// and with an empty list the key is left out.
				if(emThings.size() > 0){
					obj.put("lastContentId", emThings.get(emThings.size() - 1)
							.getContentId());
				}
				String jsonString = obj.toString()+"\0";
				
				params =new RequestParams();
				
				//设置头
				params.addHeader("tunnel-command", "0xFF00101c"); 
				params.setBodyEntity(new StringEntity(jsonString,"utf-8"));
			
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			//Post请求
			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, 
					Url.URL_HEAD, params, new RequestCallBack<String>() {
						
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.getInt("code");
						if(code == 0){
							JSONArray mess = jsonObject.getJSONArray("contents");
							// An empty page only unlocks load-more. With 10 items shown and 5
							// returned, the list grows to 15 and the adapter is notified.
							if(mess.length() > 0){
								for(int i = 0; i < mess.length(); i++){
									JSONObject jsonData = mess.getJSONObject(i);
									EmThing em = new EmThing();
									em.setContentType(jsonData.getInt("contentType"));
									if(jsonData.getInt("contentType") == 1){
										//  无图片
										em.setImageUrl("");
									}else if(jsonData.getInt("contentType") == 2){
										//单图片
										em.setImageUrl(jsonData.getString("imageUrl"));
										em.setImageHiegh(jsonData.getInt("imageHeight"));
										em.setImageWidth(jsonData.getInt("imageWidth"));
									}else if(jsonData.getInt("contentType") == 3){
										// 视频
										em.setImageUrl(jsonData.getString("imageUrl"));
										em.setVideoUrl(jsonData.getString("videoUrl"));
									}else if(jsonData.getInt("contentType") == 4){
										// gif
										em.setImageUrl(jsonData.getString("imageUrl"));
										em.setImageHiegh(jsonData.getInt("imageHeight"));
										em.setImageWidth(jsonData.getInt("imageWidth"));
									}
									
									em.setContentId(jsonData.getString("contentId"));
									em.setContent(jsonData.getString("content"));
									em.setGoodNumber(jsonData.getInt("praiseCount"));
									//发布时间
									em.setLoginTime(jsonData.getString("createTime"));
									//点赞IfPraise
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
						}else{
							isLoadMore = true;
							emListView.setLoadMoreSuccess();
						}
						
					} catch (JSONException e) {
						// Items parsed before the error are kept and shown, and load-more is
						// unlocked so the user can try again.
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
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
			ToastHelper.showToast(getActivity(), "获取网络连接失败");
		}
	}
	
	@Override  
    public void onStop()  {  
        super.onStop();  
        // Stopping cancels both requests and resets load-more the same way hiding the page does.
        if (refreshRequest != null) {  
            refreshRequest.cancel();  
        }  
        if(loadMoreRequest != null){
        	loadMoreRequest.cancel();
        	isLoadMore = true;
        	emListView.setLoadMoreSuccess();
        }
    }

	
	@Override  
    public void onDestroy()  {  
        super.onDestroy();  
        // Cancels pending requests, unregisters the broadcast receiver and has the adapter release
        // its own receiver.
        if (refreshRequest != null) {  
            refreshRequest.cancel();  
        }  
        if(loadMoreRequest != null){
        	loadMoreRequest.cancel();
        }
        if(receiver != null){
        	getActivity().unregisterReceiver(receiver); 
        }
        adapter.closeReceiver();
    }

	   /**
	    * Created as a field initialiser, so it already exists when initUI registers it and when
	    * onDestroy unregisters it.
	    */
	   private BroadcastReceiver receiver = new BroadcastReceiver() {
			   @Override
			   public void onReceive(Context context, Intent intent) {

				   String action = intent.getAction();
				   // 刷新的广播消息：回到顶部并刷新
				   if(action.equals("com.KiddingThrough.refresh")){
					   emListView.setSelection(0);
					   emListView.refresh();
				   }
				   
			   }   
		   };
	
}
