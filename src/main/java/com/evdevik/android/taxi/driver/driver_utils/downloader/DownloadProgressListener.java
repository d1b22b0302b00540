package com.evdevik.android.taxi.driver.driver_utils.downloader;

/**
 * 下载进度的监听器
 */
public interface DownloadProgressListener {
	/**
	 * 下载大小
	 * 
	 * @param size
	 */
	public void onDownloadSize(long size);

	/**
	 * 下载过程被打断
	 */
	public void onDownloadingInterrupted();

	/**
	 * 下载开始时出错
	 */
	public void onDownloadStartError();
}
