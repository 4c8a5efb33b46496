/*
 * Offers three actions on one post: collect, copy its text, or cancel. The constructor sizes and
 * shows the popup, then wires the buttons. Collect calls sendColloction when App.USERID is
 * non-empty and opens LoginActivity otherwise; copy writes the post text to the clipboard.
 * sendColloction's reply arrives after the popup is gone, so it reports only through toasts on the
 * stored context.
 */
package com.lorritec.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.common.Url;
import com.lorritec.ui.LoginActivity;
import com.lorritec.ui.R;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ToastHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The share popup of a post: collect, copy, cancel. It is shown at the bottom as soon as it is
 * built; every button dismisses it.
 */
public class PopupWindows extends PopupWindow {
	/**
	 * Used by the listeners and by sendColloction's callback, which can run after the popup is
	 * dismissed.
	 */
	private Context context;

	public PopupWindows(final Context mContext, View parent, final EmThing et) {
		super(mContext);
		context = mContext;
		View view = View.inflate(mContext, R.layout.more_popupwindows, null);
		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		// On older platform versions a PopupWindow without a background ignores outside touches;
		// the empty BitmapDrawable gives it one so it can close that way.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(view);
		// Shown before the buttons are wired. Both steps run in this constructor on the UI thread,
		// so no click can come in between.
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		update();

		Button collectButton = (Button) view.findViewById(R.id.btn_colloction);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		Button copyButton = (Button) view.findViewById(R.id.btn_copy);

		collectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (App.USERID.length() > 0) {
					// 调用收藏接口
					sendColloction(et);
				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					// The context need not be an Activity, and starting an activity from another
					// kind of context requires this flag.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				// Closed at once; a collect result arrives later as a toast.
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		copyButton.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// 复制内容
				android.text.ClipboardManager cmb = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// The old text clipboard holds plain text only, so the post text is copied without
				// formatting.
				cmb.setText(et.getContent());
				ToastHelper.showToast(context, "复制成功！");
				dismiss();
			}
		});
	}

	/**
	 * 收藏数据接口
	 */
	private void sendColloction(EmThing et) {
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			ToastHelper.showToast(context, "获取网络连接失败");
			return;
		}
		RequestParams params = new RequestParams();
		try {
			JSONObject obj = new JSONObject();
			// Unlike the other request bodies, this one sends no appUUID.
			obj.put("version", App.currentVersion);
			obj.put("contentId", et.getContentId());
			obj.put("userId", App.USERID);
			params.addHeader("tunnel-command", "0xFF001011");
			params.setBodyEntity(new StringEntity(obj.toString() + "\0", "utf-8"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new HttpUtils().send(HttpMethod.POST, Url.URL_HEAD, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						ToastHelper.showToast(context, "收藏失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							String code = jsonObject.getString("code");
							// Codes "0" and "11" get their own toasts; any other code, or a reply
							// that is not JSON, shows 收藏失败.
							if (code.equals("0")) {
								ToastHelper.showToast(context, "收藏成功");
							} else if (code.equals("11")) {
								ToastHelper.showToast(context, "该段子已被收藏");
							} else {
								ToastHelper.showToast(context, "收藏失败");
							}
						} catch (JSONException e) {
							ToastHelper.showToast(context, "收藏失败");
						}
					}
				});
	}
}
