/*
 * Binds a list of Product objects to ListView rows and handles the per-row add-to-cart button.
 * Each row shows the name, price, monthly sales, an image and that button. Rows are recycled
 * through an Item holder kept in the view's tag. Images come from an SD card cache first, then
 * from AsyncImageLoader, whose callback finds the target ImageView by its URL tag through the
 * ListView given to setListView. A click animates the image toward the point from setXY, calls the
 * host activity's addCartCount, and adds one unit of the product to the local Cart table through
 * CartDao.
 */
package com.dordatia.qdpjzjs.common.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.classification.ProdtListActivity;
import com.dordatia.qdpjzjs.common.Global;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.http.AsyncImageLoader;
import com.dordatia.qdpjzjs.common.util.AnimationHandler;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;
import com.dordatia.qdpjzjs.index.MyApp;

import java.util.ArrayList;
import java.util.List;

public class TypeProdtListAdapter extends BaseAdapter {
	private List<Product> products = new ArrayList<Product>();
	private LayoutInflater inflate;
	private AsyncImageLoader asyncImageLoader;
	Activity activity;
	private ListView listView;
	/**
	 * Start as 0 until setXY is called; passed to AnimationHandler.translateAndSale as the end
	 * point of the fly-to-cart animation.
	 */
	private int moveX;// 移动图片X值
	private int moveY;// 移动图片Y值
	/**
	 * Subtracted from the image's on-screen Y, because getLocationOnScreen counts from the top of
	 * the screen, including the status bar.
	 */
	private int statusHeight;
	private boolean isSearch = false;// 是否是搜索结果显示
	private CartDao cartDao;
	
	MyApp myApp;

	public TypeProdtListAdapter(Activity activity) {
		myApp = (MyApp) activity.getApplicationContext();
		this.activity = activity;
		this.inflate = LayoutInflater.from(activity.getApplicationContext());
		this.statusHeight = DisplayUtil.getStatusBarHeight(activity);
		// 70 dp converted to pixels for this screen's density; the loader is given it as both
		// width and height.
		int imgW = DisplayUtil.dip2px(activity, 70);// 图片的高宽相等
		this.asyncImageLoader = new AsyncImageLoader(activity, imgW, imgW);
		//数据库操作对象
		this.cartDao = new CartDao(activity);
	}

	/**
	 * Keeps the caller's list reference without copying it and does not call notifyDataSetChanged,
	 * so the caller has to do that for the ListView to redraw.
	 */
	public void setProdtList(List<Product> products) {
		this.products = products;
	}

