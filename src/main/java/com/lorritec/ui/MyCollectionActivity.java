/*
 * Shows the user's collected items in a pull-to-refresh list, filled by POSTing a JSON body to the
 * shared server URL. refreshSend replaces the whole list. LoadMoreData appends the next page,
 * sending the last item's collect id as a cursor. Both parse the same reply shape into EmThing
 * beans kept in emThings, which the adapter displays, so each change is followed by
 * notifyDataSetChanged. The isLoadMore flag lets a pull-up start a request only while no earlier
 * load-more is pending, and onStop and onDestroy cancel any outstanding request.
 */
package com.lorritec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorritec.adapter.CollectionListViewAdapter;
import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.common.Url;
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

public class MyCollectionActivity extends BaseActivity implements View.OnClickListener{
	private ZrcListView collection_list;
	private ImageView back;
	private Handler handler;
	private CollectionListViewAdapter adapter;
	/**
	 * Handed to the adapter in initEvent. After that the activity changes it only through clear
	 * and add, and calls notifyDataSetChanged after each change.
	 */
	private List<EmThing> emThings = new ArrayList<>();
	/**
	 * True while a pull-up may start a request. LoadMoreData clears it before sending, so repeated
	 * pull-ups during one request are ignored.
	 */
	private boolean isLoadMore = true;
	private RelativeLayout rl_no_data;//无数据时的自定义布局
	/**
	 * The handles returned by send are kept so that onStop and onDestroy can cancel requests still
	 * in flight.
	 */
	private HttpHandler refreshRequest, loadMoreRequest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collection);
		initUI();
		initEvent();
	}
	private void initUI()
	{
		rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_collection);
		back = (ImageView) findViewById(R.id.btn_back_my_collection);
		collection_list = (ZrcListView) findViewById(R.id.my_collection_list);
		collection_list.setDivider(null);
		handler = new Handler();
		SimpleHeader header = new SimpleHeader(MyCollectionActivity.this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		collection_list.setHeadable(header);
		collection_list.startLoadMore();
		
		SimpleFooter footer = new SimpleFooter(MyCollectionActivity.this);
		footer.setCircleColor(0xff33bbee);
		collection_list.setFootable(footer);
		
		collection_list.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			
			@Override
			public void onStart() {
				loadMore();
			}
		});
		
		//刷新进度条的显示
		collection_list.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();	
			}
		});
		
		// Both start listeners are already registered when this runs, so the refresh it starts is
		// handled by refresh() below.
		collection_list.refresh(); // 主动刷新
	}
	private void initEvent()
	{
		back.setOnClickListener(this);
		// The adapter is created here, after initUI has already started the first refresh, and the
		// reply callbacks use it when they run.
		adapter = new CollectionListViewAdapter(this, emThings);
		collection_list.setAdapter(adapter);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_back_my_collection:
			finish();
			break;
		}
	}
	/**
	 * send does not wait for the reply, so the indicator is reset here right away, and the reply
	 * handlers reset it again when the answer comes.
	 */
	private void refresh()
	{
		refreshSend();
		collection_list.setRefreshSuccess("刷新成功");
	}
	/**
	 * While isLoadMore is false, a pull-up only leaves the footer as it is and sends nothing.
	 */
	private void loadMore()
	{
		if(isLoadMore)
		{
			LoadMoreData();
			collection_list.setLoadMoreSuccess();
		}
	}
	//向服务器请求数据
	private void refreshSend()
	{
		// The body carries the app id, version and user id but no contentId cursor, which sets it
		// apart from the LoadMoreData request.
		JSONObject obj = new JSONObject();
		RequestParams params = new RequestParams();
		try {
			obj.put("appUUID", App.AppUUId);
			obj.put("version", App.currentVersion + "");
			obj.put("userId", App.USERID);
			// The serialized JSON is followed by a NUL character, so the body reads like
			// {"userId":...}\0 and is sent as UTF-8 text.
			String json = obj.toString() + "\0";
			params = new RequestParams();
			// LoadMoreData sends the same header value, so the two requests differ only by the
			// contentId field in the body.
			params.addHeader("tunnel-command", "0xFF00100b");
			params.setBodyEntity(new StringEntity(json, "utf-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD,
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						
						// The list is cleared on every successful HTTP reply before it is parsed.
						// A non-zero code or unparsable JSON therefore leaves the screen empty.
						emThings.clear();
						adapter.notifyDataSetChanged();
						try {
							JSONObject jsonObject = new JSONObject(result);
							//判断通过
							if(jsonObject.getString("code").equals("0"))
							{
								//contents
								JSONArray mess = jsonObject.getJSONArray("contents");
								
								// Each element of contents becomes one EmThing, added in server
								// order.
								for(int i = 0; i < mess.length(); i++)
								{
									JSONObject jsonData = mess.getJSONObject(i);
									EmThing em = new EmThing();
									//contentType
									em.setContentType(jsonData.getInt("contentType"));
									// contentType decides which media fields are read. Type 1
									// reads none and gets an empty image URL. Types 2 and 4 read
									// the image URL and size. Type 3 reads the image and video
									// URLs. Any other value reads no media fields.
									if(jsonData.getInt("contentType") == 1)
									{
										em.setImageUrl("");
									}
									//图片
									else if(jsonData.getInt("contentType") == 2)
									{
										em.setImageUrl(jsonData.getString("imageUrl"));
										em.setImageHiegh(jsonData.getInt("imageHeight"));
										em.setImageWidth(jsonData.getInt("imageWidth"));
									}
									//视频
									else if(jsonData.getInt("contentType") == 3)
									{
										em.setImageUrl(jsonData.getString("imageUrl"));
										em.setVideoUrl(jsonData.getString("videoUrl"));
									}
									//动图
									else if(jsonData.getInt("contentType") == 4)
									{
										em.setImageUrl(jsonData.getString("imageUrl"));
										em.setImageHiegh(jsonData.getInt("imageHeight"));
										em.setImageWidth(jsonData.getInt("imageWidth"));
									}
									//contentId
									em.setContentId(jsonData.getString("contentId"));
									//collectId
									em.setCollectId(jsonData.getString("collectId"));
									//content
									em.setContent(jsonData.getString("content"));
									//praiseCount
									em.setGoodNumber(jsonData.getInt("praiseCount"));
									//createTime
									em.setLoginTime(jsonData.getString("createTime"));
									//ifPraise
									em.setIfPraise(jsonData.getInt("ifPraise"));
									//userIconUrl
									em.setUserIconUrl("");
									//userName
									em.setUserName("");
									
									// An ifPraise of 0 gives the label 赞, and any other value
									// gives 已赞. For example, 1 shows 已赞.
									if(jsonData.getInt("ifPraise") == 0)
									{
										em.setIsGood("赞");
									}
									else 
									{
										em.setIsGood("已赞");
									}
									emThings.add(em);
								}
								collection_list.setRefreshSuccess("刷新成功");
								
								//根据是否有收藏显示界面
								if (emThings.size() == 0) {
									// An empty contents array hides the list and shows the
									// no-collection layout in its place.
									collection_list.setVisibility(View.GONE);
									rl_no_data.setVisibility(View.VISIBLE);
								} else {
									collection_list.setVisibility(View.VISIBLE);
									rl_no_data.setVisibility(View.GONE);
								}
								adapter.notifyDataSetChanged();
							}
							else 
							{
								// A non-zero code leaves the list empty, because it was cleared
								// above, and leaves the placeholder visibility unchanged.
								collection_list.setRefreshSuccess("刷新成功");
								ToastHelper.showToast(MyCollectionActivity.this, "请求失败");
							}
						} catch (JSONException e) {
							// A reply that cannot be parsed is only logged, after the list has
							// already been cleared.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The list keeps its previous items here, because only onSuccess clears
						// it.
						collection_list.setRefreshSuccess("刷新成功");
						ToastHelper.showToast(MyCollectionActivity.this, "请求失败");
					}
				});
	}
	//上拉加载
	private void LoadMoreData()
	{
		// Cleared before the request. It is set back on failure, when there is no network, on
		// every reply and when onStop cancels the request.
		isLoadMore = false;
		// Without a network nothing is sent, and the else branch below lets the next pull-up
		// through again.
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version", App.currentVersion + "");
				obj.put("userId", App.USERID);
				// The cursor is the collect id of the last loaded item, sent under the contentId
				// key. For example, with items whose collect ids are a, b and c, c is sent. With
				// an empty list no cursor is sent.
				if(emThings.size()>0)
				{
					obj.put("contentId", emThings.get(emThings.size()-1).getCollectId());
				}
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF00100b");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD,
					params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("我的收藏"+result);
							
							try {
								// isLoadMore is set back on every reply, whatever its code, and when
								// it cannot be parsed.
								JSONObject jsonObject = new JSONObject(result);
								//判断通过
								if(jsonObject.getInt("code") == 0)
								{
									//contents
									JSONArray mess = jsonObject.getJSONArray("contents");
									
									// An empty contents array adds nothing and only lets the next
									// pull-up through.
									if(mess.length() > 0)
									{
										for(int i = 0; i < mess.length(); i++)
										{
											JSONObject jsonData = mess.getJSONObject(i);
											EmThing em = new EmThing();
											//contentType
											em.setContentType(jsonData.getInt("contentType"));
											if(jsonData.getInt("contentType") == 1)
											{
												em.setImageUrl("");
											}
											//图片
											else if(jsonData.getInt("contentType") == 2)
											{
												em.setImageUrl(jsonData.getString("imageUrl"));
												em.setImageHiegh(jsonData.getInt("imageHeight"));
												em.setImageWidth(jsonData.getInt("imageWidth"));
											}
											//视频
											else if(jsonData.getInt("contentType") == 3)
											{
												em.setImageUrl(jsonData.getString("imageUrl"));
												em.setVideoUrl(jsonData.getString("videoUrl"));
											}
											//动图
											else if(jsonData.getInt("contentType") == 4)
											{
												em.setImageUrl(jsonData.getString("imageUrl"));
												em.setImageHiegh(jsonData.getInt("imageHeight"));
												em.setImageWidth(jsonData.getInt("imageWidth"));
											}
											//contentId
											em.setContentId(jsonData.getString("contentId"));
											//collectId
											em.setCollectId(jsonData.getString("collectId"));
											//content
											em.setContent(jsonData.getString("content"));
											//praiseCount
											em.setGoodNumber(jsonData.getInt("praiseCount"));
											//createTime
											em.setLoginTime(jsonData.getString("createTime"));
											//ifPraise
											em.setIfPraise(jsonData.getInt("ifPraise"));
											//userIconUrl
											em.setUserIconUrl("");
											//userName
											em.setUserName("");
											
											if(jsonData.getInt("ifPraise") == 0)
											{
												em.setIsGood("赞");
											}
											else 
											{
												em.setIsGood("已赞");
											}
											emThings.add(em);
										}
										// The flag is set back only after all new items have been
										// appended, so the next cursor is read from the last
										// appended item.
										isLoadMore = true;
										adapter.notifyDataSetChanged();
										collection_list.setLoadMoreSuccess();
									}
									else {
										isLoadMore = true;
										collection_list.setLoadMoreSuccess();
									}
									
								}
								else {
									isLoadMore = true;
									collection_list.setLoadMoreSuccess();
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								isLoadMore = true;
								collection_list.setLoadMoreSuccess();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// The list is left as it was, and the next pull-up may retry with the
							// same cursor.
							isLoadMore = true;
							collection_list.setLoadMoreSuccess();
							ToastHelper.showToast(MyCollectionActivity.this, "请求失败");
						}
					});
		} 
		else 
		{
			isLoadMore = true;
			collection_list.setLoadMoreSuccess();
			ToastHelper.showToast(MyCollectionActivity.this, "获取网络连接失败");
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Only the requests started so far are cancelled, and a null handle means that kind of
		// request was never sent.
		if (refreshRequest != null)
			refreshRequest.cancel();
		if (loadMoreRequest != null)
			loadMoreRequest.cancel();
		// A cancelled load-more never calls back, so the next pull-up is let through here.
		isLoadMore = true;
		// The footer is reset together with the flag, so the list shows no load-more still in
		// progress.
		collection_list.setLoadMoreSuccess();
	}

	@Override
	public void onDestroy() {
		// Requests started after the last onStop are cancelled here before the activity is
		// destroyed.
		super.onDestroy();
		if (refreshRequest != null)
			refreshRequest.cancel();
		if (loadMoreRequest != null)
			loadMoreRequest.cancel();
	}
}
