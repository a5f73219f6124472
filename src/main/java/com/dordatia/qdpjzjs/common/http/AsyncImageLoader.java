/*
 * Downloads images on background threads, keeps decoded bitmaps in an in-memory cache keyed by
 * URL, and writes each one to disk as a PNG. loadBitmap answers at once from the cache when it
 * can; otherwise it returns null and later hands the bitmap to the ImageCallback on the calling
 * thread. The constructor's width and height go to DisplayUtil.getBitmap for every decode.
 */
package com.dordatia.qdpjzjs.common.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("HandlerLeak")
public class AsyncImageLoader {
	/**
	 * Soft references let the system reclaim bitmaps under memory pressure; a cleared entry counts
	 * as a miss and the image is fetched again.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache;
	private int imgW;
	private int imgH;

	public AsyncImageLoader(Context context, int imgW, int imgH) {
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		setImgSize(imgW, imgH);
	}

	private void setImgSize(int imgW, int imgH) {
		this.imgW = imgW;
		this.imgH = imgH;
	}

	public Bitmap loadBitmap(final String imageUrl,
			final ImageCallback imageCallback) {
		Log.e("Request----ImageUrl", imageUrl + "");
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		// Handler() binds to the calling thread's Looper, so loadBitmap must be called from a
		// thread that has one, such as the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};

		new Thread() {
			@Override
			public void run() {
				try {
					byte[] bs = NetImg.getImage(imageUrl);
					Bitmap bitmap = DisplayUtil.getBitmap(bs, imgW, imgH);
					imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
					// The callback is posted before the disk write, so saving does not delay it;
					// if download or decode throws, no message is sent and the callback never
					// runs.
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);

					File dir = new File(Global.PIC_PATH);
					if (!dir.exists()) {
						dir.mkdirs();
						File nomedia = new File(Global.PIC_PATH + ".nomedia");
						nomedia.mkdirs();
					}
					// Uses the text after the last slash as the file name, e.g. .../img/a.png
					// gives a.png.
					File imageFile = new File(Global.PIC_PATH
							+ imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
					if (!imageFile.exists()) {
						try {
							imageFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Log.e("Request----Success", "文件大小" + bs.length);
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(imageFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.close();
					} catch (FileNotFoundException e) {

						e.printStackTrace();
					} catch (IOException e) {

						e.printStackTrace();
					}

				} catch (Exception e) {
					Log.e("Request----Error", "" + e.getMessage());
					e.printStackTrace();
				}
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

}
