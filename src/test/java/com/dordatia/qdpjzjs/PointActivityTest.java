package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.PointActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 我的积分: the total and the records, ten at a time. */
@RunWith(RobolectricTestRunner.class)
public class PointActivityTest {

	@Before
	public void setUp() throws Exception {
		ShopHost.setUp();
	}

	private static int records(ListView lv) {
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void showsTotalAndRecordsTenAtATime() throws Exception {
		OrderListActivityTest.login();
		PointActivity a = Robolectric.buildActivity(PointActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.lv_point);
		ShopHost.waitFor(() -> records(lv) == 10);
		assertEquals("154", ((TextView) a.findViewById(R.id.txt_total_point)).getText().toString());
		// Newest first: the products of the latest order.
		String first = ShopHost.visibleText(lv.getAdapter().getView(1, null, lv)).replace('\n', ' ');
		assertEquals(true, first.matches("\\d{4}-\\d\\d-\\d\\d 青岛纯生 500ml\\*12听 \\+7 "));
		assertEquals(1, lv.getFooterViewsCount());
		lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick(); // the "more" footer
		ShopHost.waitFor(() -> records(lv) == 12);
		assertEquals(0, lv.getFooterViewsCount());
	}

	@Test
	public void asksForLoginAndLoadsAfterIt() throws Exception {
		PointActivity a = Robolectric.buildActivity(PointActivity.class).setup().get();
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("尚未登录或登录失效", ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		OrderListActivityTest.login();
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		ListView lv = a.findViewById(R.id.lv_point);
		ShopHost.waitFor(() -> records(lv) == 10);
		assertEquals("154", ((TextView) a.findViewById(R.id.txt_total_point)).getText().toString());
	}
}
