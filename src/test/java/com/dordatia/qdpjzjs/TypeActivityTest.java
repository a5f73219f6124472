/*
 * Drives the category screen once the server's categories are bound. A category opens a drawer of
 * its sub-categories, and a sub-category or "全部产品" starts the product list with an attrId. The
 * search box swaps the category list for matching products. clickRow taps a shown row by its text,
 * and settle then runs two seconds of main-looper time so the drawer's slide finishes before
 * anything is checked.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dordatia.qdpjzjs.classification.ProdtListActivity;
import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.classification.TypeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The category screen, its drawer of sub-categories and the product search. */
@RunWith(RobolectricTestRunner.class)
public class TypeActivityTest {

	private TypeActivity activity;

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
		// MainActivity keeps the screen size here before any tab starts
		activity = Robolectric.buildActivity(TypeActivity.class).setup().get();
		ListView lvType = activity.findViewById(R.id.lv_type);
		// Children exist only once the list has been laid out, and clickRow can only tap children.
		ShopHost.waitFor(() -> lvType.getAdapter() != null && lvType.getChildCount() > 0);
	}

	@Test
	public void categoryOpensDrawerOfSubCategoriesAndProductList() throws Exception {
		ListView lvType = activity.findViewById(R.id.lv_type);
		assertEquals(4, lvType.getAdapter().getCount());
		assertEquals("全部产品\n啤酒\n葡萄酒\n白酒\n", ShopHost.visibleText(lvType));

		clickRow(lvType, "啤酒");
		SlidingDrawer drawer = activity.findViewById(R.id.sliding_drawer);
		assertTrue(drawer.isOpened());
		assertEquals("啤酒", ((TextView) activity.findViewById(R.id.txt_type_name)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_type_title).getVisibility());
		// While the drawer is open, the title bar with the category's name takes the search bar's
		// place.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rel_search).getVisibility());
		ListView lvSub = activity.findViewById(R.id.lv_type_sub);
		assertEquals("国产啤酒\n进口啤酒\n精酿啤酒\n", ShopHost.visibleText(lvSub));

		// another category while the drawer is open only swaps the sub-categories
		clickRow(lvType, "葡萄酒");
		assertTrue(drawer.isOpened());
		assertEquals("葡萄酒", ((TextView) activity.findViewById(R.id.txt_type_name)).getText().toString());
		assertEquals("红葡萄酒\n白葡萄酒\n", ShopHost.visibleText(lvSub));

		clickRow(lvSub, "白葡萄酒");
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProdtListActivity.class.getName(), list.getComponent().getClassName());
		// 22 is the attrId the server gives 白葡萄酒; the 0 default would show if the extra were
		// missing.
		assertEquals(22, list.getIntExtra("attrId", 0));

		// Back closes the drawer and restores the search bar, and settle lets the closing slide
		// finish first.
		activity.findViewById(R.id.btn_back).performClick();
		settle();
		assertFalse(drawer.isOpened());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rel_search).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rel_type_title).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_shadow).getVisibility());

		clickRow(lvType, "全部产品");
		Intent all = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProdtListActivity.class.getName(), all.getComponent().getClassName());
		// -1, not a sub-category's id, marks all products, and the drawer never opens for it.
		assertEquals(-1, all.getIntExtra("attrId", 0));
		assertFalse(drawer.isOpened());
	}

	@Test
	public void searchShowsMatchesOrTellsWhy() throws Exception {
		EditText box = activity.findViewById(R.id.etxt_search_content);
		View search = activity.findViewById(R.id.txt_search);
		ListView lvType = activity.findViewById(R.id.lv_type);
		ListView lvProduct = activity.findViewById(R.id.lv_product);

		// Whitespace alone counts as empty: the toast comes at once, with no request to wait for.
		box.setText("  ");
		search.performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		box.setText("龙舌兰");
		search.performClick();
		ShopHost.waitFor(() -> "没有要搜索的产品".equals(ShadowToast.getTextOfLatestToast()));
		// No match leaves the category list in place.
		assertEquals(View.VISIBLE, lvType.getVisibility());

		box.setText("啤酒 330ml");
		search.performClick();
		ShopHost.waitFor(() -> lvProduct.getVisibility() == View.VISIBLE && lvProduct.getChildCount() > 0);
		assertEquals(View.INVISIBLE, lvType.getVisibility());
		String shown = ShopHost.visibleText(lvProduct);
		assertTrue(shown, shown.contains("崂山啤酒 330ml*24听") && shown.contains("福佳白啤酒 330ml*24瓶"));
		assertEquals(2, lvProduct.getAdapter().getCount());

		clickRow(lvProduct, "崂山啤酒 330ml*24听");
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(103, detail.getIntExtra("productId", 0));

		// Emptying the box alone, without a tap, brings the category list back.
		box.setText("");
		assertEquals(View.VISIBLE, lvType.getVisibility());
		assertEquals(View.INVISIBLE, lvProduct.getVisibility());
	}

	/** Taps the row of the list that shows the text, and lets the drawer's slide finish. */
	private static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Only rows that are current children are searched. The trailing newline means the
			// text must end a line, so "啤酒" misses "啤酒 330ml" but still matches "国产啤酒", and the
			// first match wins.
			if (ShopHost.visibleText(row).contains(text + "\n")) {
				// The row's position is the first visible position plus its child index; for
				// example, 2 + 1 = 3 once two rows have scrolled away.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + ShopHost.visibleText(list));
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
