/*
 * Lets the user write a reply to one comment on an item and post it. The comment and the item
 * arrive as the serializable extras "Evolution" and "EmThing", and the edit box is prefilled with
 * "@" plus the comment's user name and text. A text watcher keeps a remaining-character counter
 * against a 200 limit and trims longer text, and the reply button posts the whole box content.
 * sendMyEvolution sends a NUL-terminated JSON body with the tunnel-command header 0xFF001008,
 * shows a progress dialog while it runs, and closes the screen only on a success reply.
 */
package com.lorritec.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.bean.Evolution;
import com.lorritec.common.Url;
import com.lorritec.utils.DialogHelper;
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

public class EvolutionReplyActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Both must be present: initUI reads ev at once, and sendMyEvolution reads em and ev when the
	 * reply is sent.
	 */
	private Evolution ev;
	private EmThing em;
	private ImageView back;
	private EditText reply_content;
	private TextView contentCount, reply_btn;
	/**
	 * Cursor bounds and the latest text, recorded by the watcher and used to trim input beyond 200
	 * characters.
	 */
	private int editStart;
	private int editEnd;
	private CharSequence temp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evolution_reply);
		ev = (Evolution)getIntent().getSerializableExtra("Evolution");
		em = (EmThing)getIntent().getSerializableExtra("EmThing");
		initUI();
		initEvent();
	}
	
	private void initUI(){
		back = (ImageView)findViewById(R.id.btn_back_evolution_reply);
		reply_btn = (TextView)findViewById(R.id.btn_reply);
		reply_content = (EditText)findViewById(R.id.evalution_content_edit);
		contentCount = (TextView)findViewById(R.id.evalution_content_count);
		reply_content.setLongClickable(false);
		// This text is set before initEvent adds the watcher, so the watcher, and with it the
		// counter, does not run for it until the first edit.
		reply_content.setText("@" + ev.getUserName() + ":" + ev.getContent());
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Toggles the soft keyboard on entry; the back button toggles it again before finishing.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void initEvent(){
		back.setOnClickListener(this);
		reply_btn.setOnClickListener(this);
		reply_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// onTextChanged runs before afterTextChanged, so temp already holds the current
				// text when the counter reads it.
				temp = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				editStart = reply_content.getSelectionStart();  
	            editEnd = reply_content.getSelectionEnd();
	            // The counter shows 200 minus the length: 195 characters show 5, and 201 show -1
	            // until trimming brings the text back to 200.
	            contentCount.setText(String.valueOf(200 - temp.length()));
	            if (temp.length() > 200 && editStart > 0) {  
	                // Each pass removes the character before the cursor. Both this edit and
	                // setText re-fire the watcher, so trimming repeats until the text is 200 long
	                // or the cursor reaches the start, where nothing is left before it.
	                s.delete(editStart - 1, editEnd);  
	                int tempSelection = editStart;  
	                reply_content.setText(s);
	                reply_content.setSelection(tempSelection);  
	            }
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_evolution_reply:
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			finish();
			break;
		case R.id.btn_reply:
			// The whole box is sent, including the prefilled "@name:text" part unless the user has
			// edited it away.
			sendMyEvolution(reply_content.getEditableText().toString());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts content as a reply to ev's comment on em's item; when offline, only a toast is shown
	 * and nothing is sent.
	 */
	public void sendMyEvolution(String content) {
		if (NetWorkUtil.isNetworkAvailable(this)) {
			JSONObject obj = new JSONObject();
			String json = "";
			RequestParams params = new RequestParams();
			try {
				obj.put("version", App.getApplication().currentVersion);
				obj.put("appUUID", App.AppUUId);
				obj.put("contentId", em.getContentId());
				obj.put("userId", App.USERID);
				obj.put("commentId", ev.getCommentId());
				obj.put("comment", content);
				// The JSON text ends with a NUL character and goes out as a UTF-8 body.
				json = obj.toString() + "\0";
				params = new RequestParams();
				params.addHeader("tunnel-command", "0xFF001008");
				params.setBodyEntity(new StringEntity(json, "utf-8"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, Url.URL_HEAD, params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							super.onStart();
							// The dialog is hidden in onFailure and on every reply.
							DialogHelper.showProgressDialog(EvolutionReplyActivity.this, "");
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							
							if (result != null && result.length()>0) {
								try {
									JSONObject jsonObject = new JSONObject(result);
									String code = jsonObject.getString("code");
									String message = jsonObject.getString("message");
									// Only code "0" with message BS_E_OK counts as success and
									// closes the screen. Code "13" with BS_E_INVALID_DATA_LENGTH
									// gets a too-long toast, and any other pair, a missing field,
									// bad JSON or an empty reply gets a generic failure toast.
									if (code.equals("0")&&message.equals("BS_E_OK")) {
										DialogHelper.hideProgressDialog();
										finish();
									}
									else if (code.equals("13")&&message.equals("BS_E_INVALID_DATA_LENGTH")){
										ToastHelper.showToast(EvolutionReplyActivity.this, "回复字数过多！");
										DialogHelper.hideProgressDialog();
									}
									else {
										ToastHelper.showToast(EvolutionReplyActivity.this, "回复失败！");
										DialogHelper.hideProgressDialog();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									ToastHelper.showToast(EvolutionReplyActivity.this, "回复失败！");
									DialogHelper.hideProgressDialog();
								}
							} else {
								ToastHelper.showToast(EvolutionReplyActivity.this, "回复失败！");
								DialogHelper.hideProgressDialog();
							}
						}

						@Override
						public void onFailure(HttpException error,
								String msg) {
							// A transport failure only hides the dialog and shows no toast, and
							// the screen stays open with the text for another try.
							DialogHelper.hideProgressDialog();
						}
					});
		} else {
			ToastHelper.showToast(this, "获取网络连接失败");
		}
	}
}
