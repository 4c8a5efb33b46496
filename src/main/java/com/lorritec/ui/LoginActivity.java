/*
 * Login screen. onCreate binds three clickable views to onClick, which dispatches by view id. The
 * login button runs login, which refuses an empty account or password with a toast and otherwise
 * calls sendMyLogin. That method posts the version, install id and credentials as JSON to
 * Url.URL_HEAD. On success the returned userId goes into App.USERID, which PostCardActivity and
 * PopupWindows check before acting for a user.
 */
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
 * 登录Activity类：成功后保存App.USERID并关闭
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener{

	private ImageView back;
	private TextView btn_login;
	private TextView btn_register;
	private EditText account;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		back = (ImageView) findViewById(R.id.btn_back_login);
		btn_login = (TextView) findViewById(R.id.login);
		btn_register = (TextView) findViewById(R.id.login_register);
		account = (EditText) findViewById(R.id.login_user_id_edit);
		password = (EditText) findViewById(R.id.login_user_password_edit);
		back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			login();
			break;
		case R.id.login_register:
			// Registration opens on top; this screen stays below it.
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.btn_back_login:
			finish();
			break;
		}
	}

	/** 登录 */
	private void login() {
		String userName = account.getEditableText().toString();
		String userPassword = password.getEditableText().toString();
		// Only the empty string is refused; input made of spaces is sent as typed.
		if(userName.equals("")) {
			ToastHelper.showToast(this, "请输入账号");
		} else if(userPassword.equals("")) {
			ToastHelper.showToast(this, "请输入密码");
		} else {
			sendMyLogin(userName, userPassword);
		}
	}

	/** 请求服务器登录 */
	public void sendMyLogin(String userName, String userPassword){
		// Without a network nothing is sent; only a toast is shown.
		if(NetWorkUtil.isNetworkAvailable(this)){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.getApplication().AppUUId);
				obj.put("userName", userName);
				obj.put("password", userPassword);
				// A NUL character follows the JSON text, as in each request body in this code.
				String json=obj.toString()+"\0";
				params.addHeader("tunnel-command", "0xFF001005");
				params.setBodyEntity(new StringEntity(json,"utf-8"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// A null or empty body shows no toast and leaves the screen open.
				if(result!=null&&result.length()>0){
					try {
						JSONObject jsonObject = new JSONObject(result);
						// getString also accepts a numeric code and returns its text, so both 0
						// and "0" match.
						String code =jsonObject.getString("code");
						String message =jsonObject.getString("message");
						// Both must match: code 0 with any other message falls through to 登录失败.
						if(code.equals("0")&&message.equals("BS_E_OK")){
							// Kept only in this static field, which starts as "" in each new
							// process.
							App.USERID = jsonObject.getString("userId");
							ToastHelper.showToast(LoginActivity.this, "登录成功");
							finish();
						}else if(code.equals("7")){
							ToastHelper.showToast(LoginActivity.this, "用户名或密码错误");
						}else {
							ToastHelper.showToast(LoginActivity.this, "登录失败");
						}
					} catch (JSONException e) {
						// A reply that is not JSON, or that lacks code, message or userId, lands
						// here.
						e.printStackTrace();
						ToastHelper.showToast(LoginActivity.this, "请求失败");
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				ToastHelper.showToast(LoginActivity.this, "登录失败");
			}});
		}else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}
}
