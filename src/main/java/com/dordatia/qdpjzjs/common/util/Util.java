/*
 * Encodes a bitmap into PNG bytes, optionally recycling it afterwards.
 */
package com.dordatia.qdpjzjs.common.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/**
	 * 位图压缩成PNG字节数组；needRecycle 为 true 时随后回收该位图
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycled only after compress has written the pixels to the stream; callers must not
			// use bmp again when needRecycle is true.
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
