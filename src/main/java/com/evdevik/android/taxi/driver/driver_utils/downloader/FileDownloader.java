package com.evdevik.android.taxi.driver.driver_utils.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

/**
 * Downloads one file on the caller's thread, telling the listener the bytes received so far.
 */
public class FileDownloader {
	/**
	 * The file is written to saveDir/fileName, and each download overwrites it from the start.
	 */
	private String downloadUrl;
	private File saveFile;
	private volatile int fileSize;
	private volatile boolean exited;

	/**
	 * threadNum is accepted for the callers; the file comes in one piece.
	 */
	public FileDownloader(Context context, String downloadUrl, File saveDir, String fileName,
			int threadNum) {
		this.downloadUrl = downloadUrl;
		this.saveFile = new File(saveDir, fileName);
	}

	/**
	 * The file's size in bytes (Content-Length), known before the first onDownloadSize.
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Stops a running download; its listener hears nothing more.
	 */
	public void exit() {
		exited = true;
	}

	/**
	 * Blocks until the file is saved, failed or stopped by exit(). onDownloadStartError when no
	 * answer with a size comes, onDownloadingInterrupted when the transfer breaks.
	 */
	public void download(DownloadProgressListener listener) {
		HttpURLConnection conn = null;
		InputStream in;
		try {
			conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// getContentLength() gives -1 when the server sends no length, and the check below
			// treats that like zero: as a failed start.
			fileSize = conn.getContentLength();
			if (conn.getResponseCode() / 100 != 2 || fileSize <= 0) {
				conn.disconnect();
				listener.onDownloadStartError();
				return;
			}
			in = conn.getInputStream();
			// Creates saveDir before the output file is opened below.
			saveFile.getParentFile().mkdirs();
		} catch (IOException e) {
			e.printStackTrace();
			if (conn != null) {
				conn.disconnect();
			}
			listener.onDownloadStartError();
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(saveFile);
			byte[] buf = new byte[8192];
			long size = 0;
			int n;
			// exit() is seen only between reads, so a read that is blocked can still wait up to
			// the 30-second read timeout.
			while (!exited && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				size += n;
				// size is the running total, e.g. 8192 then 16384 for two full buffers.
				listener.onDownloadSize(size);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read that breaks after exit() is not reported, so a stopped download stays silent.
			if (!exited) {
				listener.onDownloadingInterrupted();
			}
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// conn is never null here, since every start failure returned above.
			conn.disconnect();
		}
	}
}
