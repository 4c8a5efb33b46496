/*
 * Runs once when the process starts. It reads the version name, loads the install id from the
 * "app" preferences or creates and stores a random one, and initialises the image loader. Other
 * code reads these static fields when it builds requests. mCache stays null until initACache is
 * called.
 */
package com.lorritec.app;

import java.util.UUID;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

import com.lorritec.utils.ACache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: the version and install id sent with every request, the logged-in user,
 * the GIF cache and the image loader.
 */
public class App extends Application {
	private static App application;
	public static String currentVersion;// 当前版本名
	public static String AppUUId;// 安装标识
	public static String USERID = "";// 登录用户主键，未登录为""
	public static ACache mCache;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// If the lookup fails, currentVersion stays null.
			e.printStackTrace();
		}
		SharedPreferences sp = getSharedPreferences("app", Context.MODE_PRIVATE);
		AppUUId = sp.getString("appUUID", null);
		// This runs only on first launch; the committed value is reused on every later start.
		if (AppUUId == null) {
			AppUUId = UUID.randomUUID().toString();
			sp.edit().putString("appUUID", AppUUId).commit();
		}
		initImageLoader(this);
	}

	public static App getApplication() {
		return application;
	}

	public static void initImageLoader(Context context) {
		// Guards against initialising the shared loader twice.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(
					ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public static void initACache(Context context) {
		// The cache is built once; later calls reuse it whatever context they pass.
		if (mCache == null) {
			mCache = ACache.get(context);
		}
	}
}
