/*
 * Drives the today's-beer screen against the server's first page of eight beers. It covers row
 * text and countdown, paging through the footer, a sale that ends, a failed page and a destroyed
 * screen. tick moves the main looper's clock by one second, which runs the countdown's due work.
 * row builds a row afresh from the adapter, and timer and seconds read its countdown as a number
 * of seconds.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.classification.ProductDetailActivity;
import com.dordatia.qdpjzjs.common.entity.TodayBeer;
import com.dordatia.qdpjzjs.dailywine.TodayBeerActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Today's beers with their countdown. */
@RunWith(RobolectricTestRunner.class)
public class TodayBeerActivityTest {

	private ShopServer server;
	private ActivityController<TodayBeerActivity> controller;
	private TodayBeerActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = ShopHost.setUp();
		controller = Robolectric.buildActivity(TodayBeerActivity.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.lv_beer);
		// the first page's eight beers and the "more" footer
		ShopHost.waitFor(() -> list.getCount() == 9 && list.getFooterViewsCount() == 1
				&& timer(0).matches("\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void todaysBeersCountDownAndOpenTheirDetail() throws Exception {
		String row = ShopHost.visibleText(row(0));
		// The deadline line shows today's month and day; for example, 5 March gives "3月5日".
		String today = new SimpleDateFormat("M月d日").format(new Date());
		assertEquals("剩余时间：\n" + timer(0) + "\n截止：\n" + today + "\n青岛啤酒经典 500ml*12听\n抢购价：\n59.0\n元\n已售\n860\n件\n立即购买\n",
				row);
		// One tick of looper time must take exactly one second off the countdown.
		int left = seconds(timer(0));
		tick();
		assertEquals(left - 1, seconds(timer(0)));

		// eight came, so "more" fetches the next page, whose one beer ends the list
		View more = list.getAdapter().getView(8, null, list);
		assertEquals("加载更多\n", ShopHost.visibleText(more));
		more.performClick();
		ShopHost.waitFor(() -> list.getFooterViewsCount() == 0);
		// 9 is the first page's eight rows plus the second page's one, and the footer is gone.
		assertEquals(9, list.getCount());

		list.performItemClick(row(1), 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Row 1 opens product 103; the 0 default would show if the extra were missing.
		assertEquals(103, detail.getIntExtra("productId", 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void endedSaleStopsAndCannotBeOpened() throws Exception {
		// the second beer's sale has one second left
		Field field = TodayBeerActivity.class.getDeclaredField("beers");
		field.setAccessible(true);
		TodayBeer beer = ((List<TodayBeer>) field.get(activity)).get(1);
		beer.setDay(0);
		beer.setHour(0);
		beer.setMin(0);
		beer.setSecond(1);
		tick();
		assertEquals("00:00:00", timer(1));
		String row = ShopHost.visibleText(row(1));
		assertTrue(row, row.contains("\n本场已结束\n") && row.endsWith("已结束\n"));
		int left = seconds(timer(0));
		// A second tick leaves the ended row at zero while the first row keeps counting down.
		tick();
		assertEquals("00:00:00", timer(1));
		assertEquals(left - 1, seconds(timer(0)));

		list.performItemClick(row(1), 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedPageIsAskedAgainAndAClosedScreenStopsCounting() throws Exception {
		View more = list.getAdapter().getView(8, null, list);
		// Only the next request to that path gets a 500 with an empty body, so the retry below
		// goes through.
		server.answerNext("/product/listDayBeerByPage", 500, "");
		more.performClick();
		ShopHost.waitFor(() -> "加载错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加载更多\n", ShopHost.visibleText(more));
		// the retry asks for the second page again, whose one beer ends the list
		more.performClick();
		ShopHost.waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(9, list.getCount());

		controller.pause().stop().destroy();
		// After destroy, a tick leaves the timer unchanged, so the countdown stops with the
		// screen.
		int left = seconds(timer(0));
		tick();
		assertEquals(left, seconds(timer(0)));
	}

	private void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The row as the list binds it now (the list may have scrolled it out of its children). */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String timer(int row) {
		return ((TextView) row(row).findViewById(R.id.timertxt)).getText().toString();
	}

	/**
	 * Turns "01:02:03" into 3600 + 120 + 3 = 3723.
	 */
	private static int seconds(String hms) {
		String[] parts = hms.split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
	}
}
