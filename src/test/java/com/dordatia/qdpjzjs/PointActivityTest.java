/*
 * Covers PointActivity's total and its paged record list after logging in with
 * OrderListActivityTest.login, the not-logged-in path that starts LoginActivity for a result, and
 * PointAdapter's image on a reused row. Records are counted as the ListView's count minus its
 * header and footer views, because the list carries a header above the records and a "more" footer
 * below them. The server can be made to fail the next /credit/list request, which shows that a
 * failed page leaves the footer usable.
 */
package com.dordatia.qdpjzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.qdpjzjs.common.adapter.PointAdapter;
import com.dordatia.qdpjzjs.common.entity.Point;
import com.dordatia.qdpjzjs.personal.LoginActivity;
import com.dordatia.qdpjzjs.personal.PointActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** 我的积分: the total and the records, ten at a time. */
@RunWith(RobolectricTestRunner.class)
public class PointActivityTest {

	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopHost.setUp();
	}

	private static int records(ListView lv) {
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void showsTotalAndRecordsTenAtATime() throws Exception {
		OrderListActivityTest.login();
		PointActivity a = Robolectric.buildActivity(PointActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.lv_point);
		// The first page holds ten records; the total of 154 is read once they are in.
		ShopHost.waitFor(() -> records(lv) == 10);
		assertEquals("154", ((TextView) a.findViewById(R.id.txt_total_point)).getText().toString());
		// Newest first: the products of the latest order.
		String first = ShopHost.visibleText(lv.getAdapter().getView(1, null, lv)).replace('\n', ' ');
		// Position 1 is the first record because position 0 is the header. The pattern accepts any
		// date, then the product name and +7 points, with each view's line joined by a space.
		assertEquals(true, first.matches("\\d{4}-\\d\\d-\\d\\d 青岛纯生 500ml\\*12听 \\+7 "));
		assertEquals(1, lv.getFooterViewsCount());
		View more = lv.getAdapter().getView(lv.getCount() - 1, null, lv); // the "more" footer
		// The next /credit/list answer is a 503, so the first click on "more" fails with the
		// load-error toast.
		server.answerNext("/credit/list", 503, "");
		more.performClick();
		ShopHost.waitFor(more::isEnabled); // a failed page can be asked for again
		assertEquals("加载错误", ShadowToast.getTextOfLatestToast());
		more.performClick();
		// The retry brings the last two records, 12 in all, and the footer is removed because
		// nothing is left.
		ShopHost.waitFor(() -> records(lv) == 12);
		assertEquals(0, lv.getFooterViewsCount());
	}

	@Test
	public void asksForLoginAndLoadsAfterIt() throws Exception {
		PointActivity a = Robolectric.buildActivity(PointActivity.class).setup().get();
		ShopHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("尚未登录或登录失效", ShadowToast.getTextOfLatestToast());
		// The screen asks for login with startActivityForResult. The login is then done
		// separately, and RESULT_OK is delivered so that the screen loads its list.
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		OrderListActivityTest.login();
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		ListView lv = a.findViewById(R.id.lv_point);
		ShopHost.waitFor(() -> records(lv) == 10);
		assertEquals("154", ((TextView) a.findViewById(R.id.txt_total_point)).getText().toString());
	}

	@Test
	public void recycledRowDropsThePreviousImage() throws Exception {
		// The picture is written to a temp file beside the cached path and then moved atomically,
		// so that the adapter never sees a half-written file.
		Path cached = Paths.get("/sdcard/qdpjzjs/pic/point_row.png");
		Path part = Files.createTempFile(Files.createDirectories(cached.getParent()), "point_row", ".part");
		try (InputStream in = new URL("http://m.shop.example/img/point_row.png").openStream()) {
			Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
		}
		Files.move(part, cached, StandardCopyOption.ATOMIC_MOVE);
		List<Point> points = new ArrayList<>();
		// Row 0 uses the cached picture and row 1 uses a path that is not cached.
		for (String img : new String[] { "/img/point_row.png", "/none/point_none.png" }) {
			Point p = new Point();
			p.setTime("2026-01-01");
			p.setProductImg("http://m.shop.example" + img);
			points.add(p);
		}
		ListView lv = new ListView(RuntimeEnvironment.getApplication());
		PointAdapter adapter = new PointAdapter(lv.getContext(), lv);
		adapter.setPoints(points);
		// Row 0 shows its picture at once, from the cached file.
		View row = adapter.getView(0, null, lv);
		assertNotNull(row.findViewById(R.id.img_prodt).getBackground());
		adapter.getView(1, row, lv); // not cached: no image until it is loaded
		// The background left by row 0 must be gone once the row is reused for row 1.
		assertNull(row.findViewById(R.id.img_prodt).getBackground());
	}
}
