/*
 * Callback interface that is handed a VideoListViewAdapter through isVisible.
 */
package com.lorritec.dao;

import com.lorritec.adapter.VideoListViewAdapter;

public interface VisibleCallback {
	public void isVisible(VideoListViewAdapter videoListViewAdapter);
}
