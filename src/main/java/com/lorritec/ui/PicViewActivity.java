/*
 * Shows one image passed in as a serialized EmThing and lets the user tap to close it or save it
 * to the device gallery. onCreate reads the item, builds the display options and then initUI picks
 * a view by URL. A URL containing ".gif" goes to the GifImageView, either from a cached file under
 * /sdcard/qsjh/gif/ or through GifDownLoad, and anything else goes to the ImageView through
 * ImageLoader. Saving sets sdDir, then downLoadImage derives imageName from the URL, downloads
 * into sdDir and registers the file with MediaStore, while the handler field lets onStop cancel a
 * running save.
 */
package com.lorritec.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorritec.app.App;
import com.lorritec.bean.EmThing;
import com.lorritec.utils.DialogHelper;
import com.lorritec.utils.FileUtils;
import com.lorritec.utils.GifDownLoad;
import com.lorritec.utils.ToastHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 图片显示类
 *
 */
public class PicViewActivity extends BaseActivity implements
View.OnClickListener {
	private ImageView img;//显示普通图片
	private HttpHandler handler;
	private EmThing em;
	/**
	 * Fallback file name, kept only when the URL yields no "/"-separated token; both initUI (for
	 * GIFs) and downLoadImage overwrite it with the last URL segment.
	 */
	private String imageName = "image.jpg";
	private AsyncHttpClient asyncHttpClient;
	private File sdDir = null;
	private ImageView btn_download;//按键，点击将图片保存到本地，相册中
	private GifImageView img_gif;//显示GIF图片
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picview);
		// The caller must put an EmThing under "em", since initUI reads its URL right away.
		em = (EmThing) getIntent().getSerializableExtra("em");
		options=new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.image_loading_now)
        .showImageOnFail(R.drawable.image_loading_now)
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .build();
		App.initImageLoader(this);
		asyncHttpClient = new AsyncHttpClient();
		initUI();
		initEvent();
	}

	private void initUI() {
		img_gif = (GifImageView) findViewById(R.id.pic_gif_view);
		img = (ImageView) findViewById(R.id.pic_view);
		btn_download = (ImageView) findViewById(R.id.btn_download_image);
		// This is a substring test, so ".gif" anywhere in the URL, such as in a directory name or
		// query, selects the GIF path.
		if(em.getImageUrl().contains(".gif")) {
			
			if (paserString(em.getImageUrl()).size()>0) {
				// Example: "x/y/cat.gif" splits into x, y, cat.gif, so imageName becomes
				// "cat.gif", and that same name is the file looked up next.
				imageName = paserString(em.getImageUrl()).get(paserString(em.getImageUrl()).size()-1);//获取gif图片的名称
			}
			img_gif.setVisibility(View.VISIBLE);
			// A cached copy is read from /sdcard/qsjh/gif/ and set as the view background;
			// otherwise GifDownLoad is handed both views, the item and the name.
			if(FileUtils.fileIsExists(imageName)) {
				try {
					img.setVisibility(View.GONE);//如果是gif图片，设置普通图片为不可见
					GifDrawable gif = new GifDrawable(FileUtils.getBytesFromFile(new File("/sdcard/qsjh/gif/"+imageName)) );
					img_gif.setBackgroundDrawable(gif);
				} catch (IOException e) {
					// If the read fails, the plain image has already been hidden, so only the
					// empty GIF view remains.
					e.printStackTrace();
				}
				
			} else {
				new GifDownLoad(img_gif, null, em, this, img, imageName).downloadgifWithoutBar();
			}

		}else {

			img_gif.setVisibility(View.GONE);//如果是普通图片，设置gif图片为不可见
			img.setVisibility(View.VISIBLE);
			// Loading and failure both show image_loading_now, and results are cached in memory
			// and on disk as set in options.
			imageLoader.displayImage(em.getImageUrl(), img,options);
		}
		img_gif.setOnClickListener(this);
		img.setOnClickListener(this);
		btn_download.setOnClickListener(this);

	}

	private void initEvent() {
	}

	@Override
	public void onClick(View v) {
		// Tapping either image closes the screen; only the save button starts any work.
		switch (v.getId()) {
		case R.id.pic_view://返回上级界面
			finish();
			break;

		case R.id.pic_gif_view://返回上级界面
			finish();
			break;
		case R.id.btn_download_image://下载图片到本地相册中
			if (sdCardExist()) {
				// sdDir must be set before downLoadImage, which builds the target path from it
				// both when starting and again in onSuccess.
				sdDir = Environment.getExternalStorageDirectory();//获取根目录
				downLoadImage();
			} else {
				ToastHelper.showToast(PicViewActivity.this, "SdCard不存在！");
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

		if (paserString(em.getImageUrl()).size()>0) {
			// Same last-segment rule as initUI; the file goes straight into the external storage
			// root, so two URLs ending in the same name share one path.
			imageName = paserString(em.getImageUrl()).get(paserString(em.getImageUrl()).size()-1);//获取图片的名称
		}
		// The dialog is closed in onSuccess, in onFailure, or by the cancel path in onStop.
		DialogHelper.showProgressDialog(PicViewActivity.this, "");
		handler = http.download(em.getImageUrl(), // 这里是图片的路径
				sdDir.toString() + "/" + imageName, // 保存路径
				new RequestCallBack<File>() {

					@Override
					public void onStart() {// 开始下载
						super.onStart();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {// 加载中
						super.onLoading(total, current, isUploading);
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {// 加载成功
						// The saved file is decoded into a bitmap and inserted into MediaStore
						// with empty title and description, then a scanner broadcast for the same
						// path lets the gallery index it.
						MediaStore.Images.Media.insertImage(
								PicViewActivity.this.getContentResolver(),
								BitmapFactory.decodeFile(sdDir.toString() + "/"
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
						ToastHelper.showToast(PicViewActivity.this, "图片保存成功！");
					}

					@Override
					public void onFailure(HttpException error, String msg) {// 加载失败
						DialogHelper.hideProgressDialog();
						ToastHelper.showToast(PicViewActivity.this, "图片保存失败！");
					}
				});
	}

	/**
	 * 按“/”拆分字符串
	 * */
	public List<String> paserString(String str) {
		List<String> list = new ArrayList<String>();
		// StringTokenizer drops empty tokens, so "a//b/" gives [a, b], and an empty string gives
		// an empty list, which callers test before taking the last element.
		StringTokenizer st = new StringTokenizer(str, "/");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		return list;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// handler stays null until the first save, so it is checked before cancelling. A
		// cancelled save never calls back, so its progress dialog is closed here.
		if (handler != null) {
			handler.cancel();
			DialogHelper.hideProgressDialog();
		}
	}

	/** 检查SD卡是否存在 */
	private boolean sdCardExist() {
		// Only the MEDIA_MOUNTED state counts, so a read-only mount fails this test.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/** 获取屏幕宽度 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}
}
