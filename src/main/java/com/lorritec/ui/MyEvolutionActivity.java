/*
 * Shows the user's comments in a pull-to-refresh list built from Evolution beans, which are
 * fetched by POSTing JSON to the shared server URL. getEvolution replaces the whole list.
 * LoadMoreData appends the next page, using the last comment's commentId as a cursor, and both
 * parse each item of the reply's data array the same way. The load-more listener is detached when
 * a pull-up finds the list empty and is attached again after a refresh returns items. isLoadMore
 * keeps a pull-up from sending while an earlier load-more is pending, and onStop and onDestroy
 * cancel outstanding requests.
 */
package com.lorritec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorritec.adapter.MyEvolutionListViewAdapter;
import com.lorritec.app.App;
import com.lorritec.bean.Evolution;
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

public class MyEvolutionActivity extends BaseActivity implements View.OnClickListener {
	private ZrcListView evolution_list;
	private ImageView back;
	private Handler handler;
	private MyEvolutionListViewAdapter adapter;
	private List<Evolution> datas = new ArrayList<Evolution>();
	private boolean isLoadMore=true;//用于请求控制
	/**
	 * Kept in a field because loadMore detaches it and getEvolution attaches this same instance
	 * again.
	 */
	private ZrcListView.OnStartListener loadMoreListener;// 上拉加载的监听
	/**
	 * The handles returned by send are kept so that onStop and onDestroy can cancel requests still
	 * in flight.
	 */
	private HttpHandler refreshRequest, loadMoreRequest;
	private RelativeLayout rl_no_data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_evolution);
		initUI();
		initEvent();
	}

	private void initUI() {
		rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_evolution);
		back = (ImageView) findViewById(R.id.btn_back_my_evolution);
		evolution_list = (ZrcListView) findViewById(R.id.my_evolution_list);
		handler = new Handler();
		evolution_list.setDivider(null);

		SimpleHeader header = new SimpleHeader(MyEvolutionActivity.this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		evolution_list.setHeadable(header);
		evolution_list.startLoadMore();

		SimpleFooter footer = new SimpleFooter(MyEvolutionActivity.this);
		footer.setCircleColor(0xff33bbee);
		evolution_list.setFootable(footer);

		// 上拉加载进度条的显示
		loadMoreListener = new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		};
		evolution_list.setOnLoadMoreStartListener(loadMoreListener);

		// 刷新进度条的显示
		evolution_list.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});

		evolution_list.refresh(); // 主动刷新
	}

	private void initEvent() {
		back.setOnClickListener(this);
		adapter = new MyEvolutionListViewAdapter(this, datas, null);
		evolution_list.setAdapter(adapter);	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_my_evolution:
			finish();
			break;
		}
	}

	private void refresh() {
		// getEvolution returns without waiting for the reply, so the indicator is reset here at
		// once and again by the reply handlers.
		getEvolution();
		evolution_list.setRefreshSuccess("刷新成功");
	}

	private void loadMore() {	
		if(isLoadMore)
		{
			// LoadMoreData reads the last comment for its cursor, so it is called only when the
			// list holds at least one item.
			if(!datas.isEmpty())
			{
				LoadMoreData();
			}
			else
			{
				// Removing the listener lasts until a refresh fills the list; getEvolution sets
				// it again then.
				evolution_list.setOnLoadMoreStartListener(null);
			}
			// The footer is reset whether or not a request was sent.
			evolution_list.setLoadMoreSuccess();
		}
	}
	public void getEvolution()
	{
		// Without a network nothing is sent, and only the refresh indicator is reset, in the else
		// branch.
		if (NetWorkUtil.isNetworkAvailable(MyEvolutionActivity.this)) {
		JSONObject obj = new JSONObject();
		RequestParams params = new RequestParams();
		try {
			// version is put here as its plain value, while LoadMoreData sends it as a string.
			obj.put("version", App.getApplication().currentVersion);
			obj.put("appUUID", App.AppUUId);
			obj.put("userId", App.USERID);
			String json = obj.toString() + "\0";
			params = new RequestParams();
			// LoadMoreData sends the same header value, so the two requests differ only by the
			// commentId field.
			params.addHeader("tunnel-command", "0xFF00100c");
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
						System.out.println("evolution》》》》》》》》》》"+result);
						// The list is cleared on every successful HTTP reply. A null or empty
						// result, or a rejected one, therefore leaves it empty.
						datas.clear();
						adapter.notifyDataSetChanged();
						if(result != null && result.length() > 0)
						{
							try {
								JSONObject jsonObject = new JSONObject(result);
								String code = jsonObject.getString("code");
								String message = jsonObject.getString("message");
								// The reply is accepted only if code is "0" and message is
								// BS_E_OK. Otherwise the cleared list is left as it is.
								if (code.equals("0") && message.equals("BS_E_OK"))
								{
									JSONArray mess = jsonObject.getJSONArray("data");
									if (mess.length() > 0) {
										for (int i = 0; i < mess.length(); i++) {
											JSONObject jsonData = mess.getJSONObject(i);
											Evolution ev = new Evolution();
											ev.setCommentId(jsonData.getString("commentId"));
											ev.setContent(jsonData.getString("content"));
											ev.setContentId(jsonData.getString("contentId"));
											ev.setCreateTime(jsonData.getString("createTime"));
											ev.setUserIconUrl(jsonData.getString("userImageUrl"));
											ev.setUserName(jsonData.getString("userName"));
											ev.setPraiseCount(jsonData.getInt("praiseCount"));//点赞次数
											ev.setIfPraise(jsonData.getInt("ifPraise"));//是否赞过
											// The floor value from the server is stored with
											// setHigh.
											ev.setHigh(jsonData.getInt("floor"));
											ev.setTop(false);//默认为false
											
											datas.add(ev);//获取data数据集
										}
										
										//根据是否有评论显示界面
										if (datas.size() == 0) {
											evolution_list.setVisibility(View.GONE);
											rl_no_data.setVisibility(View.VISIBLE);
										} else {
											evolution_list.setVisibility(View.VISIBLE);
											rl_no_data.setVisibility(View.GONE);
										}
										evolution_list.setRefreshSuccess("刷新成功");
										adapter.notifyDataSetChanged();
										// Attaches the listener again after a refresh that filled
										// the list, which undoes the null set by loadMore on an
										// empty list.
										evolution_list.setOnLoadMoreStartListener(loadMoreListener);
									} else {
										// An empty data array shows a toast and does not attach
										// the load-more listener again.
										evolution_list.setRefreshSuccess("刷新成功");
										ToastHelper.showToast(MyEvolutionActivity.this, "暂无评论");
									}
								}
							} catch (JSONException e) {
								// A parse error is only logged, and the list stays cleared.
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						evolution_list.setRefreshSuccess("刷新成功");
						ToastHelper.showToast(MyEvolutionActivity.this, "获取数据失败");
					}
				});
		} else {
			evolution_list.setRefreshSuccess("刷新成功");
			ToastHelper.showToast(MyEvolutionActivity.this, "获取网络连接失败");
		}
	}
	
	/**
	 * Only loadMore calls this, and only with a non-empty list.
	 */
	private void LoadMoreData(){
		// Set back on failure, when there is no network, on every reply and when onStop cancels
		// the request.
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(MyEvolutionActivity.this))
		{ // 如果获得联网状态
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("appUUID", App.AppUUId);
				obj.put("version",  App.currentVersion+"");
				obj.put("userId", App.USERID);
				// Sends the commentId of the last loaded comment. For example, with three comments
				// loaded, the third one's id is sent.
				obj.put("commentId", datas.get(datas.size()-1).getCommentId());
				String json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF00100c");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							try {
								JSONObject jsonObject = new JSONObject(result);
								
								// Only code is checked here, while getEvolution also requires the
								// message to be BS_E_OK.
								if (jsonObject.getInt("code") == 0)
								{
									JSONArray mess = jsonObject.getJSONArray("data");
									if (mess.length() > 0) {
										for (int i = 0; i < mess.length(); i++)
										{
											JSONObject jsonData = mess.getJSONObject(i);
											Evolution ev = new Evolution();
											ev.setCommentId(jsonData.getString("commentId"));
											ev.setContent(jsonData.getString("content"));
											ev.setContentId(jsonData.getString("contentId"));
											ev.setCreateTime(jsonData.getString("createTime"));
											ev.setUserIconUrl(jsonData.getString("userImageUrl"));
											ev.setUserName(jsonData.getString("userName"));
											ev.setPraiseCount(jsonData.getInt("praiseCount"));//点赞次数
											ev.setIfPraise(jsonData.getInt("ifPraise"));//是否赞过
											ev.setHigh(jsonData.getInt("floor"));
											ev.setTop(false);//默认为false
											
											datas.add(ev);//获取data数据集
										}
										// The flag is set back after the new comments have been
										// appended, so the next cursor is the last new comment.
										isLoadMore=true;
										adapter.notifyDataSetChanged();
										evolution_list.setLoadMoreSuccess();
									}
									else {
										isLoadMore = true;
										evolution_list.setLoadMoreSuccess();
									}
								}
								else {
									isLoadMore = true;
									evolution_list.setLoadMoreSuccess();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								isLoadMore = true;
								evolution_list.setLoadMoreSuccess();
							}
						}
						@Override
						public void onFailure(HttpException error, String msg) {
							// The list is kept as it was, so the next pull-up may retry with the
							// same cursor.
							isLoadMore = true;
							evolution_list.setLoadMoreSuccess();
							ToastHelper.showToast(MyEvolutionActivity.this,"请求失败");
						}
					});
		} else {
			isLoadMore = true;
			evolution_list.setLoadMoreSuccess();
			ToastHelper.showToast(MyEvolutionActivity.this, "获取网络连接失败");
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// A null handle means that kind of request was never sent.
		if (refreshRequest != null)
			refreshRequest.cancel();
		if (loadMoreRequest != null)
			loadMoreRequest.cancel();
		// A cancelled load-more never calls back, so the next pull-up is let through here.
		isLoadMore = true;
		evolution_list.setLoadMoreSuccess();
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
