/*
 * Shows a pull-to-refresh list of content items fetched by POST from the server, and swaps in a
 * no-network image when the device is offline. The layout is inflated once and reused. initUI
 * wires the list's refresh and load-more callbacks to refreshSend and LoadMoreData, which share
 * the emThings list with the adapter and either rebuild it or extend it from the reply's contents
 * array. A refresh is requested on first inflation, when the page becomes visible with an empty
 * list, and when the matching broadcast arrives. Pending requests are cancelled when the page is
 * hidden, stopped or destroyed, and the broadcast receiver is unregistered on destroy.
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

public class ImageNewsFragment extends Fragment implements View.OnClickListener{

    private View view;
    private ZrcListView emListView;
    /**
     * The same list instance is handed to the adapter in initUI, so every clear or add here must
     * be followed by notifyDataSetChanged for the rows to update.
     */
    private List<EmThing> emThings=new ArrayList<EmThing>();
    
    private ListViewAdapter adapter;
    private ImageView noWebImage;
    
    /**
     * Handles of the latest refresh and load-more requests, kept so they can be cancelled. Each is
     * replaced by the next send and is never reset to null.
     */
    private HttpHandler refreshRequest,loadMoreRequest;
    
    /**
     * Gate for load-more: true means a new page may be requested.
     */
    private boolean isLoadMore=true;
    private Handler handler;
    public ImageNewsFragment() {
        super();
    }     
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
        // The view is built once and kept across onCreateView calls, so initUI and its receiver
        // registration run only for the first inflation of this instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_image_news, container, false);
            initUI();
        }

        // A reused view can still be attached to the previous container, and detaching it first
        // avoids adding a child that already has a parent.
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
        // This can be called before onCreateView, which is why emListView is null-checked on the
        // show path.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Only an empty list triggers a fetch on show, so a page that returns with items keeps
            // them.
            if (emThings.size() <= 0 && emListView != null) {
                if (NetWorkUtil.isNetworkAvailable(getActivity())==true) {
                    noWebImage.setVisibility(View.GONE);
                    emListView.setVisibility(View.VISIBLE);
                    emListView.refresh();
                } else {
                    noWebImage.setVisibility(View.VISIBLE);
                    emListView.setVisibility(View.GONE);
                }
            }
        } else {
            // When the page is hidden, both requests are cancelled. The load-more flag and footer
            // are restored because LoadMoreData cleared the flag before sending.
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
    
    private void initUI(){
        noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
        emListView = (ZrcListView)view.findViewById(R.id.image_news_list);
        emListView.setDivider(null);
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
		
        // The adapter reads emThings directly, so the refresh and load-more callbacks update the
        // rows by changing that list.
        adapter=new ListViewAdapter(getActivity(),emThings);
        emListView.setAdapter(adapter);
        emListView.refresh();
        //添加广播
		IntentFilter intentFilter = new IntentFilter();
		// Other components can send this action to scroll the list to the top and refresh it. The
		// maximum priority puts this receiver first among ordered receivers for the action.
		intentFilter.addAction("com.ImageCream.refresh");
		intentFilter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, intentFilter);
    }
   
    private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ImageCream.refresh") ) {
				
				// Jumps to the first row before refreshing so the newest items come into view.
				emListView.setSelection(0);
				emListView.refresh();

			}
		} 
	};
    
    
    // 刷新
	private void refresh() {
		// Starts the request and then tells the list the refresh is finished without waiting for
		// the reply. refreshSend also reports completion from its callbacks.
		refreshSend();
		emListView.setRefreshSuccess("刷新成功"); 
	}

	// 获取更多
	private void loadMore() {
		// 控制多次上拉多次加载的情况
		if (isLoadMore == true) {
			LoadMoreData();
			emListView.setLoadMoreSuccess();
		}
	}
    private void initData(){
    	
    }
    
	@Override
	public void onClick(View v) {

	}
    
	private void refreshSend() {
        if (NetWorkUtil.isNetworkAvailable(getActivity())==true) {
        	// The refresh body carries updateType 1 and a fixed lastContentId. It is sent as the
        	// JSON text followed by a NUL character, encoded as UTF-8.
        	JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {				
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "");
				obj.put("updateType", "1");	
				obj.put("lastContentId", "abcd1234");
				
				String str = obj.toString()+"\0";			
				params = new RequestParams();
				// Both requests send the same tunnel-command header. They differ only in the
				// updateType, version and lastContentId fields of the body.
				params.addHeader("tunnel-command", "0xFF001014");
				params.setBodyEntity(new StringEntity(str, "utf-8"));
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpUtils httpUtils = new HttpUtils();
			refreshRequest=httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {	
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					
					// Old items are cleared as soon as any reply arrives, before parsing. A reply
					// with a non-zero code or malformed JSON therefore leaves the list empty.
					emThings.clear();
					adapter.notifyDataSetChanged();
					
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only code 0 is accepted. For any other code the list stays empty and the
						// indicator is not reset in this callback.
						if(jsonObject.getInt("code")==0){					
							JSONArray mess = jsonObject.getJSONArray("contents");
							for (int i = 0; i < mess.length(); i++) {
								JSONObject jsonData = mess.getJSONObject(i);
								EmThing em = new EmThing();
								
								// contentType decides which media fields are read. Type 1 has no
								// image; types 2 and 4 read the image URL, height and width; type
								// 3 reads the image URL and a video URL. For example,
								// {contentType:2, imageUrl, imageHeight:300, imageWidth:400} sets
								// those three values.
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
								// These fields are read for every type. A missing one throws
								// JSONException, which ends the loop and keeps only the items
								// added before it.
								em.setContentId(jsonData.getString("contentId"));
								em.setContent(jsonData.getString("content"));
								em.setGoodNumber(jsonData.getInt("praiseCount"));
								em.setLoginTime(jsonData.getString("createTime"));
								//是否是点赞
								em.setIfPraise(jsonData.getInt("ifPraise"));
								//需要更改成真实数据				 	
								em.setUserIconUrl("");
								em.setUserName("");
								// ifPraise 0 gets the "like" label, and any other value gets the
								// "liked" label.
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
					// On failure the refresh indicator is reset and a request-failed toast is
					// shown. The list keeps its items, since it is cleared only on a successful
					// reply.
					emListView.setRefreshSuccess("刷新成功"); 
			        ToastHelper.showToast(getActivity(), "请求失败");
				}
			});
        }else{
        	// Offline, the list is hidden behind the no-network image and emptied. Because the
        	// list is now empty, the next time the page is shown it tries to fetch again.
        	emListView.setRefreshSuccess("刷新成功"); 
        	emListView.setVisibility(View.GONE);
        	noWebImage.setVisibility(View.VISIBLE);
        	emThings.clear();
			adapter.notifyDataSetChanged();
        }
        
	} 
	
	private void LoadMoreData() {		
		// This flag is cleared before the request and set back to true on the success, empty-page,
		// error-reply, failure, offline and cancel paths. A second pull-up while a page is still
		// in flight therefore does nothing.
		isLoadMore = false;
		//加载更多项函数	
		if(NetWorkUtil.isNetworkAvailable(getActivity())==true){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {				
				obj.put("appUUID", App.AppUUId);
				// Load-more sends the current app version and updateType 2.
				obj.put("version", App.currentVersion+"");
				obj.put("updateType", "2");
				// The id of the last item already shown is sent as lastContentId. With an empty
				// list the field is left out.
				if(emThings.size()>0){
					obj.put("lastContentId", emThings.get(emThings.size()-1).getContentId());
				}
				
				String str = obj.toString()+"\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001014");
				params.setBodyEntity(new StringEntity(str, "utf-8"));
			}catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest=httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>() {	
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;				
					
					try {
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject.getInt("code")==0){						
							JSONArray mess = jsonObject.getJSONArray("contents");
							// Unlike refresh, new items are appended to the existing list. An
							// empty contents array only re-enables loading and does not notify the
							// adapter.
							if(mess.length()>0){
							for (int i = 0; i < mess.length(); i++) {
								JSONObject jsonData = mess.getJSONObject(i);
								EmThing em = new EmThing();
								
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
								//需要更改成真实数据				 	
								em.setUserIconUrl("");
								em.setUserName("");
								
								if(jsonData.getInt("ifPraise")==0){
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
						// A parse error partway through a page keeps the items appended before it,
						// and notifyDataSetChanged makes them visible.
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
			// Offline, nothing is sent. The flag and footer are restored at once and a
			// network-failure toast is shown.
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
			ToastHelper.showToast(getActivity(), "获取网络连接失败");
			
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen cancels both requests. Only the load-more path needs the flag and
		// footer reset.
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
		// Cancels any pending requests. It then unregisters the receiver that initUI registered on
		// the activity and asks the adapter to close its own receiver.
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
		}
		if(receiver!=null){
			getActivity().unregisterReceiver(receiver);
		}	
		adapter.closeReceiver();
	}

	
}
