/*
 * Shows a pull-to-refresh list of posts fetched by POSTing a JSON command to Url.URL_HEAD, either
 * replacing the list (refresh) or appending after its last item (load more). Both requests start
 * through ZrcListView listeners: a pull-down or a call to emListView.refresh() runs refreshSend,
 * and reaching the footer runs LoadMoreData. Each xUtils callback parses the "contents" array into
 * EmThing objects kept in emThings, the list the adapter draws. The isLoadMore flag keeps one
 * load-more request open at a time. A com.EmNews.refresh broadcast scrolls to the top and
 * refreshes, and hiding, stopping or destroying the fragment cancels open requests.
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

public class EmNewsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Inflated once and reused across onCreateView calls, so initUI and its receiver registration
	 * run once per fragment instance.
	 */
	private View view;
	private ImageView  noWebImage;
	/**
	 * Shared with the adapter: refresh clears and refills it and load more appends to it. Its size
	 * decides whether becoming visible starts a refresh, and its last item supplies lastContentId.
	 */
	private List<EmThing> emThings = new ArrayList<EmThing>();
	private List<Object> databeans = new ArrayList<Object>();

	private int key = 0;
	private ZrcListView emListView;
	private ListViewAdapter adapter;
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
	private Handler handler;

	/**
	 * True when a new load-more request may start.
	 */
	private boolean isLoadMore =true;
	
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
			view = inflater.inflate(R.layout.fragment_em_news, container, false);
			initUI();
		}
		// A cached view may still be attached to the container from an earlier creation; removing
		// it first lets the caller add it again, since Android rejects adding a view that already
		// has a parent.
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
        	// emListView is null until onCreateView has run, and this hint can arrive earlier. A
        	// refresh starts only when the list is still empty, so switching back to a filled page
        	// does not reload it.
        	if (emThings.size() <= 0 && emListView != null) {
        		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
        			noWebImage.setVisibility(View.GONE);
        			emListView.setVisibility(View.VISIBLE);
                    emListView.refresh();
                }else {
                	noWebImage.setVisibility(View.VISIBLE);
                	emListView.setVisibility(View.GONE);
                }
            }
        }else {
        	
        	// When hidden, open requests are cancelled, and the load-more flag and footer are
        	// reset here rather than left to the callback.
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
	
	@Override  
	public void onResume() {
	    super.onResume();
	    
	}
	private void initUI() {
		noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
		emListView = (ZrcListView) view.findViewById(R.id.em_news_list);
		emListView.setDivider(null);
		emListView.setDrawSelectorOnTop(false);

		handler = new Handler();

		// 设置下拉样式
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore();

		emListView.setHeadable(header);

		// 设置加载底部样式
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);

		// 位置下拉刷新响应事件
		emListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				refresh();
			}
		});

		// 为加载更多设置响应事件
		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {

			@Override
			public void onStart() {
				loadMore();
			}
		});

		// 设置适配器
		adapter = new ListViewAdapter(getActivity(), emThings);
		
		emListView.setAdapter(adapter);
		// The first load happens at view creation, whether or not the page is visible yet.
		emListView.refresh(); // 主动下拉刷新

		IntentFilter filter = new IntentFilter();
        filter.addAction("com.EmNews.refresh");
        filter.setPriority(Integer.MAX_VALUE);
        // Registered on the activity, so onDestroy unregisters it from the activity as well.
        getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * The header is marked done as soon as the request is sent, because send returns a handler and
	 * the response arrives later in the callback. The list can therefore fill after the header has
	 * closed.
	 */
	private void refresh() {
		// 更新数据
		refreshSend();
		emListView.setRefreshSuccess("刷新成功");
	}

	private void loadMore() {
		// A start while isLoadMore is false, meaning a request is still open, is ignored. The
		// footer closes at once, and data is appended when the response comes back.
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

	private void refreshSend() {
		
		// Without a network the list is emptied and the placeholder image replaces it, so old
		// posts are not shown offline.
		if (!NetWorkUtil.isNetworkAvailable(getActivity())) {
			emListView.setRefreshSuccess("刷新成功");
			emListView.setVisibility(View.GONE);
			noWebImage.setVisibility(View.VISIBLE);
			emThings.clear();
			adapter.notifyDataSetChanged();
			return;
		}
		
		JSONObject obj = null;
		RequestParams params = new RequestParams();
		try {
			obj = new JSONObject();

			obj.put("appUUID", App.AppUUId);
			obj.put("version", "");
			obj.put("updateType", "1");
			// updateType 1 asks for the newest page; lastContentId here is a fixed literal, not
			// taken from the list.
			obj.put("lastContentId", "abcd1234");

			// 服务端要求请求体以 \0 结尾
			String json = obj.toString() + "\0";
			params = new RequestParams();
			// LoadMoreData uses the same header and body framing; only the JSON fields differ.
			params.addHeader("tunnel-command", "0xFF001018");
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
						System.out.println("emnews>>>"+result);

						// The list is cleared before parsing. A non-zero code or a parse error
						// therefore leaves it empty, or holding only the items parsed before the
						// error.
						emThings.clear();
						adapter.notifyDataSetChanged();
						
						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.getInt("code");

							if (code == 0) {
								JSONArray mess = jsonObject
										.getJSONArray("contents");
								// contentType picks which media fields are read. Type 1 sets an
								// empty image URL, types 2 and 4 read imageUrl with imageHeight
								// and imageWidth, type 3 reads imageUrl and videoUrl, and any
								// other value reads none. A missing key throws JSONException and
								// stops the loop at that item.
								for (int i = 0; i < mess.length(); i++) {
									JSONObject jsonData = mess.getJSONObject(i);
									EmThing em = new EmThing();
									em.setContentType(jsonData
											.getInt("contentType"));
									if (jsonData.getInt("contentType") == 1) {
										em.setImageUrl("");
									} else if (jsonData.getInt("contentType") == 2) {
										em.setImageUrl(jsonData
												.getString("imageUrl"));
										em.setImageHiegh(jsonData
												.getInt("imageHeight"));
										em.setImageWidth(jsonData
												.getInt("imageWidth"));
									} else if (jsonData.getInt("contentType") == 3) {
										em.setImageUrl(jsonData
												.getString("imageUrl"));
										em.setVideoUrl(jsonData
												.getString("videoUrl"));
									} else if (jsonData.getInt("contentType") == 4) {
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
									em.setIfPraise(jsonData.getInt("ifPraise"));
									em.setUserIconUrl("");
									em.setUserName("");
									// ifPraise 0 sets the label 赞; any other value, such as 1,
									// sets 已赞.
									if (jsonData.getInt("ifPraise")==0) {
										em.setIsGood("赞");
									}else {
										em.setIsGood("已赞");
									}
									emThings.add(em);
								}
								adapter.notifyDataSetChanged();
								emListView.setRefreshSuccess("刷新成功");
							}
						} catch (JSONException e) {
							// Items added before the failing entry stay in the list and are shown.
							e.printStackTrace();
							adapter.notifyDataSetChanged();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The list was not cleared on this path, so it keeps whatever it held and
						// the toast is the only sign of failure.
						emListView.setRefreshSuccess("刷新成功");
						ToastHelper.showToast(getActivity(), "请求失败");
					}

				});
	}

	private void LoadMoreData() {
		
		// Cleared before anything else so a second load-more start is ignored while this request
		// is open. It is set back to true on no network, on failure, on any response and when the
		// request is cancelled.
		isLoadMore = false;
		
		if (!NetWorkUtil.isNetworkAvailable(getActivity())) {
			isLoadMore = true;
			emListView.setLoadMoreSuccess();
			ToastHelper.showToast(getActivity(), "获取网络连接失败");
			return;
		}
		
		JSONObject obj = null;
		RequestParams params = new RequestParams();
		try {
			obj = new JSONObject();

			obj.put("appUUID", App.AppUUId);
			// Unlike refresh, load more sends the app version as a string and updateType 2.
			obj.put("version", App.currentVersion + "");
			obj.put("updateType", "2");
			// Pages are chained by the id of the last item shown. With 10 items, the id of
			// emThings.get(9) is sent; with an empty list the key is left out.
			if (emThings.size() > 0) {
				obj.put("lastContentId", emThings.get(emThings.size()-1).getContentId());
			}

			String json = obj.toString() + "\0";
			params = new RequestParams();
			params.addHeader("tunnel-command", "0xFF001018");
			params.setBodyEntity(new StringEntity(json, "utf-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST,
				Url.URL_HEAD, params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;

						try {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.getInt("code");

							// Every branch below sets isLoadMore back to true and closes the
							// footer. This keeps load more usable after an empty page, a non-zero
							// code or a parse error.
							if (code == 0) {
								JSONArray mess = jsonObject
										.getJSONArray("contents");
								// An empty contents array adds nothing, and the list is left as it
								// is.
								if (mess.length()>0) {
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess.getJSONObject(i);
										EmThing em = new EmThing();
										em.setContentType(jsonData
												.getInt("contentType"));
										if (jsonData.getInt("contentType") == 1) {
											em.setImageUrl("");
										} else if (jsonData.getInt("contentType") == 2) {
											em.setImageUrl(jsonData
													.getString("imageUrl"));
											em.setImageHiegh(jsonData
													.getInt("imageHeight"));
											em.setImageWidth(jsonData
													.getInt("imageWidth"));
										} else if (jsonData.getInt("contentType") == 3) {
											em.setImageUrl(jsonData
													.getString("imageUrl"));
											em.setVideoUrl(jsonData
													.getString("videoUrl"));
										} else if (jsonData.getInt("contentType") == 4) {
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
										em.setIfPraise(jsonData.getInt("ifPraise"));
										
										em.setUserIconUrl("");
										em.setUserName("");
										if (jsonData.getInt("ifPraise")==0) {
											em.setIsGood("赞");
										}else {
											em.setIsGood("已赞");
										}
										// New items go after the existing ones, in the order the
										// server sent them.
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
	}
	
	/**
	 * Any sender of com.EmNews.refresh makes the list jump to the first row and run the same
	 * refresh path as a pull-down.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) { 
        	if (intent.getAction().equals("com.EmNews.refresh")) {
        		emListView.setSelection(0);
        		emListView.refresh();
			}   
        }
    };
	
    @Override
    public void onStop() {
        super.onStop();
        // Requests are cancelled when the fragment stops, so their callbacks do not fill the list
        // while it is off screen. The load-more flag is restored so the next load more can start.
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
		// Cancels both requests and unregisters the receiver that initUI added to the activity.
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
