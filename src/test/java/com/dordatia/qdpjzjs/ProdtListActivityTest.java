/*
 * Exercises ProdtListActivity, which shows a category's products in a ViewPager of four ListViews,
 * one for each sort tab. The helpers find the page on screen by each child's left edge, unwrap the
 * footer adapter to read Product items, and treat a page as settled when the expected number of
 * products is bound and its footer is either gone or shows its "more" text. The cart test seeds
 * CartDao with a row for user -1 and then checks the badge, the flying-image animation and the
 * sold-out button.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dordatia.qdpjzjs.cart.CartActivity;
import com.dordatia.qdpjzjs.classification.ProdtListActivity;
import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.dao.CartDao;
import com.dordatia.qdpjzjs.common.entity.Cart;
import com.dordatia.qdpjzjs.common.entity.Product;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The product list of a category, its four sorted pages and the add-to-cart button. */
@RunWith(RobolectricTestRunner.class)
public class ProdtListActivityTest {

	/**
	 * The screen built by open(); pages() and page() read its pager.
	 */
	private ProdtListActivity activity;

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	@Test
	public void fourPagesLoadWhenShownEightAtATime() throws Exception {
		// With attrId -1 the list holds twelve products, ids 101 to 112, as the ids after "more"
		// show.
		open(-1);
		ListView newest = page();
		ShopHost.waitFor(() -> shown(newest, 8));
		assertEquals("[108, 107, 111, 106, 110, 105, 109, 104]", ids(newest));
		String row = ShopHost.visibleText(newest.getAdapter().getView(0, null, newest));
		assertTrue(row, row.contains("崂山精酿原浆 1L*6桶\n98.0元\n月销量: 620"));
		// the next page is already in the pager but waits until it is shown
		assertEquals(0, products((ListView) pages().get(1)).size());

		// Position 8 is the footer, just after the eight rows.
		View more = newest.getAdapter().getView(8, null, newest);
		assertEquals("加载更多\n", ShopHost.visibleText(more));
		more.performClick();
		ShopHost.waitFor(() -> shown(newest, 12));
		assertEquals(0, newest.getFooterViewsCount());
		assertEquals("[108, 107, 111, 106, 110, 105, 109, 104, 103, 102, 112, 101]", ids(newest));

		RadioButton priceTab = activity.findViewById(R.id.radio_price);
		// The price tab starts with the ascending icon. The first press shows the cheapest
		// products first, and the second press flips to descending and swaps the icon.
		assertEquals(R.drawable.type_rbt_price_asc, shadowOf(priceTab.getCompoundDrawables()[0]).getCreatedFromResId());
		priceTab.performClick();
		ListView price = page();
		ShopHost.waitFor(() -> shown(price, 8));
		assertEquals("[103, 101, 102, 104, 111, 108, 109, 105]", ids(price));
		assertEquals(1, price.getFooterViewsCount());
		priceTab.performClick();
		// The wait also checks the first id, because the page holds eight rows both before and
		// after the re-sort.
		ShopHost.waitFor(() -> shown(price, 8) && products(price).get(0).getId() == 112);
		assertEquals("[112, 107, 106, 105, 110, 109, 108, 104]", ids(price));
		assertEquals(R.drawable.type_rbt_price_desc, shadowOf(priceTab.getCompoundDrawables()[0]).getCreatedFromResId());

		activity.findViewById(R.id.radio_sale_volume).performClick();
		ListView sales = page();
		ShopHost.waitFor(() -> shown(sales, 8));
		assertEquals("[103, 101, 108, 102, 104, 106, 105, 107]", ids(sales));

		activity.findViewById(R.id.radio_hot).performClick();
		ListView hot = page();
		// The hot page has only two products, so it has no footer.
		ShopHost.waitFor(() -> shown(hot, 2));
		assertEquals("[106, 108]", ids(hot));
		assertEquals(0, hot.getFooterViewsCount());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_hot)).isChecked());
		assertFalse(priceTab.isChecked());

		// Position 1 on the hot page is product 108, which the detail intent carries as productId.
		hot.performItemClick(hot.getAdapter().getView(1, null, hot), 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(108, detail.getIntExtra("productId", 0));
	}

	@Test
	public void cartButtonAddsOneUnlessSoldOut() throws Exception {
		// A cart row held for user -1, the id a logged-out user gets, puts 2 on the badge before
		// the screen opens.
		Cart held = new Cart();
		held.setUserId(-1);
		held.setProductId(101);
		held.setProductNum(2);
		new CartDao(RuntimeEnvironment.getApplication()).addCart(held);
		// attrId 13 gives two products: 108, and 107, which is sold out.
		open(13);
		TextView badge = activity.findViewById(R.id.txt_cartCount);
		assertEquals("2", badge.getText().toString());
		ListView list = page();
		ShopHost.waitFor(() -> shown(list, 2));
		assertEquals("[108, 107]", ids(list));
		assertEquals(0, list.getFooterViewsCount());

		// The laid-out child is used instead of a new getView row, so the button clicked is the
		// one on screen.
		View fresh = rowAt(list, 0).findViewById(R.id.btn_cart);
		fresh.performClick();
		fresh.performClick();
		// Each click adds one, so 2 held plus 2 clicks makes 4 on the badge, and product 108 ends
		// with 2 in CartDao.
		assertEquals("4", badge.getText().toString());
		assertNotNull(activity.moveImage.getAnimation());
		// the flying image shrinks toward its centre: a 100 px view keeps (50, 50) in place
		Animation shrink = ((AnimationSet) activity.moveImage.getAnimation()).getAnimations().get(0);
		// The view and its parent are both set to 100 by 100, the animation starts at 0 and is
		// sampled at 400 ms. Whatever the scale at that time, point (50, 50) must map onto itself
		// within half a pixel.
		shrink.initialize(100, 100, 100, 100);
		shrink.setStartTime(0);
		Transformation end = new Transformation();
		shrink.getTransformation(400, end);
		float[] centre = { 50, 50 };
		end.getMatrix().mapPoints(centre);
		assertEquals(50, centre[0], 0.5f);
		assertEquals(50, centre[1], 0.5f);
		Cart added = new Cart();
		added.setUserId(-1);
		added.setProductId(108);
		assertEquals(2, new CartDao(activity).getProductNum(added));

		TextView soldOut = rowAt(list, 1).findViewById(R.id.btn_cart);
		assertEquals("售罄", soldOut.getText().toString());
		assertFalse(soldOut.isEnabled());

		((ViewGroup) badge.getParent()).getChildAt(0).performClick();
		// The first child of the badge's parent is the cart icon, and it must open CartActivity.
		assertEquals(CartActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private void open(int attrId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProdtListActivity.class);
		intent.putExtra("attrId", attrId);
		activity = Robolectric.buildActivity(ProdtListActivity.class, intent).setup().get();
	}

	/**
	 * Pages are placed by left edge divided by pager width, because the order of the pager's
	 * children need not follow page order. A page that has not been created yet stays null.
	 */
	private List<View> pages() {
		List<View> views = new ArrayList<>();
		ViewPager pager = activity.findViewById(R.id.view_pager_prodts);
		for (int i = 0; i < 4; i++) {
			views.add(null);
		}
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// For example, with a 480 px pager a child whose left edge is at 960 is page 2.
			views.set(child.getLeft() / pager.getWidth(), child);
		}
		return views;
	}

	/** The page the user sees now. */
	private ListView page() {
		// Idles the main looper for two seconds first, so that a tab change has finished scrolling
		// and its page has been laid out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ViewPager pager = activity.findViewById(R.id.view_pager_prodts);
		return (ListView) pages().get(pager.getCurrentItem());
	}

	private static List<Product> products(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// A footer makes the ListView wrap its adapter in a HeaderViewListAdapter. Unwrapping
		// keeps the footer out of the product list.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<Product> products = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			products.add((Product) adapter.getItem(i));
		}
		return products;
	}

	/** The rows are in and the footer is settled (gone, or offering more). */
	private static boolean shown(ListView list, int rows) {
		if (products(list).size() != rows) {
			return false;
		}
		// The footer sits at position rows, right after the last product. While a footer remains,
		// its txt_more must be visible before the page counts as settled.
		return list.getFooterViewsCount() == 0 || list.getAdapter().getView(rows, null, list)
				.findViewById(R.id.txt_more).getVisibility() == View.VISIBLE;
	}

	/** The list's child that shows the position now (the row a user taps). */
	private static View rowAt(ListView list, int position) {
		// Child indexes count from the first visible position. For example, position 3 with first
		// visible position 2 is child 1, and a position that is off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String ids(ListView list) {
		List<Integer> ids = new ArrayList<>();
		for (Product p : products(list)) {
			ids.add(p.getId());
		}
		return ids.toString();
	}
}
