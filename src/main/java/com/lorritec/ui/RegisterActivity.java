/*
 * Collects an account name and a password entered twice, checks them locally, and posts a
 * registration request to the server. Clicks route through onClick: the agreement link opens
 * UserAgreeMentActivity, back closes the screen, and register runs the checks in a fixed order,
 * showing the first failure as a toast. Only when all pass does sendMyRegister build a JSON body,
 * send it to Url.URL_HEAD with xUtils, and map the reply's code and message pair to a toast,
 * closing the screen on success.
 */
package com.lorritec.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.app.App;
import com.lorritec.common.Url;
import com.lorritec.utils.NetWorkUtil;
import com.lorritec.utils.SimCardInfo;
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
 * 注册Activity类
 *
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

	private ImageView back;
	private TextView btn_register;
	/** SIM卡信息 */
	private SimCardInfo sim;
	private String userPhone;
	private EditText phone;
	private String userPassword;
	private String userPasswordTwo;
	private EditText password;
	private EditText passwordTwo;
	private TextView btn_user_agreement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		sim = new SimCardInfo(this);
		initUI();
		initEvent();
	}
	private void initUI() {
		btn_register = (TextView) findViewById(R.id.register);
		back = (ImageView) findViewById(R.id.btn_back_register);
		phone = (EditText) findViewById(R.id.register_user_id_edit);
		// Long-click is turned off on all three fields, so a long press does not open the text
		// selection menu there.
		phone.setLongClickable(false);
		password = (EditText) findViewById(R.id.register_user_password_edit);
		password.setLongClickable(false);
		passwordTwo = (EditText) findViewById(R.id.register_user_password_edit_two);
		passwordTwo.setLongClickable(false);
		phone.setTextColor(Color.GRAY);//账号输入框文字设为灰色
		btn_user_agreement = (TextView) findViewById(R.id.register_user_agreement);
	}

	private void initEvent() {
		btn_register.setOnClickListener(this);
		back.setOnClickListener(this);
		btn_user_agreement.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		
			switch (v.getId()) {
			case R.id.register_user_agreement:
				Intent intent = new Intent(this,UserAgreeMentActivity.class);
				startActivity(intent);
				break;
			case R.id.register:
				register();
				break;
			case R.id.btn_back_register:
				finish();
				break;
			}


	}
	
	/** 注册 */
	private void register() {
		userPhone = phone.getEditableText().toString();
		userPassword = password.getEditableText().toString();
		userPasswordTwo = passwordTwo.getEditableText().toString();
		// Checks run in order and stop at the first failure: account not empty, account at least 6
		// characters, password not empty, password at least 6, confirmation not empty, then both
		// passwords equal. Example: account "12345" shows "账号不足6位" without looking at the
		// passwords. No trimming is done, so spaces count toward the length.
		if(!userPhone.equals("")) {
			if(userPhone.length() >= 6) {
				if(!userPassword.equals("")) {
					if(userPassword.length() >= 6) {
						if(!userPasswordTwo.equals("")) {
							if(userPassword.equals(userPasswordTwo)) {
								sendMyRegister(userPhone,userPassword);
							} else {
								ToastHelper.showToast(this, "两次密码不一致");
							}
						} else {
							ToastHelper.showToast(this, "请再次输入密码！");
						}
					} else {
						ToastHelper.showToast(this, "密码不足六位");
					}
				} else {
					ToastHelper.showToast(this, "请输入密码");
				}
			} else {
				ToastHelper.showToast(this, "账号不足6位");
			}
		} else {
			ToastHelper.showToast(this, "请输入账号");
		}
	}
	
	/** 请求服务器注册 */
	@SuppressWarnings("deprecation")
	public void sendMyRegister(String phone, String password){
		// With no network only a toast is shown and no request is made.
		if(NetWorkUtil.isNetworkAvailable(this)){
			JSONObject obj = new JSONObject();
			RequestParams params = new RequestParams();
			try {
				// version and appUUID come from the App object and go out with the credentials in
				// one JSON object.
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.getApplication().AppUUId);
				obj.put("userName", phone);
				obj.put("password", password);			
		   		// The serialized JSON gets a trailing NUL character before it becomes the UTF-8
		   		// request body.
		   		String json=obj.toString()+"\0";	        	
	        	params = new RequestParams();
	       		// The request kind travels in the tunnel-command header, while the URL stays the
	       		// fixed Url.URL_HEAD.
	       		params.addHeader("tunnel-command", "0xFF001004"); 
	       		params.setBodyEntity(new StringEntity(json,"utf-8")); 
	       		} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				// If building the body throws, params is still the empty instance created above,
				// and the POST below is sent with it.
				e1.printStackTrace();
			}

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				System.out.println("result>>>>>>>"+result);
				// A null or empty reply ends here without any toast.
				if(result!=null&&result.length()>0){
					try {
						JSONObject jsonObject = new JSONObject(result);
						// getString throws if either key is missing, which lands in the catch
						// below and shows "请求失败".
						String code =jsonObject.getString("code");
						String message =jsonObject.getString("message");
						// Each branch needs both code and message to match, and the single &
						// evaluates both comparisons; any other pair, such as code "0" with a
						// different message, falls through to "注册失败".
						if(code.equals("0")&message.equals("BS_E_OK")){
							ToastHelper.showToast(RegisterActivity.this, "注册成功");
							// Success closes this screen, returning to whatever started it.
							finish();
						}else if(code.equals("8")&message.equals("BS_E_USERNAME_IS_EXISTT")){
							ToastHelper.showToast(RegisterActivity.this, "用户已存在");
						}else if(code.equals("7")&message.equals("BS_E_USERNAME_IS_EXISTT")){
							ToastHelper.showToast(RegisterActivity.this, "用户名或密码错误");
						}else {
							ToastHelper.showToast(RegisterActivity.this, "注册失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastHelper.showToast(RegisterActivity.this, "请求失败");
					}	
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A transport failure shows the same "请求失败" text as an unparsable reply.
				ToastHelper.showToast(RegisterActivity.this, "请求失败");
			}});
		}else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}
}
