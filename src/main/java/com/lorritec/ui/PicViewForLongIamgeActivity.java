/*
 * Shows a single image from the "imageUrl" intent extra at its full size and offers tap-to-close
 * and save-to-gallery. onCreate builds display options with ImageScaleType.NONE, binds the views
 * in initUI and starts the load in initEvent. The save button checks for mounted storage, sets
 * sdDir and calls downLoadImage, which names the file after the URL's last path segment, downloads
 * it through xUtils and registers it with MediaStore. onStop cancels a pending save through the
 * shared handler field.
 */
package com.lorritec.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.lorritec.app.App;
import com.lorritec.utils.DialogHelper;
import com.lorritec.utils.ToastHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 查看超长图片类
 * 
 */
public class PicViewForLongIamgeActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageView img;
	private HttpHandler handler;
	/**
	 * Used only if the URL has no "/"-separated token; otherwise downLoadImage replaces it.
	 */
	private String imageName = "longimage.jpg";
	private File sdDir = null;
	private ImageView btn_download;
	/** 超长图片的URL */
	private String imgUrl;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picview_longimage);
		imgUrl = getIntent().getStringExtra("imageUrl");
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_loading_now)
				.showImageOnFail(R.drawable.image_loading_now)
				.imageScaleType(ImageScaleType.NONE)
				.cacheInMemory(true)
				.cacheOnDisk(true).build();
		App.initImageLoader(this);
		initUI();
		initEvent();
	}

	private void initUI() {
		img = (ImageView) findViewById(R.id.pic_view_longimage);
		btn_download = (ImageView) findViewById(R.id.btn_download_longimage);
		img.setOnClickListener(this);
		btn_download.setOnClickListener(this);

	}

	private void initEvent() {
		// Runs after initUI, since img must already be bound when the load starts.
		imageLoader.displayImage(imgUrl, img, options);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pic_view_longimage:// 返回上级界面
			finish();
			break;

		case R.id.btn_download_longimage:// 下载图片到本地
			if (sdCardExist()) {
				// Set here, before downLoadImage, because both the download path and onSuccess
				// read sdDir.
				sdDir = Environment.getExternalStorageDirectory();
				downLoadImage();
			} else {
				ToastHelper.showToast(PicViewForLongIamgeActivity.this,
						"SdCard不存在！");
			}
			break;
		}
	}

	/**
	 * 下载图片
	 * */
	private void downLoadImage() {
		// 利用xUtil下载图片
		HttpUtils http = new HttpUtils();

		if (paserString(imgUrl).size() > 0) {
			// Example: "p/q/long.png" yields "long.png", and the file is written to the storage
			// root under that name.
			imageName = paserString(imgUrl).get(paserString(imgUrl).size() - 1);// 获取图片的名称
		}
		// Closed again by onSuccess, onFailure, or the cancel in onStop.
		DialogHelper.showProgressDialog(PicViewForLongIamgeActivity.this, "");
		handler = http.download(imgUrl, // 这里是图片的路径
				sdDir.toString() + "/" + imageName, // 保存路径
				new RequestCallBack<File>() {

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {// 加载成功
						// The downloaded file is decoded and copied into MediaStore, then a scan
						// broadcast for the saved path lets the gallery index it too.
						MediaStore.Images.Media
								.insertImage(
										PicViewForLongIamgeActivity.this
												.getContentResolver(),
										BitmapFactory.decodeFile(sdDir
												.toString()
												+ "/"
												+ imageName), "", "");
						// 更新本地相册
						Intent intent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.fromFile(new File(sdDir.toString() + "/"
								+ imageName));
						intent.setData(uri);
						sendBroadcast(intent);
						DialogHelper.hideProgressDialog();
						// 提示
						ToastHelper.showToast(PicViewForLongIamgeActivity.this,
								"图片保存成功！");
					}

					@Override
					public void onFailure(HttpException error, String msg) {// 加载失败
						DialogHelper.hideProgressDialog();
						ToastHelper.showToast(PicViewForLongIamgeActivity.this,
								"图片保存失败！");
					}
				});
	}

	/**
	 * 按“/”拆分字符串
	 * */
	public List<String> paserString(String str) {
		List<String> list = new ArrayList<String>();
		// Empty tokens are dropped, so "a//b/" gives [a, b] and an empty string gives an empty
		// list, which the caller checks before reading the last item.
		StringTokenizer st = new StringTokenizer(str, "/");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		return list;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a pending save when the screen stops; handler is null if no save was started. A
		// cancelled save never calls back, so its progress dialog is closed here.
		if (handler != null) {
			handler.cancel();
			DialogHelper.hideProgressDialog();
		}
	}

	/** 检查SD卡是否存在 */
	private boolean sdCardExist() {
		// True only for MEDIA_MOUNTED, so storage mounted read-only is reported as missing.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
