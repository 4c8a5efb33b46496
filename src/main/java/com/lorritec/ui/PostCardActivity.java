package com.lorritec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.app.App;
import com.lorritec.common.Url;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.ToastHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表段子
 */
public class PostCardActivity extends BaseActivity implements View.OnClickListener{

	private ImageView back;
	private TextView btn_send;
	private EditText contentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_card);
		back = (ImageView) findViewById(R.id.btn_back_post_card);
		btn_send = (TextView) findViewById(R.id.post_card_send);
		contentEdit = (EditText) findViewById(R.id.post_card_edit);
		back.setOnClickListener(this);
		btn_send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_card_send:
			send();
			break;
		case R.id.btn_back_post_card:
			finish();
			break;
		}
	}

	private void send() {
		// Login is checked first, so a logged-out user with empty text is sent to login rather
		// than shown the empty-text toast.
		if (App.USERID.length() > 0) {
			// Only the empty string is refused; text made of spaces counts as content.
			if (!contentEdit.getText().toString().equals("")) {
				sendMyPost(contentEdit.getText().toString());
			} else {
				ToastHelper.showToast(this, "大侠，说点什么吧！");
			}
		} else {
			// This screen stays below the login screen with its text; after login, send must be
			// pressed again.
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	/** 请求服务器发表 */
	public void sendMyPost(String content){
		// Without a network no request is made.
		if(NetWorkUtil.isNetworkAvailable(this)){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.getApplication().AppUUId);
				// The id that LoginActivity stored names the author.
				obj.put("userId", App.USERID);
				obj.put("content", content);
				String json=obj.toString()+"\0";
				params.addHeader("tunnel-command", "0xFF001006");
				params.setBodyEntity(new StringEntity(json,"utf-8"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// A null or empty reply shows nothing and keeps the screen open.
				if(result!=null&&result.length()>0){
					try {
						JSONObject jsonObject = new JSONObject(result);
						String code =jsonObject.getString("code");
						if(code.equals("0")){
							ToastHelper.showToast(PostCardActivity.this, "发表成功");
							finish();
						}else if(code.equals("12")){
							ToastHelper.showToast(PostCardActivity.this, "非法字符");
						}else {
							ToastHelper.showToast(PostCardActivity.this, "发表失败");
						}
					} catch (JSONException e) {
						// A reply that is not JSON or has no code lands here.
						e.printStackTrace();
						ToastHelper.showToast(PostCardActivity.this, "请求失败");
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastHelper.showToast(PostCardActivity.this, "发表失败");
			}});
		}else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}
}
