package com.lorritec.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.bean.Evolution;
import com.lorritec.common.Url;
import com.lorritec.ui.EvolutionReplyActivity;
import com.lorritec.ui.R;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ToastHelper;
import com.lorritec.widget.ActionItem;
import com.lorritec.widget.CircleImageView;
import com.lorritec.widget.TitlePopup;
import com.lorritec.widget.Util;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EvolutionListViewAdapter extends BaseAdapter {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Context context;
	private List<Evolution> contents;
	private EmThing em;
	private ViewHolder viewHolder;
	DisplayImageOptions options;
	private TitlePopup titlePopup;

	public EvolutionListViewAdapter(Context con, List<Evolution> list,
			EmThing em) {
		context = con;
		contents = list;
		this.em = em;
		titlePopup = new TitlePopup(context, Util.dip2px(context, 210),
				Util.dip2px(context, 40));
		titlePopup.addAction(new ActionItem(context, "赞", 0));
		titlePopup.addAction(new ActionItem(context, "评论", 0));
		titlePopup.addAction(new ActionItem(context, "举报", 0));
		App.initImageLoader(context);
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Evolution et = contents.get(position);
		// 复用convertView
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_em_evolution,
					null);
			viewHolder = new ViewHolder();
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.evolution_content);
			viewHolder.userName = (TextView) convertView
					.findViewById(R.id.evolution_user_name);
			viewHolder.userIcon = (CircleImageView) convertView
					.findViewById(R.id.evolution_user_icon);
			viewHolder.praiseNumber = (TextView) convertView
					.findViewById(R.id.evolution_praise_number);
			viewHolder.praiseIcon = (ImageView) convertView
					.findViewById(R.id.evolution_praise_icon);
			viewHolder.topIcon = (ImageView) convertView
					.findViewById(R.id.evolution_good_sign);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		initData(et, viewHolder, position);
		return convertView;
	}

	private void initData(final Evolution et, final ViewHolder viewHolder,
			int position) {
		viewHolder.content.setText(et.getContent());
		viewHolder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initPop(v, et, viewHolder);
			}
		});
		viewHolder.userName.setText(et.getUserName());
		if (et.getUserIconUrl() == null) {
			viewHolder.userIcon.setImageResource(R.drawable.title_icon);
		} else {
			imageLoader.displayImage(et.getUserIconUrl(), viewHolder.userIcon);
		}
		viewHolder.praiseNumber.setText(et.getPraiseCount() + "");

		if (et.isTop()) {
			viewHolder.topIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.topIcon.setVisibility(View.INVISIBLE);
		}
		if (et.getIfPraise() == 0) {
			viewHolder.praiseIcon.setImageResource(R.drawable.evolution_good);
		} else {
			viewHolder.praiseIcon
					.setImageResource(R.drawable.evolution_good_black);
		}
		viewHolder.praiseIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (et.getIfPraise() == 0) {
					viewHolder.praiseIcon
							.setImageResource(R.drawable.evolution_good_black);
					viewHolder.praiseNumber.setText(et.getPraiseCount() + 1
							+ "");
					et.setPraiseCount(et.getPraiseCount() + 1);
					et.setIfPraise(1);
					sendEvolutionPraise(et);
					notifyDataSetChanged();
				}
			}
		});
	}

	private void initPop(View v, final Evolution ev, final ViewHolder viewHolder) {
		titlePopup = new TitlePopup(context, Util.dip2px(context, 210),
				Util.dip2px(context, 40));
		titlePopup.addAction(new ActionItem(context, "赞", 0));
		titlePopup.addAction(new ActionItem(context, "评论", 0));
		titlePopup.addAction(new ActionItem(context, "举报", 0));
		titlePopup.show(v);
		titlePopup
				.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {

					@Override
					public void onItemClick(ActionItem item, int position) {
						switch (position) {
						case 0:
							if (ev.getIfPraise() == 0) {
								viewHolder.praiseIcon
										.setImageResource(R.drawable.evolution_good_black);
								viewHolder.praiseNumber.setText(ev
										.getPraiseCount() + 1 + "");
								ev.setPraiseCount(ev.getPraiseCount() + 1);
								ev.setIfPraise(1);
								sendEvolutionPraise(ev);
								notifyDataSetChanged();
							}
							break;
						case 1:
							Intent intent = new Intent(
									context,
									EvolutionReplyActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Bundle bundle = new Bundle();
							bundle.putSerializable("Evolution", ev);
							bundle.putSerializable("EmThing", em);
							intent.putExtras(bundle);
							context.startActivity(intent);
							break;

						default:
							break;
						}
					}
				});
	}

	/**
	 * 发送点赞
	 */
	public void sendEvolutionPraise(final Evolution ev) {
		if (NetWorkUtil.isNetworkAvailable(context)) {
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				System.out.println(App.AppUUId);
				System.out.println("ev" + em.getContentId());
				obj.put("contentId", em.getContentId());
				obj.put("commentId", ev.getCommentId());
				System.out.println("ev" + ev.getCommentId());
				obj.put("userId", App.USERID);
				System.out.println(App.USERID);
				String text = obj.toString() + "\u0000";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001020");
				params.setBodyEntity(new StringEntity(text, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			final HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							System.out.println("sendEvolutionPraise>>>>>>>"
									+ result);
							if (result != null && result.length() > 0) {
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									String code = jsonObject.getString("code");
									String message = jsonObject
											.getString("message");
									if (code.equals("0")
											&& message.equals("BS_E_OK")) {

									} else {
										ToastHelper.showToast(context, "请求失败");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ev.setPraiseCount(ev.getPraiseCount() - 1);
							ev.setIfPraise(0);
							notifyDataSetChanged();
							ToastHelper.showToast(context, "请求失败");
						}
					});
		} else {
			ToastHelper.showToast(context, "获取网络连接失败");
		}
	}

	class ViewHolder {
		TextView content;
		TextView userName;
		CircleImageView userIcon;
		TextView praiseNumber;
		ImageView topIcon;
		ImageView praiseIcon;
	}

}
