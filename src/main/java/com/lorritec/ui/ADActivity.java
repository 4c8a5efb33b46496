/*
 * Shows a pull-to-refresh list of recommended apps fetched from Url.URL_HEAD. Refresh and
 * load-more both POST a NUL-terminated JSON body of version and id, with the tunnel-command header
 * 0xFF001022. Each parses the reply's data array into Ad objects held in the shared ads list that
 * AdListViewAdapter renders. Refresh sends an empty id and replaces the list, while load-more
 * sends the id of the last ad held and appends to it. The isLoadMore flag stops a second load-more
 * from being sent while one is pending, and onStop and onDestroy cancel any request still in
 * flight.
 */
package com.lorritec.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorritec.adapter.AdListViewAdapter;
import com.lorritec.app.App;
import com.lorritec.bean.Ad;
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

/**
 * 推荐App（广告）
 */
public class ADActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView back;
	private TextView title;
	private ZrcListView ad_list;
	private RelativeLayout rl_no_data;
	private Handler handler;
	/**
	 * Handles of the latest requests, kept so onStop and onDestroy can cancel them; each new send
	 * overwrites the previous handle.
	 */
	private HttpHandler refreshRequest;
	private HttpHandler loadMoreRequest;

	/**
	 * Backing data for the adapter: refresh clears and refills it, load-more appends to it, and
	 * its last element supplies the id for the next page.
	 */
	private List<Ad> ads = new ArrayList<Ad>();
	private AdListViewAdapter adapter;
	/**
	 * Cleared while a load-more request is pending so further pulls send nothing. It is set back
	 * on every reply, on failure, when offline and when onStop cancels the request.
	 */
	private boolean isLoadMore = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		
		initUI();
		initEvent();
	}
	
	private void initUI(){
		rl_no_data = (RelativeLayout)findViewById(R.id.rl_no_ad);
		back = (ImageView)findViewById(R.id.btn_back_my_collection);
		title = (TextView)findViewById(R.id.text_more);
		title.setText("精品推荐");
		
		ad_list = (ZrcListView)findViewById(R.id.my_ad_list);
		ad_list.setDivider(null);
		handler = new Handler();
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		ad_list.setHeadable(header);
		ad_list.startLoadMore();
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(0xff33bbee);
		ad_list.setFootable(footer);
		// Pulling up past the footer runs loadMore, and pulling down past the header runs refresh.
		ad_list.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
		ad_list.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		ad_list.refresh();
	}
	
	private void initEvent(){
		back.setOnClickListener(this);
		// Callbacks change ads and then call notifyDataSetChanged on this adapter to redraw the
		// rows.
		adapter = new AdListViewAdapter(this, ads);
		ad_list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_my_collection:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The header is closed right after the request is queued, not when the reply arrives; the
	 * reply later replaces the rows.
	 */
	private void refresh(){
		refreshSend();
		ad_list.setRefreshSuccess("刷新成功");
	}
	
	/**
	 * A request goes out only when no earlier load-more is pending, but the footer is closed at
	 * once in either case, and a later reply appends the rows.
	 */
	private void loadMore() {
		if(isLoadMore){
			LoadMoreData();
			ad_list.setLoadMoreSuccess();
		}
		ad_list.setLoadMoreSuccess();
	}
	
	/**
	 * Requests the first page, sending id as an empty string where load-more sends the last ad's
	 * id.
	 */
	private void refreshSend(){
		JSONObject obj = new JSONObject();
		String json = "";
		RequestParams params = new RequestParams();
		try {
			obj.put("version", App.currentVersion + "");
			obj.put("id", "");
			// The JSON text is terminated with a NUL character before it becomes the UTF-8 body.
			json = obj.toString() + "\0";
			params = new RequestParams();
			params.addHeader("tunnel-command", "0xFF001022");
			params.setBodyEntity(new StringEntity(json, "utf-8"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		refreshRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				System.out.println("result" + result);
				// The list is emptied before the reply is parsed, so a nonzero code or malformed
				// JSON leaves the screen with no rows and without the no-data layout.
				ads.clear();
				adapter.notifyDataSetChanged();
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Here code is compared as a string, while load-more reads it with getInt.
					if (jsonObject.getString("code").equals("0")) {
						JSONArray mess = jsonObject.getJSONArray("data");
						for (int i = 0; i < mess.length(); i++) {
							JSONObject jsonData = mess.getJSONObject(i);
							Ad ad = new Ad();
							ad.setAdContent(jsonData.getString("appDes"));
							ad.setAdId(jsonData.getInt("appId"));
							ad.setAdIcon(jsonData.getString("appIconUrl"));
							ad.setAdName(jsonData.getString("appTitle"));
							ad.setAdSize(jsonData.getInt("appSize"));
							ad.setAdUrl(jsonData.getString("appDownloadUrl"));
							ad.setAdVersion(jsonData.getString("appVersion"));
							ads.add(ad);
						}
						ad_list.setRefreshSuccess("刷新成功");
						// An empty data array hides the list and shows the no-data layout instead;
						// any rows bring the list back.
						if(ads.size()==0){
							ad_list.setVisibility(View.GONE);
							rl_no_data.setVisibility(View.VISIBLE);
						}
						else {
							ad_list.setVisibility(View.VISIBLE);
							rl_no_data.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
					} else {
						ad_list.setRefreshSuccess("刷新成功");
						ToastHelper.showToast(ADActivity.this, "请求失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ad_list.setRefreshSuccess("刷新成功");
				ToastHelper.showToast(ADActivity.this, "请求失败");
			}
		});
	}

	/**
	 * Fetches the page after the last held ad and appends it. With ads empty, no id key is sent at
	 * all; with a last ad whose id is 42, the body holds version and "id":"42" followed by a NUL.
	 */
	private void LoadMoreData() {
		// Cleared before the network check, so each branch below, including the offline one, has
		// to set it back or later pulls stay blocked.
		isLoadMore = false;
		if (NetWorkUtil.isNetworkAvailable(ADActivity.this)) {
			JSONObject obj = new JSONObject();
			String json = "";
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.currentVersion + "");
				if (ads.size()>0) {
					obj.put("id", ads.get(ads.size()-1).getAdId()+"");
				}
				json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001022");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
				System.out.println(json.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			HttpUtils httpUtils = new HttpUtils();
			loadMoreRequest = httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					System.out.println("我的收藏" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getInt("code") == 0) {
							JSONArray mess = jsonObject.getJSONArray("data");
							// An empty data array appends nothing and only reopens the gate and
							// closes the footer.
							if (mess.length() > 0) {
								for (int i = 0; i < mess.length(); i++) {
									JSONObject jsonData = mess.getJSONObject(i);
									Ad ad = new Ad();
									ad.setAdContent(jsonData.getString("appDes"));
									ad.setAdId(jsonData.getInt("appId"));
									ad.setAdIcon(jsonData.getString("appIconUrl"));
									ad.setAdName(jsonData.getString("appTitle"));
									ad.setAdSize(jsonData.getInt("appSize"));
									ad.setAdUrl(jsonData.getString("appDownloadUrl"));
									ad.setAdVersion(jsonData.getString("appVersion"));
									ads.add(ad);
								}
								isLoadMore = true;
								adapter.notifyDataSetChanged();
								ad_list.setLoadMoreSuccess();
								
							} else {
								isLoadMore = true;
								ad_list.setLoadMoreSuccess();
							}
						} else {
							isLoadMore = true;
							ad_list.setLoadMoreSuccess();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						isLoadMore = true;
						ad_list.setLoadMoreSuccess();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					isLoadMore = true;
					ad_list.setLoadMoreSuccess();
					ToastHelper.showToast(ADActivity.this, "请求失败");
				}
			});
		} else {
			isLoadMore = true;
			ad_list.setLoadMoreSuccess();
			ToastHelper.showToast(ADActivity.this, "获取网络连接失败");
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
			// A cancelled load-more never calls back, so the next pull-up is let through here.
			isLoadMore = true;
			ad_list.setLoadMoreSuccess();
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
	}
	
}
