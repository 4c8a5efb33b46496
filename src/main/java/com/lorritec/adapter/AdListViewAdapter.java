/*
 * Binds a list of Ad items to rows inflated from item_ad, keeping each row's looked-up child views
 * in a ViewHolder stored as the row's tag so recycled rows skip findViewById. The constructor
 * starts DownLoadService and initializes the image loader before any row is bound. getView then
 * finds or creates the holder and hands it to initAd. initAd fills in the text, loads the icon and
 * wires the download button to DownLoadService.downNewFile.
 */
package com.lorritec.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorritec.app.App;
import com.lorritec.bean.Ad;
import com.lorritec.service.DownLoadService;
import com.lorritec.ui.R;
import com.lorritec.widget.ActionItem;
import com.lorritec.widget.RoundImageView;
import com.lorritec.widget.TitlePopup;
import com.lorritec.widget.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AdListViewAdapter extends BaseAdapter {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Activity context;
	private List<Ad> contents;
	/**
	 * Overwritten on every getView call; initAd gets the holder as a parameter, so each click
	 * listener captures its own row's holder, not this field.
	 */
	private ViewHolder viewHolder;
	DisplayImageOptions options;
	private TitlePopup titlePopup;

	public AdListViewAdapter(Activity con, List<Ad> list) {
		context = con;
		contents = list;
		titlePopup = new TitlePopup(context, Util.dip2px(context, 210),
				Util.dip2px(context, 40));
		titlePopup.addAction(new ActionItem(context, "赞", 0));
		titlePopup.addAction(new ActionItem(context, "评论", 0));
		titlePopup.addAction(new ActionItem(context, "举报", 0));
		//启动下载服务
		Intent intent = new Intent(context, DownLoadService.class);
		// Requested here so the service is started before any row's download button exists to be
		// clicked.
		context.startService(intent);
		//初始化图片加载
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
		// Ids are plain positions, so an item's id changes if the list is reordered or shrunk.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Ad ad = contents.get(position);
		// 复用convertView
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_ad, null);
			viewHolder = new ViewHolder();
			viewHolder.adSize = (TextView) convertView
					.findViewById(R.id.ad_size);
			viewHolder.adVersion = (TextView) convertView
					.findViewById(R.id.ad_version);
			viewHolder.adName = (TextView) convertView
					.findViewById(R.id.ad_name);
			viewHolder.adContent = (TextView) convertView
					.findViewById(R.id.ad_content);
			viewHolder.adIcon = (RoundImageView) convertView
					.findViewById(R.id.ad_icon);
			viewHolder.download = (TextView) convertView
					.findViewById(R.id.down_load);
			// This tag holds the holder; the download TextView's own tag separately holds an ad
			// id.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		initAd(ad, viewHolder);
		return convertView;
	}

	/**
	 * 初始化广告
	 * 
	 */
	private void initAd(final Ad ad, final ViewHolder viewholde) {
		viewholde.adName.setText(ad.getAdName());
		viewholde.adSize.setText(ad.getAdSize()+"MB");
		viewholde.adVersion.setText("V "+ad.getAdVersion());
		viewholde.adContent.setText(ad.getAdContent());
		imageLoader.displayImage(ad.getAdIcon(),
				viewholde.adIcon);
		// A row bound to another ad shows the plain download label again; the tag is the id of
		// the ad it shows.
		if (!Integer.valueOf(ad.getAdId()).equals(viewholde.download.getTag())) {
			viewholde.download.setText(R.string.ad_download);
		}
		// Set after the comparison above, which must see the id left by the previous bind; e.g. a
		// row rebound to the same ad keeps "下载中", while one rebound to another ad shows the
		// download label.
		viewholde.download.setTag(ad.getAdId());
		// Replaced on every bind, so a click always downloads the ad the row currently shows.
		viewholde.download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DownLoadService.downNewFile(ad.getAdUrl(), ad.getAdId(), ad.getAdName(), viewholde.download);
				viewholde.download.setText("下载中");
			}
		});
	}

	/**
	 * Holds the six child views of one row, found once when the row is inflated.
	 */
	class ViewHolder {
		TextView adName;
		TextView adContent;
		RoundImageView adIcon;
		TextView adSize;
		TextView adVersion;
		TextView download;
	}
}
