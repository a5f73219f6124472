/*
 * Shows one product image in a single ImageView. initView creates the view, and loadImg then sets
 * it from the SD cache or starts a thread that downloads and decodes the image. That thread posts
 * the bitmap to the handler, which sets it on the constructing thread, and then saves it to the SD
 * card. initView must run before loadImg, because both paths write imgView.
 */
package com.dordatia.qdpjzjs.classification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.http.NetImg;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

@SuppressLint("HandlerLeak")
public class PhotosViewHandler {

	private Context context;
	private String imgUrl;
	private boolean isLoaded = false;
	private ImageView imgView;
	
	public PhotosViewHandler(Context context, String imgUrl){
		this.context = context;
		this.imgUrl = imgUrl;
	}
	
	public boolean isLoaded(){
		return isLoaded;
	}
	
	public View initView(){
		imgView = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		imgView.setLayoutParams(params);
		return imgView;
	}
	public void loadImg(){
		isLoaded = true;
		// A cached bitmap is set directly on the calling thread; only the download path needs the
		// handler.
		Bitmap sdCacheBmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
		if(sdCacheBmp != null){
			imgView.setImageBitmap(sdCacheBmp);
		}else{
			new DownloadPicThread(imgUrl).start();
		}
	}
	
	
	private class DownloadPicThread extends Thread{
		private String imgUrl;
		public DownloadPicThread(String mUrl){
			this.imgUrl = mUrl;
		}
		@Override
		public void run() {
			try{
				byte[] imgBytes = NetImg.getImage(imgUrl);
				// The decode size is 200 dp converted to pixels.
				int height = DisplayUtil.dip2px(context, 200);
				final Bitmap bmp = DisplayUtil.getBitmap(imgBytes, 0, height);
				Message msg = handler.obtainMessage();
				msg.obj = bmp;
				msg.what = 0;
				// The message is sent before the SD save, so the image shows without waiting for
				// the write. A failed save is only logged.
				handler.sendMessage(msg);
				//网络图片下载存入SD卡
				NetImg.saveToSdCard(imgUrl, bmp);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * This Handler binds to the looper of the thread that constructs this object, which must be
	 * the UI thread for setImageBitmap.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case 0:
					final Bitmap bmp = (Bitmap)msg.obj;
					imgView.setImageBitmap(bmp);
					break;
			}
		}
	};
}
