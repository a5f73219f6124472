/*
 * Builds every carousel page up front and hands the same views to the ViewPager on demand. The
 * constructor makes one FIT_XY ImageView per URL, in URL order, and starts its bitmap load through
 * an AsyncImageLoader sized to the screen width in both dimensions. instantiateItem attaches the
 * view stored for a position and returns that view as the page key. destroyItem only detaches it,
 * so a page that scrolls back into range reuses the view it had, along with any bitmap already set
 * on it.
 */
package com.dordatia.qdpjzjs.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页轮播图: one ImageView page per slider image URL.
 */
public class HomeCarouselAdapter extends PagerAdapter {

	/**
	 * Filled once in the constructor and never changed afterwards, so position i is always the
	 * page for the i-th URL; an empty URL list gives a pager with zero pages.
	 */
	private List<ImageView> imageViews = new ArrayList<ImageView>();

	/**
	 * Must be called on the UI thread: the images start loading here.
	 */
	public HomeCarouselAdapter(Context context, List<String> imgUrls) {
		int imgW = context.getResources().getDisplayMetrics().widthPixels;
		AsyncImageLoader loader = new AsyncImageLoader(context, imgW, imgW);
		for (String imgUrl : imgUrls) {
			// Declared final so the anonymous callback can still set the bitmap on this view when
			// a load finishes later.
			final ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageViews.add(imageView);
			// A cached bitmap comes back at once; otherwise it arrives through the callback.
			Bitmap bitmap = loader.loadBitmap(imgUrl, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					imageView.setImageBitmap(imageBitmap);
				}
			});
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public int getCount() {
		return imageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison is enough because instantiateItem returns the page view itself as
		// its key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = imageViews.get(position);
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
