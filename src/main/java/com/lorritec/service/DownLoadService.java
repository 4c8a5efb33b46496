package com.lorritec.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.TextView;

import com.lorritec.utils.ToastHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 下载推荐App：进度显示在按钮上，完成后打开安装
 */
public class DownLoadService extends Service {

	/** ids of the apps being downloaded */
	private static Set<Integer> loading = new HashSet<Integer>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The label is written only while its tag is still this id: AdListViewAdapter tags it with the
	 * id of the app its row shows, so a row rebound to another app keeps that app's label.
	 */
	public static void downNewFile(String url, final int id, String name, final TextView view) {
		if (!loading.add(id)) {
			return;
		}
		String target = Environment.getExternalStorageDirectory() + "/qsjh/apk/" + name + ".apk";
		new HttpUtils().download(url, target, new RequestCallBack<File>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (total > 0 && Integer.valueOf(id).equals(view.getTag())) {
					view.setText("下载中 " + Math.round(100.0F * current / total) + "%");
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> response) {
				loading.remove(id);
				if (Integer.valueOf(id).equals(view.getTag())) {
					view.setText("安装");
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(response.result), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(intent);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				loading.remove(id);
				if (Integer.valueOf(id).equals(view.getTag())) {
					view.setText("下载");
				}
				ToastHelper.showToast(view.getContext(), "下载失败");
			}
		});
	}
}
