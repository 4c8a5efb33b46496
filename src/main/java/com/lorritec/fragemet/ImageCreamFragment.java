/*
 * Shows a pull-to-refresh, load-more list of content items fetched by POST from Url.URL_HEAD. A
 * pull-down calls refresh, which sends an updateType "1" request and, on a reply with code 0,
 * replaces the contents of emThings. A pull-up calls loadMore, which sends updateType "2" with the
 * last item's contentId and appends the reply to the list. emThings is the list ListViewAdapter
 * shows, so each change is followed by notifyDataSetChanged. The isLoadMore flag blocks new
 * load-more requests while one is pending, and hiding or stopping the fragment cancels pending
 * requests; a com.ImageCream.refresh broadcast scrolls to the top and starts a refresh.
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
import com.nostra13.universalimageloader.core.ImageLoader;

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
 * 图片精华
 */

public class ImageCreamFragment extends Fragment implements View.OnClickListener {

	/**
	 * Inflated once and kept across onCreateView calls, so the list and its data outlive a
	 * detached view.
	 */
	private View view;
	private ZrcListView emListView;
	/**
	 * The list handed to ListViewAdapter: refresh clears and refills it, load-more appends to it,
	 * and its last element supplies lastContentId for the next page.
	 */
	private List<EmThing> emThings = new ArrayList<EmThing>();
	private List<Object> databeans = new ArrayList<Object>();
	private ListViewAdapter adapter;
	private ImageView noWebImage;
	private Handler handler;
	/**
	 * Handles of pending requests, kept so that losing visibility, onStop and onDestroy can cancel
	 * them.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;
	private int key = 0;
	/** 图片加载 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**是否可以加载**/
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
		// The view is inflated and wired only the first time; later calls return the same
		// instance.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_image_cream, container,
					false);
			initUI();
		}

		/**
		 * 已有父布局时先将view从中移除
		 */
		ViewGroup parent = (ViewGroup) view.getParent();
		// Adding a view that already has a parent throws IllegalStateException, so the cached view
		// is detached from its old container before it is returned.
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
		// On becoming visible it fetches only if the list is empty and initUI has already run
		// (emListView is non-null); with no network the placeholder image replaces the list.
		if (isVisibleToUser) {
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
			// When hidden, pending requests are cancelled, and isLoadMore is reset so that the
			// next pull-up can send again.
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

	/**
	 * Finds the views, styles the header and footer, routes the pull listeners to refresh and
	 * loadMore, and binds the adapter to emThings. It then starts the first refresh and registers
	 * the receiver that onDestroy unregisters.
	 */
	private void initUI() {

		noWebImage = (ImageView) view.findViewById(R.id.no_web_bg);
		
		/**ListView*/
		emListView = (ZrcListView) view.findViewById(R.id.image_cream_list);
		
		/**ListView*/
		emListView = (ZrcListView) view.findViewById(R.id.image_cream_list);
		emListView.setDivider(null); // 设置ListView的Item间的分割线为空
		emListView.setDrawSelectorOnTop(false);

		handler = new Handler();

		/**下拉刷新*/
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		emListView.startLoadMore(); // 开启LoadingMore功能
		emListView.setHeadable(header);

		/**上拉刷新*/
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		emListView.setFootable(footer);

		/**设置item的进入动画*/
		emListView.setItemAnimForTopIn(zrc.widget.R.anim.topitem_in);
		emListView.setItemAnimForBottomIn(zrc.widget.R.anim.bottomitem_in);

		/**下拉刷新*/
		emListView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});

		/**上拉刷新*/
		emListView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});

		// The adapter is given emThings itself, so the request callbacks change this list in place
		// and then notify it.
		adapter = new ListViewAdapter(getActivity(), emThings);
		emListView.setAdapter(adapter);
		// 第一次进入自动刷新
		emListView.refresh();

		/** 注册广播 */
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ImageCream.refresh");
		filter.setPriority(Integer.MAX_VALUE);
		getActivity().registerReceiver(receiver, filter);

	}

	/**刷新*/
	private void refresh() {
		// The request runs asynchronously, so the header is marked done right after sending; the
		// success callback marks it again when data arrives.
		refreshSend();
		emListView.setRefreshSuccess("刷新成功");
	}

	/**
	 * A pull-up is ignored while isLoadMore is false; LoadMoreData clears the flag before it
	 * sends.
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
	 * 获取刷新后更新的数据
	 */
	private void refreshSend() {

		// With a network it builds the JSON body and posts it; without one it hides the list,
		// shows the no-network image and empties the data.
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();

			/** json组合 */
			try {
				// Refresh body: updateType "1", a fixed lastContentId and an empty version,
				// whereas LoadMoreData sends "2", the last item's id and App.currentVersion.
				obj.put("appUUID", App.AppUUId);
				obj.put("version", "");
				obj.put("updateType", "1");
				obj.put("lastContentId", "abcd1234");

				String json = obj.toString() + "\0";

				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001015");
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

							// 服务器返回数据
							String result = responseInfo.result;

							// The old items are dropped as soon as any reply arrives, before
							// parsing, so a non-zero code or malformed JSON leaves the list empty.
							emThings.clear();
							databeans.clear();
							adapter.notifyDataSetChanged();

							try {

								JSONObject jsonObject = new JSONObject(result);
								// Only code 0 fills the list; each entry of contents becomes one
								// EmThing, in reply order.
								if (jsonObject.getInt("code") == 0) {

									JSONArray mess = jsonObject
											.getJSONArray("contents");
									for (int i = 0; i < mess.length(); i++) {
										JSONObject jsonData = mess
												.getJSONObject(i);

										EmThing em = new EmThing();
										// contentType picks which media fields are read: 1 clears
										// imageUrl, 2 and 4 read imageUrl with its height and
										// width, 3 reads imageUrl and videoUrl, and any other
										// value reads none.
										em.setContentType(jsonData.getInt("contentType"));
										
										if(jsonData.getInt("contentType") == 1){
											em.setImageUrl("");
											
										//图片类型	
										}else if (jsonData.getInt("contentType") == 2){
											
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setImageHiegh(jsonData.getInt("imageHeight"));
											em.setImageWidth(jsonData.getInt("imageWidth"));
											
										//视频	
										}else  if (jsonData.getInt("contentType") == 3){
											
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setVideoUrl(jsonData.getString("videoUrl"));
											
										}else if (jsonData.getInt("contentType") == 4){
											
											em.setImageUrl(jsonData.getString("imageUrl"));
											em.setImageHiegh(jsonData.getInt("imageHeight"));
											em.setImageWidth(jsonData.getInt("imageWidth"));
											
										}
									
										// These keys are read for every type; a missing one throws
										// JSONException, which ends the loop but keeps the items
										// already added.
										em.setContentId(jsonData.getString("contentId"));
										em.setContent(jsonData.getString("content"));
										em.setGoodNumber(jsonData.getInt("praiseCount"));
										em.setLoginTime(jsonData.getString("createTime"));
										em.setIfPraise(jsonData.getInt("ifPraise"));
										em.setUserIconUrl("");
										em.setUserName("");
										
										// An ifPraise of 0 gives the label 赞; any other value
										// gives 已赞.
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
								e.printStackTrace();
								adapter.notifyDataSetChanged();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// On failure the header is closed and a toast is shown, while the
							// current items are kept.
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
	 * 上拉刷新时调取的方法
	 */
	private void LoadMoreData() {

		// Set false while a request is in flight so repeated pull-ups send nothing. It goes back
		// to true on failure, with no network, on any reply, whatever its code, and when the
		// request is cancelled.
		isLoadMore = false;

		// Without a network the flag is restored at once and a toast reports the missing
		// connection.
		if (NetWorkUtil.isNetworkAvailable(getActivity())) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();

			/** json组合 */
			try {
				obj.put("appUUID", App.AppUUId);
				// Here version carries App.currentVersion as a string, where refreshSend sends an
				// empty one.
				obj.put("version", App.currentVersion + "");
				obj.put("updateType", "2");

				// lastContentId is taken from the final item, e.g. items with ids a, b and c send
				// c; when the list is empty the key is left out.
				if (emThings.size() > 0) {
					obj.put("lastContentId",
							emThings.get(emThings.size() - 1).getContentId());
				}

				String json = obj.toString() + "\0";

				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001015");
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

							// 服务器返回数据
							String result = responseInfo.result;

							try {

								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.getInt("code") == 0) {

									JSONArray mess = jsonObject
											.getJSONArray("contents");
									
									// An empty contents array adds nothing but still re-enables
									// loading.
									if (mess.length() > 0) {
										for (int i = 0; i < mess.length(); i++) {
											JSONObject jsonData = mess
													.getJSONObject(i);

											EmThing em = new EmThing();
											// Uses the same per-type field mapping as refreshSend,
											// but adds the items after the existing ones instead
											// of replacing them.
											em.setContentType(jsonData.getInt("contentType"));
											
											if(jsonData.getInt("contentType") == 1){
												em.setImageUrl("");
												
											//图片类型	
											}else if (jsonData.getInt("contentType") == 2){
												
												em.setImageUrl(jsonData.getString("imageUrl"));
												em.setImageHiegh(jsonData.getInt("imageHeight"));
												em.setImageWidth(jsonData.getInt("imageWidth"));
												
											//视频	
											}else  if (jsonData.getInt("contentType") == 3){
												
												em.setImageUrl(jsonData.getString("imageUrl"));
												em.setVideoUrl(jsonData.getString("videoUrl"));
												
											}else if (jsonData.getInt("contentType") == 4){
												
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
										/**解除加载限制*/
										isLoadMore = true;
										
										adapter.notifyDataSetChanged();
										
									}else{
										isLoadMore = true;
									}
									
									emListView.setLoadMoreSuccess();
									
									
								} else {
									isLoadMore = true;
									emListView.setLoadMoreSuccess();
								}

							} catch (JSONException e) {
								// A parse error keeps any items added before the bad entry and
								// still restores the flag and the footer.
								e.printStackTrace();
								isLoadMore = true;
								adapter.notifyDataSetChanged();
								emListView.setLoadMoreSuccess();
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							
							// Failure restores the flag and footer so the user can pull up again.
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
	public void onStop() {
		super.onStop();
		// Both requests are cancelled on stop; the load-more flag and footer are reset so loading
		// works after the user returns.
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
		// Releases what initUI set up: pending requests, this fragment's broadcast receiver, then
		// the adapter's receiver.
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
		}
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);

		 adapter.closeReceiver();
		 
	}

	/** 广播接收 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// Handles the action ImageFragment sends when any of its tab buttons is clicked: it jumps
		// to the first row and starts a pull-down, which reaches refresh through the start
		// listener.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.ImageCream.refresh")) {
				emListView.setSelection(0);
				emListView.refresh();
			}
		}
	};

}
