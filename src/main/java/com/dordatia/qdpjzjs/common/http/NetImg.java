/*
 * Fetches image bytes over HTTP and writes bitmaps to the picture folder at Global.PIC_PATH.
 * getImage returns the raw response body. saveToSdCard stores a bitmap as PNG under a name taken
 * from its URL, so the cache reader can find it again.
 */
package com.dordatia.qdpjzjs.common.http;

import android.graphics.Bitmap;

import com.dordatia.qdpjzjs.common.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片下载与SD卡保存
 */
public class NetImg {

	/**
	 * GET 请求图片，返回全部数据
	 */
	public static byte[] getImage(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setRequestMethod("GET");
		// 5 s to connect and 10 s per read, so a stalled server raises an exception instead of
		// blocking forever.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try {
			// Throws for an unreachable host or an error status; the finally block still
			// disconnects.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 保存到SD卡，文件名与 AsyncImageLoader 和 DisplayUtil.getBmpFromSd 相同：URL 最后一个 "/" 之后的部分
	 */
	public static void saveToSdCard(String url, Bitmap bmp) throws Exception {
		if (bmp == null) {
			return;
		}
		File dir = new File(Global.PIC_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Example: ".../img/a.png" becomes PIC_PATH + "a.png", so two URLs ending in the same name
		// share one file.
		File file = new File(Global.PIC_PATH + url.substring(url.lastIndexOf("/") + 1));
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The quality argument of 100 has no effect for PNG, which is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
	}
}
