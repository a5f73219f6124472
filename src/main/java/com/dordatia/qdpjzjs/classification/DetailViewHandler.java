/*
 * Shows a product's description images as a vertical stack. initView creates the container, and
 * loadProdutImg extracts image URLs from the description. Each image is taken from the SD cache or
 * downloaded on its own thread, and both paths hand the bitmap to the handler, which appends an
 * ImageView. initView must run before any message is handled, because the handler adds views to
 * linearLayout. Cached images are queued at once and downloads finish independently, so images can
 * appear in a different order from the description.
 */
package com.dordatia.qdpjzjs.classification;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.http.NetImg;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.common.util.RegularExpression;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.List;

public class DetailViewHandler {

	private LinearLayout linearLayout;
	private Context context;
	private Product product;
	private boolean isLoaded = false;
    private MyApp myApp;
	public DetailViewHandler(Context context, Product product){
		this.context = context;
		this.product = product;
		myApp = (MyApp)context.getApplicationContext();
		
	}

	public View initView(){
		linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams linerLayoutParames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(linerLayoutParames);
		linearLayout.setPadding(10, 0, 10, 0);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		return linearLayout;
	}
	
	public boolean isLoaded(){
		return isLoaded;
	}
	
	public void loadProdutImg(){
		// The flag is set before any image arrives, so isLoaded reports true while downloads are
		// pending or after they fail.
		isLoaded = true;
		List<String> imgUrls = RegularExpression.getImgSrc(product.getDesc());
		for(String imgUrl : imgUrls){
			Bitmap sdCacheBmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
			if(sdCacheBmp != null){
				// Cached bitmaps also go through the handler, so every image is added to the
				// layout in the same way.
				Message msg = handler.obtainMessage();
				msg.obj = sdCacheBmp;
				msg.what = 0;
				handler.sendMessage(msg);
			}else{
				new DownloadPicThread(imgUrl).start();
			}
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
				// The size passed to getBitmap is the screen width minus 20 dp taken twice.
				int imgH = myApp.screenWidth - DisplayUtil.dip2px(context, 20) * 2;
				final Bitmap bmp = DisplayUtil.getBitmap(imgBytes, 0, imgH);
				Message msg = handler.obtainMessage();
				msg.obj = bmp;
				msg.what = 0;
				handler.sendMessage(msg);
			}catch(Exception e){
				// A failed download is only logged, so that image is left out of the stack.
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * A Handler made without a Looper binds to the thread that constructs this object, so the
	 * object must be constructed on the UI thread for addView to be valid.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
				case 0:
					final ImageView imgView = new ImageView(context);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					params.topMargin = 10;
					imgView.setLayoutParams(params);
					final Bitmap bmp = (Bitmap)msg.obj;
					imgView.setImageBitmap(bmp);
					linearLayout.addView(imgView);	
					break;
			}
		}
	};
}
