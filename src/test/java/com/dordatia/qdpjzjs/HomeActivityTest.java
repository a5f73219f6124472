/*
 * Checks the home screen against the ShopHost server. HomeActivity fills the carousel and three
 * plates asynchronously, so the first case waits for the pager adapter and three plate children
 * before checking anything. It then checks pages, plate layout, one tile's content and the intent
 * the tile starts. The second case calls JsonParser.parseSector directly on a literal JSON array.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.util.JsonParser;
import com.dordatia.qdpjzjs.home.HomeActivity;
import com.dordatia.qdpjzjs.home.entity.Sector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home page's carousel and plates, filled from the shop server. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	@Test
	public void showsCarouselAndPlatesWhoseTilesOpenTheProduct() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.home_viewpager);
		ViewGroup sectors = (ViewGroup) home.findViewById(R.id.home_sector_content);
		ShopHost.waitFor(() -> pager.getAdapter() != null && sectors.getChildCount() == 3);

		// one page per slider image, each showing its downloaded image
		assertEquals(3, pager.getAdapter().getCount());
		Set<View> pages = new HashSet<>();
		// Each position is shown without scrolling, and every page the pager holds at that moment
		// is waited on until it has a drawable. The set counts distinct views, which must reach
		// three across the three positions.
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i, false);
			ShopHost.waitFor(() -> true);
			for (int c = 0; c < pager.getChildCount(); c++) {
				ImageView page = (ImageView) pager.getChildAt(c);
				ShopHost.waitFor(() -> page.getDrawable() != null);
				pages.add(page);
			}
		}
		assertEquals(3, pages.size());

		// one block per plate: its showtitle, then tiles two to a row (plate 2 holds 3 products)
		String[] titles = { "热销推荐", "精酿专区", "每日惠" };
		// Rows per plate come from tiles placed two to a row, so a plate of 3 products gives rows
		// of 2 and 1.
		int[][] rowSizes = { { 2, 2 }, { 2, 1 }, { 2, 2 } };
		for (int s = 0; s < 3; s++) {
			ViewGroup sector = (ViewGroup) sectors.getChildAt(s);
			assertEquals(titles[s], ((TextView) sector.getChildAt(0)).getText().toString());
			TableLayout table = (TableLayout) sector.getChildAt(1);
			assertEquals(rowSizes[s].length, table.getChildCount());
			for (int r = 0; r < rowSizes[s].length; r++) {
				assertEquals(rowSizes[s][r], ((TableRow) table.getChildAt(r)).getChildCount());
			}
		}

		// plate 2's first tile: 福佳白啤酒 (106), price and name, image loaded
		View tile = ((TableRow) ((TableLayout) ((ViewGroup) sectors.getChildAt(1)).getChildAt(1)).getChildAt(0))
				.getChildAt(0);
		// This is the first tile in the second plate's first table row; its price and name come
		// from the server data.
		assertEquals("199.0", ((TextView) tile.findViewById(R.id.product_item_price)).getText().toString());
		assertEquals("福佳白啤酒 330ml*24瓶", ((TextView) tile.findViewById(R.id.product_item_name)).getText().toString());
		View image = tile.findViewById(R.id.product_item_image);
		// The tile's image is set as the view background, not as an ImageView drawable, so the
		// background type is polled.
		ShopHost.waitFor(() -> image.getBackground() instanceof BitmapDrawable);

		tile.performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), started.getComponent().getClassName());
		// The tile passes its product id as the int extra productId.
		assertEquals(106, started.getIntExtra("productId", -1));
	}

	@Test
	public void plateWithoutProductListKeepsItselfAndTheNext() {
		// The first plate has no listProduct key at all and the second has an empty array. Both
		// plates must be returned, with the missing list read as empty rather than null.
		List<Sector> plates = JsonParser.parseSector("[{\"plateId\":\"1\"},{\"plateId\":\"2\",\"listProduct\":[]}]");
		assertEquals(2, plates.size());
		assertEquals(0, plates.get(0).getListProduct().size());
	}
}
