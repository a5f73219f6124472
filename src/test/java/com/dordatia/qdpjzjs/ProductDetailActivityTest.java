/*
 * Drives ProductDetailActivity under Robolectric and checks what it shows and what it does to the
 * cart. Each test first runs ShopHost.setUp, then opens a product by id with open, which waits
 * until the content layout has children. The tests then click the real views and check toasts, the
 * cart badge and the rows CartDao holds for user -1, which they read through inCart. Cart rows
 * live in CartDao on the application, so a test that needs goods already in the cart must add them
 * before it opens the screen. Products 101, 107 and 111 are used for the three-photo page, the
 * sold-out case and the stock-of-30 case.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A product's detail page, its detail tab and its share. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

	/**
	 * Set by the last open call, and read by inCart and by every assertion.
	 */
	private ProductDetailActivity activity;

	@Before
	public void setUp() throws Exception {
		// Its return value is not needed here, unlike in the tests that query the server.
		ShopHost.setUp();
	}

	@Test
	public void showsProductAndPutsItToCartOrBuysNow() throws Exception {
		// open has already waited for the content to load, so every view id below exists.
		open(101);
		TextView photos = activity.findViewById(R.id.txt_photoes_count);
		// The counter is the one-based page over the photo count: page 0 of 3 shows 1/3, and
		// setCurrentItem(1) shows 2/3.
		assertEquals("1/3", photos.getText().toString());
		((ViewPager) activity.findViewById(R.id.view_pager_photoes)).setCurrentItem(1);
		assertEquals("2/3", photos.getText().toString());
		// Pins every visible text of the basic tab, one per line and in layout order, so adding,
		// removing or reordering a field breaks this check.
		assertEquals("青岛啤酒经典 500ml*12听\n收藏\n￥59.0\n市场价：\n￥72.0\n购买数量：\n-\n1\n+\n商品参数\n"
				+ "毛重:\n6.5kg\n生产产地:\n山东青岛\n保质期:\n12天\n品牌:\n青岛啤酒\n酒精度:\n4.3%vol\n"
				+ "麦芽度:\n10°P\n包装:\n听装\n", ShopHost.visibleText(activity.findViewById(R.id.layout_content)));

		// Raising the quantity from 1 to 2 first means the cart row starts at 2 rather than 1.
		activity.findViewById(R.id.btn_increase).performClick();
		activity.btnPutToCart.performClick();
		assertEquals("成功加入购物车", ShadowToast.getTextOfLatestToast());
		assertEquals(2, inCart(101));
		TextView badge = activity.findViewById(R.id.txt_cartCount);
		assertEquals("2", badge.getText().toString());

		// Buy-now adds the selected 2 once more, so the cart goes from 2 to 4, the badge follows,
		// and then CartActivity is started.
		activity.btnBuyImmed.performClick();
		assertEquals(4, inCart(101));
		assertEquals("4", badge.getText().toString());
		assertEquals(CartActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quantityStaysBetweenOneAndStock() throws Exception {
		// Adds 28 units of product 111 for user -1 before the screen opens, so the badge and the
		// add limits already count them.
		Cart held = new Cart();
		held.setUserId(-1);
		held.setProductId(111);
		held.setProductNum(28);
		new CartDao(RuntimeEnvironment.getApplication()).addCart(held);
		open(111);
		EditText num = activity.findViewById(R.id.etxt_num);
		View reduce = activity.findViewById(R.id.btn_reduce);
		View increase = activity.findViewById(R.id.btn_increase);
		assertEquals("28", ((TextView) activity.findViewById(R.id.txt_cartCount)).getText().toString());
		// At the minimum quantity of 1, reduce is disabled.
		assertFalse(reduce.isEnabled());

		// Typing more than the stock of 30 shows the stock in a toast, sets the field back to 30
		// and disables increase.
		num.setText("500");
		assertEquals("当前库存为 30", ShadowToast.getTextOfLatestToast());
		assertEquals("30", num.getText().toString());
		assertFalse(increase.isEnabled());
		assertTrue(reduce.isEnabled());
		reduce.performClick();
		assertEquals("29", num.getText().toString());
		assertTrue(increase.isEnabled());
		// An emptied field falls back to 1, which disables reduce again.
		num.setText("");
		assertEquals("1", num.getText().toString());
		assertFalse(reduce.isEnabled());

		// 28 already in the cart leave room for 2 of the 30 in stock
		num.setText("3");
		// 28 + 3 is more than 30, so add-to-cart is refused and the toast names the 2 still
		// allowed. Buy-now below gives the same limit with its own wording.
		activity.btnPutToCart.performClick();
		assertEquals("此商品你已经添加了28个,您最多还可以添加2个", ShadowToast.getTextOfLatestToast());
		activity.btnBuyImmed.performClick();
		assertEquals("已选商品数量超出库存,您最多还可以添加2个", ShadowToast.getTextOfLatestToast());
		// A refused buy-now starts no screen and leaves the held 28 unchanged.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(28, inCart(111));
	}

	@Test
	public void soldOutCannotBeAdded() throws Exception {
		open(107);
		// When sold out, the add button's text changes and the quantity controls are disabled.
		assertEquals("已售罄", activity.btnPutToCart.getText().toString());
		assertFalse(activity.findViewById(R.id.btn_increase).isEnabled());
		assertFalse(activity.findViewById(R.id.etxt_num).isEnabled());
		activity.btnPutToCart.performClick();
		activity.btnBuyImmed.performClick();
		// The latest toast comes from buy-now, with a headroom of 0, and nothing is added.
		assertEquals("已选商品数量超出库存,您最多还可以添加0个", ShadowToast.getTextOfLatestToast());
		assertEquals(0, inCart(107));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void detailTabShowsTheDescriptionImages() throws Exception {
		open(101);
		LinearLayout content = activity.findViewById(R.id.layout_content);
		// The detail tab replaces the content with a single LinearLayout whose images arrive
		// asynchronously, so the test waits for both of them.
		activity.findViewById(R.id.radio_detail).performClick();
		LinearLayout detail = (LinearLayout) content.getChildAt(0);
		ShopHost.waitFor(() -> detail.getChildCount() == 2);
		assertEquals(1, content.getChildCount());
		for (int i = 0; i < 2; i++) {
			// A non-null drawable shows that each description image has loaded.
			assertTrue(((ImageView) detail.getChildAt(i)).getDrawable() != null);
		}

		// Switching back rebuilds the basic tab, which starts again with the product name.
		activity.findViewById(R.id.radio_basic).performClick();
		assertTrue(ShopHost.visibleText(content).startsWith("青岛啤酒经典 500ml*12听\n"));
	}

	@Test
	public void shareOpensTheChooserWithNameAndLink() throws Exception {
		open(101);
		activity.findViewById(R.id.btn_share).performClick();
		// Share starts a chooser that wraps an ACTION_SEND intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the product name, a space, and the link to the product's page.
		assertEquals("青岛啤酒经典 500ml*12听 http://m.shop.example/product/101",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Passes the id as the productId extra. setup() runs the screen through create, start and
	 * resume. The content is filled after the product loads, hence the wait.
	 */
	private void open(int productId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class);
		intent.putExtra("productId", productId);
		activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		LinearLayout content = activity.findViewById(R.id.layout_content);
		ShopHost.waitFor(() -> content.getChildCount() > 0);
	}

	/**
	 * Looks up the cart row for user -1, the same id the cart assertions here expect, and returns
	 * its quantity from CartDao.
	 */
	private int inCart(int productId) {
		Cart cart = new Cart();
		cart.setUserId(-1);
		cart.setProductId(productId);
		return new CartDao(activity).getProductNum(cart);
	}
}
