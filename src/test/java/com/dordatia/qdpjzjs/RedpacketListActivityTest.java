/*
 * Logs in, opens the red-packet list and checks the rows each tab loads from the server, then the
 * link to the manual. rows waits for a load to finish and flattens each row's text onto one line,
 * so the rows can be searched or split by spaces. It is called again after each tab click because
 * every tab reloads the same ListView.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dordatia.qdpjzjs.personal.RedpacketDirectionActivity;
import com.dordatia.qdpjzjs.personal.RedpacketListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 我的红包: the unused, used and expired tabs, and the manual. */
@RunWith(RobolectricTestRunner.class)
public class RedpacketListActivityTest {

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	/** Waits until the list has loaded (its footer gone: fewer than a page) and returns its rows' text. */
	private static String rows(ListView lv) throws Exception {
		// Each tab switch reloads the list, so this wait also covers the loads after the clicks
		// below.
		ShopHost.waitFor(() -> lv.getFooterViewsCount() == 0);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			// Asking the adapter with a null convertView builds a fresh row, so rows scrolled off
			// screen are read too.
			s.append(ShopHost.visibleText(lv.getAdapter().getView(i, null, lv)).replace('\n', ' '));
		}
		return s.toString();
	}

	@Test
	public void showsEachTabFromTheServerAndOpensTheManual() throws Exception {
		// Red packets belong to a user, so the list is loaded for the logged-in user.
		OrderListActivityTest.login();
		RedpacketListActivity a = Robolectric.buildActivity(RedpacketListActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.listview_redpacket);
		String unused = rows(lv);
		assertEquals(2, lv.getCount());
		// The first row starts with the currency sign, the amount and then the title, for example
		// "￥ 8 8元红包…".
		assertEquals(unused, 0, unused.indexOf("￥ 8 8元红包(限以下商品) 过期时间："));
		assertEquals(unused, true, unused.contains("￥ 5 5元红包(不限商品) 过期时间："));

		a.findViewById(R.id.redpacket_used).performClick();
		// In "￥ 20 20元红包(不限商品) …", token 2 is the title.
		assertEquals("20元红包(不限商品)", rows(lv).split(" ")[2]);
		assertEquals(1, lv.getCount());
		a.findViewById(R.id.redpacket_expired).performClick();
		assertEquals("10元红包(不限商品)", rows(lv).split(" ")[2]);
		assertEquals(1, lv.getCount());

		a.findViewById(R.id.txv_redpacket_manual).performClick();
		assertEquals(RedpacketDirectionActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
