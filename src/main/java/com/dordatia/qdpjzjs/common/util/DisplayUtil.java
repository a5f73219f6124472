/*
 * Static display helpers: dp-to-px conversion, sized bitmap decoding, reading cached images from
 * the picture folder, resource image size, formatted strings, status bar height, hiding the
 * keyboard and a short toast. getBmpFromSd derives the cache file name the same way
 * NetImg.saveToSdCard writes it, so the two must change together.
 */
package com.dordatia.qdpjzjs.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;

/**
 * 显示相关的工具方法
 */
public class DisplayUtil {

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to nearest: 3dp at density 1.5 is 4.5, which becomes 5 where plain
		// truncation would give 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 把图片数据解码成指定大小的位图。w 为 0 时按高度 h 等比缩放，h 为 0 时按宽度 w 等比缩放，
	 * 都大于 0 时等比缩放到 w x h 之内。数据无法解码时返回 null。
	 */
	public static Bitmap getBitmap(byte[] data, int w, int h) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixel memory is allocated before the
		// scale is known.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int srcW = opts.outWidth;
		int srcH = opts.outHeight;
		// A non-positive size means the bounds decode found no image in the data.
		if (srcW <= 0 || srcH <= 0) {
			return null;
		}
		float scale;
		if (w <= 0 && h <= 0) {
			scale = 1f;
		} else if (w <= 0) {
			scale = (float) h / srcH;
		} else if (h <= 0) {
			scale = (float) w / srcW;
		} else {
			scale = Math.min((float) w / srcW, (float) h / srcH);
		}
		int sample = 1;
		// Doubles the power-of-two sample while the halved size still reaches the target, so
		// decoding never falls below it. Example: 1000x800 with w=200, h=0 gives scale 0.2. Since
		// 500>=200 and 400>=160, the sample becomes 2; since 250>=200 and 200>=160, it becomes 4;
		// 125<200 stops there, so a 250x200 image is decoded.
		while (srcW / (sample * 2) >= srcW * scale && srcH / (sample * 2) >= srcH * scale) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// With scale 1 the sample stays 1, so the full-size decode is returned unchanged.
		if (bmp == null || scale == 1f) {
			return bmp;
		}
		// The target comes from the source size, not the sampled one; in the example, 1000*0.2 and
		// 800*0.2 give 200x160. max(1, ...) keeps a tiny scale from producing a zero dimension.
		int dstW = Math.max(1, Math.round(srcW * scale));
		int dstH = Math.max(1, Math.round(srcH * scale));
		if (dstW == bmp.getWidth() && dstH == bmp.getHeight()) {
			return bmp;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, dstW, dstH, true);
		// createScaledBitmap can return the same object when no change is needed, and recycling it
		// then would destroy the result.
		if (scaled != bmp) {
			bmp.recycle();
		}
		return scaled;
	}

	/**
	 * 取SD卡缓存图片。文件名是 URL 最后一个 "/" 之后的部分（与 AsyncImageLoader 和
	 * NetImg.saveToSdCard 写入时相同），没有缓存时返回 null。
	 */
	public static Bitmap getBmpFromSd(String dir, String imgUrl) {
		if (imgUrl == null) {
			return null;
		}
		// Example: ".../img/a.png" gives "a.png". A URL ending in "/" gives an empty name, and no
		// file is looked up.
		String name = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
		if (name.length() == 0) {
			return null;
		}
		File file = new File(dir + name);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * 获取图片资源的尺寸（px）。flag 为 1 返回宽度，-1 返回高度。
	 */
	public static int getImgSize(Context context, int resId, int flag) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bmp == null) {
			return 0;
		}
		// Any flag other than -1 returns the width, not only 1.
		int size = flag == -1 ? bmp.getHeight() : bmp.getWidth();
		// The bitmap was decoded only to measure it, so it is freed at once.
		bmp.recycle();
		return size;
	}

	/**
	 * 用参数格式化字符串资源
	 */
	public static String getResStrFormat(Context context, int resId, Object arg) {
		return String.format(context.getString(resId), arg);
	}

	/**
	 * 状态栏高度（px），取系统的 status_bar_height 资源，onCreate 中也可用。
	 */
	public static int getStatusBarHeight(Activity activity) {
		// Looked up by name in the framework resources; 0 is returned when the platform has no
		// such dimen.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return activity.getResources().getDimensionPixelSize(id);
		}
		return 0;
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideKeybord(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With no focused view, the decor view's window token is used, so the hide call still
			// reaches the window.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