	/**
	 * Must be set before any network image finishes loading, since the load callback searches this
	 * ListView by tag.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setXY(int x, int y) {
		this.moveX = x;
		this.moveY = y;
	}

	/**
	 * When true, every bound row hides its cart button with INVISIBLE, so the button still takes
	 * up its space.
	 */
	public void setSearched(boolean isSearch) {
		this.isSearch = isSearch;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Product getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only when a new row is inflated; a recycled row reuses the
		// Item stored in its tag.
		Item item = null;
		if (convertView == null) {
			convertView = inflate.inflate(R.layout.type_prodt_list_item, null);
			item = new Item();
			item.txtProdtName = (TextView) convertView.findViewById(R.id.txt_prodtName);
			item.txtPrice = (TextView) convertView.findViewById(R.id.txt_price);
			item.txtSaleVolumn = (TextView) convertView.findViewById(R.id.txt_sale_count);
			item.imgProdt = (ImageView) convertView.findViewById(R.id.img_prodt);
			item.btnCart = (TextView) convertView.findViewById(R.id.btn_cart);
			convertView.setTag(item);
		} else {
			item = (Item) convertView.getTag();
		}
		
		// Declared final so the click listener below captures the product of this particular
		// binding.
		final Product product = products.get(position);
		item.txtProdtName.setText(product.getName());
		item.txtPrice.setText(product.getPrice() + "元");
		item.txtSaleVolumn.setText("月销量: "+product.getSaleVolumn());
		// 加载图片
		showNetImg(item.imgProdt, product.getImgUrl());
		final Item item1 = item;
		// Visibility, text, background and enabled state are set in both branches because a
		// recycled row may still carry the state of its previous product.
		if(isSearch) {
			item1.btnCart.setVisibility(View.INVISIBLE);
		}else {
			item1.btnCart.setVisibility(View.VISIBLE);
		}
		// A quantity of 0 or less shows the sold-out label, removes the button background and
		// disables clicks; any positive quantity restores the add-to-cart icon.
		if(product.getAvailableQuantity() <= 0) { //售罄
			item1.btnCart.setText("售罄");
			item1.btnCart.setBackgroundDrawable(null);
			item1.btnCart.setEnabled(false);
		}else {
			item1.btnCart.setText("");
			item1.btnCart.setEnabled(true);
			item1.btnCart.setBackgroundResource(R.drawable.type_prodt_item_add_cart);
		}
		// A new listener is set on every bind and replaces the one from the row's previous
		// product.
		item.btnCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 分几步执行：设置移动的图片、获取移动图片在屏幕中的位置、执行移动动画、购物车数量加1操作、保存到本地数据库
				 */
				// 1、设置移动的图片
				((ProdtListActivity) activity).moveImage.setBackgroundDrawable(item1.imgProdt.getBackground());
				// 2、获取移动图片在屏幕中的位置
				int[] location = new int[2];
				// Fills location with the image's x and y in screen pixels; for example, with
				// y=300 and a status bar of 50, the animation starts at y=250.
				item1.imgProdt.getLocationOnScreen(location);
				// 3、执行移动动画
				AnimationHandler.translateAndSale(((ProdtListActivity) activity).moveImage, location[0], moveX, location[1]
						- statusHeight, moveY);
				// 4、购物车数量加一操作
				((ProdtListActivity) activity).addCartCount();
				// 5、将scaleType设置为Matrix
				item1.imgProdt.setScaleType(ImageView.ScaleType.MATRIX);
				
				//添加数据到本地数据库
				Cart cart = new Cart();
				// Each click stores a quantity of 1; addCart adds it to any existing row for this
				// user and product, so two clicks leave product_num at 2.
				cart.setUserId(myApp.userId);
				cart.setProductId(product.getId());
				cart.setProductNum(1);
				cartDao.addCart(cart);
			}
		});

		return convertView;
	}

	/**
	 * 网络请求加载图片
	 * 
	 * @param imgView
	 * @param imgUrl
	 */
	private void showNetImg(ImageView imgView, String imgUrl) {
		// When a recycled row gets a new URL, a late callback for the old URL no longer finds this
		// view, so the old image is not drawn here.
		imgView.setTag(imgUrl);// 作为回调函数找到该视图
		// 先查询是否SD卡文件缓存中有该图片
		Bitmap sdCacheBmp = DisplayUtil.getBmpFromSd(Global.PIC_PATH, imgUrl);
		if (sdCacheBmp != null) {
			imgView.setBackgroundDrawable(new BitmapDrawable(sdCacheBmp));
		} else {
			// 先清掉复用行上一个商品的图片
			imgView.setBackgroundDrawable(null);
			// 从网络加载图片
			Bitmap bitmap = asyncImageLoader.loadBitmap(imgUrl, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					// 回调加载图片。
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setBackgroundDrawable(new BitmapDrawable(bitmap));
					}
				}
			});
			// A non-null return is an already available bitmap. Otherwise the row shows no image
			// until the callback sets it.
			if (bitmap != null) {
				imgView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		}
	}

	/**
	 * Row view holder; the outer adapter can read its private fields because it is an inner class.
	 */
	public class Item {
		private TextView txtProdtName;
		private TextView txtPrice;
		private TextView txtSaleVolumn;
		private ImageView imgProdt;
		private TextView btnCart;
	}
}
