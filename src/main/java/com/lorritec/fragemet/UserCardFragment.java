/*
 * Loads one user's posts into a pull-to-refresh list. initUI reads the user name from the hosting
 * activity's intent, sets the header and footer, and hooks their listeners to send: a refresh
 * calls send(false) and a pull-up calls send(true). send posts a NUL-terminated JSON body to
 * Url.URL_HEAD, and its callback runs each entry of "contents" through parse into emThings, which
 * the adapter shows. isLoadMore is shared between send and the pull-up listener, and onDestroy
 * cancels the last request of each kind.
 */
package com.lorritec.fragemet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
 * Page 1 of UserInfoActivity: the posts published by the user named in the activity's extra
 * "name". A refresh replaces the list, a pull-up appends the page after the last post.
 */
public class UserCardFragment extends Fragment {

	private List<EmThing> emThings = new ArrayList<EmThing>();
	private ZrcListView listView;
	private ListViewAdapter adapter;
	private View view;
	private String userName;
	/**
	 * False from the moment a request is sent until its callback runs. Only the pull-up listener
	 * checks it, so a refresh can still start meanwhile.
	 */
	private boolean isLoadMore = true;
	/**
	 * The latest request of each kind, kept so onDestroy can cancel it.
	 */
	private HttpHandler refreshRequest, loadMoreRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept across onCreateView calls, as the pager adds this view itself.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_user_card, container, false);
			initUI();
		}
		// A kept view can still be attached to its previous parent; detaching it lets the caller
		// add it again.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	private void initUI() {
		// Read once, on the first view creation; the same name goes into every request.
		userName = getActivity().getIntent().getStringExtra("name");
		listView = (ZrcListView) view.findViewById(R.id.user_card_list);
		listView.setDivider(null);
		SimpleHeader header = new SimpleHeader(getActivity());
		header.setTextColor(0xff0066aa);
		header.setCircleColor(0xff33bbee);
		listView.setHeadable(header);
		SimpleFooter footer = new SimpleFooter(getActivity());
		footer.setCircleColor(0xff33bbee);
		listView.setFootable(footer);
		listView.startLoadMore();
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				send(false);
				// Reported as done when the request is sent, not when the reply arrives; the list
				// changes later, in the callback.
				listView.setRefreshSuccess("刷新成功");
			}
		});
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				if (isLoadMore) {
					send(true);
				}
				// The footer is reset even when isLoadMore blocked the request.
				listView.setLoadMoreSuccess();
			}
		});
		adapter = new ListViewAdapter(getActivity(), emThings);
		listView.setAdapter(adapter);
		listView.refresh();
	}

	/** Asks for the user's newest posts, or with more for the page after the last one shown. */
	private void send(final boolean more) {
		// Without a network nothing is sent and isLoadMore is left as it was.
		if (!NetWorkUtil.isNetworkAvailable(getActivity())) {
			ToastHelper.showToast(getActivity(), "获取网络连接失败");
			return;
		}
		isLoadMore = false;
		JSONObject obj = new JSONObject();
		RequestParams params = new RequestParams();
		try {
			obj.put("version", App.currentVersion + "");
			obj.put("appUUID", App.AppUUId);
			obj.put("userName", userName);
			// Paging cursor: with posts a, b and c shown, a pull-up sends lastContentId c. With an
			// empty list the field is left out, so the request matches a refresh's, though its
			// reply is still appended.
			if (more && emThings.size() > 0) {
				obj.put("lastContentId", emThings.get(emThings.size() - 1).getContentId());
			}
			params.addHeader("tunnel-command", "0xFF00100d");
			params.setBodyEntity(new StringEntity(obj.toString() + '\0', "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpHandler handler = new HttpUtils().send(HttpRequest.HttpMethod.POST, Url.URL_HEAD,
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						isLoadMore = true;
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							if (jsonObject.getInt("code") == 0) {
								// The old posts are cleared only after a code 0 reply, so a failed
								// refresh keeps them.
								if (!more) {
									emThings.clear();
								}
								JSONArray mess = jsonObject.getJSONArray("contents");
								for (int i = 0; i < mess.length(); i++) {
									// A JSONException on any entry ends the loop and skips
									// notifyDataSetChanged; entries added before it stay in the
									// list.
									emThings.add(parse(mess.getJSONObject(i)));
								}
								adapter.notifyDataSetChanged();
							} else {
								ToastHelper.showToast(getActivity(), "请求失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						isLoadMore = true;
						ToastHelper.showToast(getActivity(), "请求失败");
					}
				});
		if (more) {
			loadMoreRequest = handler;
		} else {
			refreshRequest = handler;
		}
	}

	/** One post of a content list reply, read as the content lists read it. */
	private EmThing parse(JSONObject jsonData) throws JSONException {
		EmThing em = new EmThing();
		// Type 1 gets an empty imageUrl, and every other type must carry one. Types 2 and 4 also
		// read imageHeight and imageWidth, and type 3 reads videoUrl. A missing key throws
		// JSONException to the caller.
		int type = jsonData.getInt("contentType");
		em.setContentType(type);
		em.setImageUrl(type == 1 ? "" : jsonData.getString("imageUrl"));
		if (type == 2 || type == 4) {
			em.setImageHiegh(jsonData.getInt("imageHeight"));
			em.setImageWidth(jsonData.getInt("imageWidth"));
		} else if (type == 3) {
			em.setVideoUrl(jsonData.getString("videoUrl"));
		}
		em.setContentId(jsonData.getString("contentId"));
		em.setContent(jsonData.getString("content"));
		em.setGoodNumber(jsonData.getInt("praiseCount"));
		em.setLoginTime(jsonData.getString("createTime"));
		em.setIfPraise(jsonData.getInt("ifPraise"));
		// The author fields are set to empty strings; they are not read from the reply's entries.
		em.setUserIconUrl("");
		em.setUserName("");
		// The label follows ifPraise: 0 gives 赞, and any other value gives 已赞.
		em.setIsGood(jsonData.getInt("ifPraise") == 0 ? "赞" : "已赞");
		return em;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each handler is null until the first request of its kind; cancelling stops a reply that
		// would arrive after the fragment is gone.
		if (refreshRequest != null) {
			refreshRequest.cancel();
		}
		if (loadMoreRequest != null) {
			loadMoreRequest.cancel();
		}
	}
}
